package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /** A screen as the ten are written: audio_main, a toolbar, the launcher as parent. */
    public static class Screen extends AndromoActivity {
        private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.track_info_dialog_title);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }
    }

    @Test
    public void screenTakesItsTitleAndGoesUpToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.track_info_dialog_title), toolbar.getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistAdapterBindsRowsAndReportsClicksAndLongPresses() {
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
                new String[]{"http://127.0.0.1:18000/a", "http://127.0.0.1:18000/b"},
                new String[]{"First", "Second"}, new String[]{"one", ""},
                new String[]{"stream", "stream"}).build();
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.PlaybackState.Playing;

        final List<String> events = new ArrayList<>();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        PlaylistAdapter adapter = new PlaylistAdapter(screen, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row);
        recycler.setAdapter(adapter);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("First", ((TextView)first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("one", ((TextView)first.findViewById(R.id.row_description)).getText().toString());
        assertEquals("", ((TextView)first.findViewById(R.id.row_state)).getText().toString());
        assertEquals(screen.getString(R.string.playlist_state_playing),
                ((TextView)second.findViewById(R.id.row_state)).getText().toString());
        assertSame(playlist.getItem(1), adapter.getItem(1));

        second.performClick();
        first.performLongClick();
        assertEquals("[click 1, menu 0]", events.toString());
    }

    @Test
    public void blinkerTicksUntilStopped() {
        final int[] ticks = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        blinker.stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }
}
