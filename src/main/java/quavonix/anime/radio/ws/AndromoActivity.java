package quavonix.anime.radio.ws;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, sets up its toolbar, and navigates Up to
 * the parent activity that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the parent named by an activity's getParentClassNamesArray() can be opened. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            String parent = getParentClassName(activity);
            if (parent == null || parent.equals(activity.getClass().getName()))
                return false;
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    private static String getParentClassName(Activity activity) {
        if (!(activity instanceof AndromoActivity))
            return null;
        String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
        return (names != null && names.length > 0) ? names[0] : null;
    }

    // Calls setContentView(layout); the toolbar is looked up in that layout.
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            // Both content layouts (activity_main, audio_main) hold the toolbar.
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            if (isParentReachable())
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now: hand it the toolbar colour, and load its ads once it is up.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // toolbarColor and textColor are -1 when unknown.
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean useAppTheme) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassName(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
