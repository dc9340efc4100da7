package quavonix.anime.radio.ws;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and the parent of every screen: lists this package's screens (its other
 * AndromoActivity subclasses) by their labels (the screens' titles) and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // The package's screens don't change while it runs, so they are listed once.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<String> titles = new ArrayList<>();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    if (activity.name.equals(getClass().getName()) || !isScreen(activity.name))
                        continue;
                    classNames.add(activity.name);
                    titles.add(String.valueOf(activity.loadLabel(pm)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    // The screens are this app's AndromoActivity subclasses (library activities are left out).
    private static boolean isScreen(String className) {
        try {
            return AndromoActivity.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
