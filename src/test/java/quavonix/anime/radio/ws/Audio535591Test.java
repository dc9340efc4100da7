/*
 * Robolectric tests of the Audio535591 screen, driven through ScreenTestSupport helpers
 * (openFromLauncher, click, row, runServices, contextMenuItem, waitForDialog and others). They
 * cover its track list, playback controls, shuffle and repeat modes, options menu, refresh, track
 * info dialog, ringtone setting, row sharing, and the saving and restoring of the playlist. setUp
 * fixes the media shadows before any screen opens: every source lasts 60 s, and every asset file
 * descriptor reads as the one source "asset". Metadata registered under "asset" therefore applies
 * to both asset tracks. Service intents are queued, not run, until runServices delivers them.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio535591 screen, opened from the launcher as a user opens it. Its remote file and remote
 * playlist are served by a loopback server of the test's own on the port the arrays name
 * (127.0.0.1:18000); the player is the real AudioService, on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio535591Test extends ScreenTestSupport<Audio535591> {
    /**
     * Prefix of the playlist manager's actions; the save test compares the started actions against
     * MANAGER + "action.SAVE".
     */
    private static final String MANAGER = "quavonix.anime.radio.ws.Audio535591.PlaylistManager.";
    private static final String REMOTE = "http://127.0.0.1:18000/remote_tone.wav";

    public Audio535591Test() {
        // Hands the superclass the screen class, the playlist manager service class and the
        // expected toolbar title.
        super(Audio535591.class, Audio535591_PlaylistManager.class, R.string.Audio535591_activity_title);
    }

    /** The server holds the remote tone file and a playlist naming a station, and no status page. */
    @Before
    public void setUp() {
        statusPage = null;
        // A PLS playlist with one entry, which appears as the fourth row, "Station One".
        serve("/audio535591.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station1\nTitle1=Station One\nNumberOfEntries=1\n");
        // The body's content is never read for its length: the duration of every source comes from
        // the provider set below.
        serve("/remote_tone.wav", new String(new char[44]));
        // every track plays for a minute; asset descriptors all read as one source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Maps each asset descriptor to the same source "asset", so Tone A and Tone E share one
        // DataSource key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        // The descriptor transform is static, so it is reset to keep it from reaching other test
        // classes.
        DataSource.reset();
    }

    @Test
    public void opensUnderItsToolbarWithItsTracksAndPlaysTheFirstByItself() {
        openFromLauncher();
        assertEquals(screen.getString(R.string.Audio535591_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Row order: the two asset tones, the remote file, then the station read from the PLS
        // playlist.
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone E", rowTitle(1));
        assertEquals("Remote Tone", rowTitle(2));
        assertEquals("Station One", rowTitle(3));
        // auto-play: the first asset track plays
        assertPlaysByItself("Tone A");
    }

    @Test
    public void controlsDriveThePlayerAndFollowItsBroadcasts() {
        openFromLauncher();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, seekBar.getMax());
        // Runs three seconds of the main looper's clock; progress is only required to reach 2000,
        // not 3000.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() >= 2000);
        // The current time label follows the bar, e.g. progress 2500 gives "0:02".
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        // a drag seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        row(2).performClick();
        // A row click queues a play intent for the service; runServices delivers it.
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Remote Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndSubMenusChangeTheModes() {
        openFromLauncher();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The colour filter with shuffle off is the reference: turning shuffle on must change it,
        // and turning it off must give it back.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        // Each step lists the expected toast, icon resource and checked menu item; three clicks go
        // single, all, off and so end where they began.
        int[][] cycle = {
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, R.id.repeat_mode_single},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_all},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_off}};
        for (int[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(step[0]), ShadowToast.getTextOfLatestToast());
            // Repeat all and repeat off use the same icon, so the checked menu item is what tells
            // them apart.
            assertEquals(step[1], repeatIcon());
            assertTrue(toolbarItem(step[2]).isChecked());
        }

        // The same modes set through the menu items rather than the indicators must update both
        // the player and the indicators.
        screen.onOptionsItemSelected(toolbarItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
        screen.onOptionsItemSelected(toolbarItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsShareGoToCurrentTrackStopAndRefresh() {
        openFromLauncher();
        clickOption(R.id.share);
        // The share chooser's text is listening_to filled with the current title.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        clickOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        clickOption(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // After the refresh the station row is still fourth.
        assertRefreshExpands();
        assertEquals("Station One", rowTitle(3));
    }

    /** Refresh swaps in a new list while the second track plays: the player keeps that track and its row stays marked. */
    @Test
    public void refreshKeepsThePlayingTrack() {
        openFromLauncher();
        click(R.id.next);
        assertRefreshExpands();
        assertEquals("Tone E", audio.getCurrentItem().title);
        // The row keeps the playing state text because the player still plays that track after the
        // list is swapped.
        assertEquals(screen.getString(R.string.playlist_state_playing), ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfTheRemoteFile() {
        // Registered under "asset", so these tags apply to any asset track; only artist and year
        // are given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The remote source is keyed with an empty header map, the form under which the retriever
        // is expected to look it up; only an album is registered for it.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tones");
        openFromLauncher();

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        // A ProgressDialog is shown while the tags are read, before the info dialog replaces it.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = waitForDialog(R.id.title_text);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // Headings for missing tags are hidden; the shoutcast line is hidden too, since
        // TrackTagLoadListener always sets that field to "".
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The description comes from the playlist item, not from the file's tags.
        assertEquals("A short 440 Hz tone.", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it: drop it, as OK would not
        screen.removeDialog(2);

        // Row 2 is the remote file, whose only tag is the album, so the artist and year lines are
        // hidden.
        contextMenuItem(2, R.string.audio_context_menu_track_info);
        info = waitForDialog(R.id.title_text);
        assertEquals("Remote Tone", text(info, R.id.title_text));
        assertEquals("Short Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void trackInfoFailuresShowTheItemsOwnInfoOrSayItIsUnavailable() throws IOException {
        // Opens the screen on a playlist whose single asset, missing.wav, does not exist, so
        // reading its tags fails.
        openOnAMissingAsset("Audio535591/playlist_367304_271569_535591", "missing.wav", "Lost Tone", "Not here.");

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(R.id.title_text);
        assertEquals("Lost Tone", text(info, R.id.title_text));
        assertEquals("Not here.", text(info, R.id.description_text));
        // With no tags the listener blanks artist, album and year to "", and the dialog hides the
        // empty lines.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.gettingDescriptionItem);
        screen.removeDialog(2);

        // dialog 3 with no track pending
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForPermissionsThenSetsTheSound() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts out refused, so setting a sound has to ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // External storage is mounted so that the storage check passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_ringtone);
        // the write-settings prompt opens the system page
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(prompt, android.R.id.message));
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is granted, then the settings page's result is handed back as if the user
        // returned from it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission, answered as the system does: granted only where the manifest requests it on this SDK
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // requestedPermissions can be null when the manifest requests none, hence the null check
        // before the lookup.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        boolean granted = requested != null && Arrays.asList(requested).contains(request.requestedPermissions[0]);
        if (granted)
            shadowOf(app).grantPermissions(request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});

        Intent set = shadowOf(app).getNextStartedService();
        assertNotNull("SetRingtoneService started", set);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", 0));
        // SetRingtoneService is built from the queued intent and started with start id 1.
        ServiceController<SetRingtoneService> setter = Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // Its work runs on the looper held in the mServiceLooper field; idling that looper runs
        // the work on this thread.
        shadowOf((Looper) ReflectionHelpers.getField(setter.get(), "mServiceLooper")).idle();
        // The first insert into the content resolver places the sound in the Ringtones directory.
        assertEquals(Environment.DIRECTORY_RINGTONES, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // with no storage mounted the sound is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenuItem(1, R.string.audio_context_menu_alarm_sound);
        // The toast names the kind of sound that was refused, here the alarm sound.
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // a live stream is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the station from the PLS playlist.
        contextMenuItem(3, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShareSendsTheTrackWithItsUrl() {
        openFromLauncher();
        // The shared text is the title, a space, then the track's URL.
        assertRowShareSends(2, "Remote Tone " + REMOTE);
    }

    @Test
    public void playlistAndModesAreSavedOnStopAndRestoredAndUpGoesToTheLauncher() {
        openFromLauncher();
        // One click turns shuffle on and one click sets repeat to single, which the restored
        // screen must show again.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Pausing and stopping the screen queues exactly one started action, the manager's save.
        controller.pause().stop();
        assertEquals("[" + MANAGER + "action.SAVE]", runServices().toString());
        // Destroyed so that the next openFromLauncher builds a fresh screen that has to load the
        // saved playlist.
        controller.destroy();

        // back: the saved playlist is loaded (and saved straight back), with its modes
        openFromLauncher();
        assertEquals("Station One", rowTitle(3));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarItem(R.id.repeat_mode_single).isChecked());

        assertUpGoesToTheLauncher();
    }

    private int repeatIcon() {
        // The resource id the indicator's drawable was created from, read through its Robolectric
        // shadow.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The toolbar's item, after the menu was prepared again. */
    @Override
    protected MenuItem toolbarItem(int id) {
        // Makes the screen prepare its menu again, so the checked states reflect the player's
        // current modes.
        screen.invalidateOptionsMenu();
        return super.toolbarItem(id);
    }
}
