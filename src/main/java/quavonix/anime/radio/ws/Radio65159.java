/*
 * Activity that shows a fixed or expandable radio playlist in a RecyclerView and drives playback
 * through a bound AudioService, sending it play, pause, stop, next and previous intents. Loading,
 * expanding and saving the playlist are handed to Radio65159_PlaylistManager by intents. The
 * results come back as local broadcasts to PlaylistManagerReceiver, which reads the new playlist
 * from the manager's static current playlist and syncs it with the service. Player state, position
 * and now-playing text arrive through AudioServiceReceiver and drive the play/pause buttons, seek
 * bar, time text and the blinking pause indicator. Context-menu actions set sounds after a
 * write-settings then storage permission chain, share a track, show track info through dialog 3
 * and then dialog 2, or act on the audio cache. Receivers and the service binding are set up in
 * onStart and released in onStop, and the shuffle and repeat choices persist in shared
 * preferences.
 */
package quavonix.anime.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Lists the tracks and streams of the radio playlist and controls their playback. */
public class Radio65159
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Looked up in onCreate before any playlist is shown; playTrack, the receivers and onClick
     * dereference it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position in updatePlaylistList and to read the first
     * fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    // Accent color (-1 means "use default")
    int accentColor = -1;

    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady, which paints it behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Carries the sound action (1 ringtone, 2 notification, 3 alarm) across permission dialogs,
     * the write-settings screen and the permission callback. A value of -1 means nothing is
     * pending, and every path that ends the chain resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the item that is to become a sound, kept beside pendingRequestCode
     * because the permission callbacks receive no position of their own.
     */
    private int pendingItemIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    // Current playlist
    private Playlist playlist;

    /**
     * Decides whether the playlist comes from the playlist manager (load or expand) or is built
     * directly from resource arrays. It is kept in saved instance state and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    
    /**
     * Cleared in onCreate, and cleared again after each autoplay check in updatePlaylistList and
     * onServiceConnected, so it never asks for playback more than once.
     */
    private boolean autoPlayFirst;
    
    // Get description of audio item for sharing on microblog, etc.
    private String getListeningText(AudioItem item)
    {
        // Starts empty, so a null item, or an item with neither title nor uri, yields the
        // listening_to text formatted with an empty string.
        String listeningText = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                // A field counts as present only when it is non-null and non-empty, so empty
                // metadata strings never produce stray commas.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // title
                // title (artist)
                // title (album, year)
                // title (artist, album, year)
                
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Worked example: title "Song", no artist, album "Best", year "1999" takes the
                    // hasAlbum branch and builds "Song (Best, 1999)". Title "Song" with only an
                    // artist gives "Song (Artist)".
                    listeningText = title + " (";
                    
                    if(hasArtist)
                    {
                        listeningText += artist;
                        if(hasAlbum)
                        {
                            listeningText += ", " + album;
                        }
                        if(hasYear)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        listeningText += album;
                        if(hasYear)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        listeningText += year;
                    }
                    
                    listeningText += ")";
                }
                else
                {
                    listeningText = title;
                }
                
                // Include link if a stream is playing
                if (item.isRemote())
                {
                    // The space is added only when text precedes the uri; on this branch the title
                    // is non-empty, so the space is always added here.
                    if(listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else
            {
                // If there is no title, just use the uri
                String uri = item.uri;
                // Without a title the uri stands alone, and no extra link is appended, because the
                // remote check sits in the titled branch.
                if(uri != null && uri.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }
        
        // Every path returns through this format call, so callers always receive the listening_to
        // resource wrapped around whatever text was built.
        return getString(R.string.listening_to, listeningText);
    }

    // Check storage permission, and ask if not granted
    private void requestStorageAndSet(int requestCode, int setIndex)
    {
        // Stored before the permission check so that the dialog listeners,
        // onRequestPermissionsResult and onActivityResult can recover the action and the item
        // after the asynchronous round trip.
        pendingRequestCode = requestCode;
        pendingItemIndex = setIndex;
        
        // When permission is missing, the method returns without setting anything; the sound is
        // set later from onRequestPermissionsResult using the stored pending values.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // Explain to the user why we need to save a file, and then request that permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the field rather than the parameter, so the request code
                                // reaching onRequestPermissionsResult is whatever is pending when
                                // the user taps OK.
                                ActivityCompat.requestPermissions(Radio65159.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                                // A refusal ends the chain, so both pending values return to -1
                                // and a later permission result cannot act on a stale item.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                                
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                    
                }, new DialogInterface.OnCancelListener()
                {
                    
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog without a button counts as a refusal and clears
                        // the pending action the same way.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission already granted
            switch(requestCode)
            {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping as
                // the context-menu group ids and onRequestPermissionsResult; any other code does
                // nothing.
                case 1:
                    setItemAsSound(setIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setItemAsSound(setIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setItemAsSound(setIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            
            // The action has already run synchronously here, so the pending state is cleared at
            // once.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    // Initiate loading of playlist from storage
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        // Asks the playlist manager service to load the saved JSON playlist, no older than
        // maxAgeInMilliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver, and the not-loaded case falls back to
        // expandPlaylist.
        Intent loadIntent = new Intent("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.LOAD", null, Radio65159.this, Radio65159_PlaylistManager.class);
        loadIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65159_playlist.json");
        loadIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        
        startService(loadIntent);
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * receives; cancelListener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Ends a stream metadata fetch: it clears the task and pending item at once, then fills the
     * track-info fields and opens dialog 2 on the UI thread through uiHandler, so it can be called
     * from a background callback. When uiHandler is null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        
        gettingTrackInfoItem = null;

        // Display results
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    // A null result, or the same object as DownloadResult.empty() (compared by
                    // reference), shows only the item title and leaves the stream section empty,
                    // so onPrepareDialog hides that section.
                    if(result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        
                        if(result.getSongTitle().length() > 0)
                        {
                            // Example: item title "Station" and song title "Artist - Song" give
                            // "Station", a blank line, then "Artist - Song", because two
                            // separators are inserted.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        // Any non-zero status is reported as online; the remaining lines list
                        // current/unique, peak and maximum listeners and the bitrate, each on its
                        // own line.
                        trackInfoShoutcast += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    
                    // Stream metadata carries no artist, album or year, so these are blanked and
                    // their dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
        
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when the flag is set.
                    showDialog(2);
                    
                    isDifferentFromLast(item.uri);
                }
            });
        }
        
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object. It then persists the mode under PLAYLIST_MODE, the first source
     * getPlaylistMode consults, so the choice survives restarts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist existingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(existingPlaylist != null)
        {
            existingPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call straight after this sees
                // the new value.
                edit.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Goes through the service's setRepeatMode rather than its playlist field; the local playlist
     * field and the REPEAT_MODE preference read by getRepeatMode are also updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    //
    // Metadata fetch state
    //
    
    // Item whose metadata is being retrieved
    AudioItem gettingTrackInfoItem;

    // Metadata retrieval background task
    TrackInfoTask trackInfoTask;

    // Remember bad URLs to avoid trying to fetch their metadata repeatedly.
    volatile String lastBadHtml = null;

    // Check whether a url differs from the last bad one
    private boolean isDifferentFromLast(String url)
    {
        boolean difference = false;
        
        // Returns true only for a non-null url that differs from lastBadHtml; a null url returns
        // false. Example: with lastBadHtml null, any non-null url counts as different.
        if(url != null && !url.equals(lastBadHtml))
        {
            difference = true;
        }
        return difference;
    }

    // Update the play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only while the service reports playing and holds this
        // activity's playlist; in every other case the play button is shown, so exactly one of the
        // two is visible when both views exist.
        boolean showStop = false;
        if(isPlaying && isPlayingThisPlaylist())
        {
            showStop = true;
        }
        
        // Lazy lookup, so the method works even if it runs before onCreate cached the button.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if(playButton != null)
        {
            // Play button is only visible when pause button isn't
            if(showStop)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if(pauseButton != null)
        {
            // Pause button is only visible while playing this playlist
            if(showStop)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the system denies WRITE_SETTINGS. OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult then re-checks and continues into
     * requestStorageAndSet with the stored pending action.
     */
    private void requestWriteSettingsThenSet(int requestCode, int setIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = setIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                        
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
            
        }, new DialogInterface.OnCancelListener()
        {
            
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Show a Toast message
    private Toast toast = null;
    /**
     * One Toast is reused and only its text is replaced, so rapid messages such as repeated
     * shuffle or repeat taps update a single toast instead of queueing several.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Set the text in the current time widget
    private void setCurrentTimeText(String timeString)
    {
        // Lazy lookup; the field is never cleared in onStop, unlike trackTitleView and seekBar.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    // Timer for blinking the current time text view
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if (textBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                // The flag flips after each tick, so consecutive runs alternate visibility.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    }); 

    // Apply theme-dependant color to text
    private void applyThemeColor(int accentColor)
    {
        // If the color is the default, get the toolbar text color from the theme 
        if(accentColor == -1)
        {
            int toolbarStyleRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarStyleRes != 0)
            {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarStyleRes));
                textColor = accentColor;
            }            
        }
        else
        {
            textColor = accentColor;
        }
        
        // The text accent color is based on the toolbar text color
        
        accentTextColor = textColor;
        
        // The secondary accent is derived from the toolbar theme and the chosen text colour;
        // without a toolbar theme it equals textColor.
        int toolbarStyleRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme); 
        if(toolbarStyleRes != 0)
        {
            accentTextColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarStyleRes), textColor);
        }
        
        // Views are looked up afresh each call rather than taken from the cached button fields, so
        // this works before those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyThemeColor
    
    /**
     * Starting colours kept until applyThemeColor replaces them.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;
    
    private boolean textBlinkVisible = false;

    // Perform context menu action     
    private void setItemAsSound(int itemIndex, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                // An out-of-range index is mapped to null here, so it reaches the
                // could-not-get-item toast rather than getItem.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type via getSoundTypeName.
                    if (!item.source.isLiveStream())
                    {
                        // Ringtones can't be set on devices without telephony
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Let the service set the sound
                            Intent ringtoneIntent = new Intent(Radio65159.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Set the name of the current track
    private TextView trackTitleView;

    /**
     * Records the text in statusText as well, which is saved in instance state and compared with
     * no_track when the player stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    // Play a track
    private void playTrack(int position)
    {
        // The index is set on the local playlist first, so the service, which receives this same
        // playlist object below, starts from that position.
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        // The item is taken from the adapter rather than the playlist; nothing is played if either
        // the adapter or the service is missing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            
            audioService.setAutoResume(false);
            
            // The play action and target class come from the bound service itself, and TRACK_INDEX
            // tells it which track to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio65159.this, audioService.getClass());
            playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", position);
            startService(playIntent);
            
            // Clearing the cached view makes refreshPlayerUi fetch the now-playing text again,
            // since it sets the title only when this reference is null.
            trackTitleView = null;
            
            // If the service is not yet bound, binding with the play intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed directly.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for messages. Only the ringtone,
     * notification and alarm types are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int typeStringId = 0;
        
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(typeStringId);
    }
    
    // Get event name for reporting
    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Expand the playlist from its resources in the playlist manager service
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65159_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio65159/radio_playlist_367304_271569_65159";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist placeholderPlaylist = builder.build();

        // Must happen before startService, because the manager works from its static current
        // playlist rather than from anything in the intent.
        Radio65159_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);
        
        // Playlist info
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65159_track_files);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65159_track_titles);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65159_track_descriptions);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65159_track_types);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65159_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist itself.
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        
        // Shows busy state on the refresh item; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation();
    }

    // Use the current playlist to update the list items displayed
    private void updatePlaylistList()
    {
        if(recyclerView == null)
        {
            return;
        }
        
        if(recyclerView.getAdapter() == null)
        {
            // The activity serves as click listener, context-menu listener and context for the
            // adapter, and each row uses the audio_list_row_radio65159 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65159));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // Defaults to row 0 when nothing was saved; the value is written by savePlaylistState
            // on pause and before a refresh.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // Start playing if playlist was loaded and we want to start it, and we're not already playing
        if(playlist != null && audioService != null)
        {
            // autoPlayTrack from the launching intent takes precedence over autoPlayFirst. It
            // plays only when the service is stopped, or paused on a different playlist, and is
            // cleared whether or not it played, so it fires at most once.
            if(autoPlayTrack >= 0)
            {
                boolean haveThePlaylist = playlist.isSame(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !haveThePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayFirst)
            {
                boolean haveThePlaylist = playlist.isSame(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !haveThePlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared even when no playback started; with a null service this block is skipped and
            // onServiceConnected performs the same check later.
            autoPlayFirst = false;
        }
            
    }

    // Get the preferences in use by this activity to save state 
    private SharedPreferences getAudioPreferences()
    {
        // A fixed file name, unlike the per-activity getPreferences file used for scroll and
        // player state, so the shuffle and repeat choices live in one named file.
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    // Get the playlist shuffle mode from the saved mode, else the mode in use by the playlist or
    // the service, or other, as needed
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Resolution order: the saved PLAYLIST_MODE name, then the local playlist's mode, then the
        // service's mode, then SEQUENTIAL. A stored name matching no constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String name = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(name != null)
        {
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Get the repeat mode from the saved mode, else the playlist's, else off
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getPlaylistMode minus the service step: saved REPEAT_MODE, then the
        // playlist's non-null mode, then OFF.
        SharedPreferences prefs = getAudioPreferences();
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if(name != null)
        {
            return Playlist.RepeatMode.valueOf(name);
        }

        if(playlist != null && playlist.repeatMode != null)
        {
            return playlist.repeatMode;
        }

        return Playlist.RepeatMode.OFF;
    }
    
    // Save scroll position, player state, etc.
    private void savePlaylistState()
    {
        // Nothing is saved until the layout manager exists; NO_POSITION, which comes back when no
        // row is completely visible, is stored as row 0.
        if(layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putInt(LIST_INDEX_KEY, firstVisibleIndex);
                    
                    // Player state and current index are written only when a playlist exists,
                    // under the keys declared at the end of the class.
                    if(playlist != null)
                    {
                        edit.putString(PLAYER_STATE_KEY, playlist.state.name());
                        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    //
    // Audio service connection
    //
    
    // Is the playlist currently being played (and the service bound)?
    private boolean isPlayingThisPlaylist()
    {
        // True when the service's playlist is the same as the local one according to isSame,
        // whatever the playback state; false when either side is null.
        boolean isPlaying = false;
        
        if(audioService != null && playlist != null)
        {
            isPlaying = playlist.isSame(audioService.getPlaylist());
        }
        
        return isPlaying;
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime write-settings check exists, so writing is assumed allowed.
        boolean canWrite = true;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    private boolean hasTelephony()
    {
        // Defaults to true, so a missing TelephonyManager still counts as telephony; only
        // PHONE_TYPE_NONE, as on tablets, returns false.
        boolean hasTelephony = true;
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        if(telephonyManager != null)
        {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false; // Android tablet 
            }
        }
        
        return hasTelephony;
    }
    
    //
    // Receive broadcasts from SetRingtoneService
    //
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if(!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
        
    } // SetRingtoneReceiver
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    //
    // Handle new playlist data broadcast from PlaylistManager
    //
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts from the playlist manager service. The loaded or expanded playlist is not
            // in the intent; it is read from the static Radio65159_PlaylistManager.getCurrentPlaylist().
            String action = intent.getAction();
            
            if("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: autoplay handover happens only
                // when the service has no playlist or holds one that isSame as the old local
                // playlist.
                boolean autoPlay = false;
                if(audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if(serviceList == null || serviceList.isSame(playlist))
                    {
                        autoPlay = true;
                    }
                }
                
                // Refresh adapter with new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced, so their fallbacks use the
                // previous playlist, and the saved preferences override whatever the loaded file
                // contained.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist newPlaylist = Radio65159_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Runs before updatePlaylistList so the current index already points at the
                    // track the service is playing when the list is drawn and its autoplay check
                    // runs.
                    syncPlaylistAfterLoading(playlist);
                    
                    updatePlaylistList();
                    
                    // Save any changes
                    savePlaylist();
                    
                    // Play new track list, if needed
                    if(autoPlay)
                    {
                        // autoPlay was set only when audioService was non-null; this hands the
                        // playlist over without sending a play intent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    
                    // Show which track is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
                
            }
            else if("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Couldn't load playlist - expand it again
                expandPlaylist();
            }
            else if("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded branch, but does not save (the expand request asked the
                // manager to save) and stops the refresh animation whether or not a playlist
                // arrived.
                boolean autoPlay = false;
                if(audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if(serviceList == null || serviceList.isSame(playlist))
                    {
                        autoPlay = true;
                    }
                }

                // Refresh adapter with new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist newPlaylist = Radio65159_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistAfterLoading(playlist);

                    updatePlaylistList();

                    if(autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Saved playlist - no other action needed
            }
            else if("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    // The status string is parsed with valueOf; of the error kinds, only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                            
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_SAVING:
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }
        
    } // PlaylistManagerReceiver
    
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track. If the
     * service holds a playlist that is neither equal to nor the same as the loaded one, it returns
     * without handing anything over. Otherwise it points the new list at the service's current
     * item and copies the service's player state into it.
     */
    private void syncPlaylistAfterLoading(Playlist loadedPlaylist)
    {
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.isLocked();
                
                // Check after playlist is loaded to see if currently played file is still in playlist
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSame(loadedPlaylist))
                    {
                        return;
                    }
                    
                    // Keep playing the same file: find its index in the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item at that index still equals the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. Example: service index 4 with the
                    // current item now at position 2 in the new list moves the new list to index
                    // 2.
                    if(newIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            // Use the existing service audio item to find the index in the new list
                            newIndex = loadedPlaylist.indexOf(audioItem);
                            if(newIndex == -1) // fall back to check uri
                            {
                                newIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    
                    // Switch playlist without disturbing playback
                    if(loadedPlaylist.isValidIndex(newIndex))
                    {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copy service player state to the new playlist
                loadedPlaylist.state = audioService.getState();
            }

            // Reached also when the service had no playlist, so a connected service always ends up
            // holding the loaded playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    //
    // Unused callbacks for cache service
    //
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //
    // Sync cache entries with the playlist and the player state
    //
    
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio65159 activity;
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean changed = new Boolean(false);
            
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // When isCharging is false, every file-existence check below yields false, so
                // flagged entries are unflagged and DOWNLOADED entries are reset to NONE. isWifi
                // gates only the start of queued downloads.
                boolean isCharging = ConnectionChecker.isStorageAvailable();
                boolean isWifi = ConnectionChecker.canDownload();
                
                if(activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so no row here matches as the playing item.
                    AudioItem serviceAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(serviceAudioItem);
                            if(activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry stays flagged only while its cached file exists
                                // at the service's file path.
                                if(cacheItem.flagged)
                                {
                                    boolean cachedFileExists = isCharging ? (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) : false;
                                    if(!cachedFileExists)
                                    {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists =  isCharging ? (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) : false;
                                    if(cachedFileExists)
                                    {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued entries start downloading only when isWifi is true and
                                // the item is downloadable and not a live stream; this case does
                                // not set changed.
                                if(isWifi && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if(currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    // Entries still marked PLAYING or STREAMING are set to STOPPED
                                    // unless they are the item the service is playing on this
                                    // playlist.
                                    if(!playingThisPlaylist || !itemIsPlaying)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Sync the state of the playing file from the service
                            if(playingThisPlaylist && itemIsPlaying)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // check for consistency of cache entries with the cached files
                    
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.flagged)
                                {
                                    boolean cachedFileExists = isCharging ? (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) : false;
                                    if(!cachedFileExists)
                                    {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists =  isCharging ? (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) : false;
                                    if(cachedFileExists)
                                    {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return changed;
        }
        
        @Override
        protected void onCancelled()
        {
            
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Cancelled runs, such as those cancelled in onStop, do not touch the adapter.
            if(!this.isCancelled())
            {
                if(result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
    } // CacheSyncTask
    
    private CacheSyncTask cacheSyncTask;

    // Track requested to be played in the audio service
    private int autoPlayTrack = -1;
    
    // Receive broadcasts from service about player state 
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never drives these controls.
            if(!isPlayingThisPlaylist())
            {
                return;
            }
            
            if("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch(state)
                {
                    case Playing:
                        // refreshPlayerUi restarts the once-a-second progress updater while
                        // playing.
                        refreshPlayerUi();
                        
                        updatePlayPauseButtons(true);
                        
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            // Keep continuously visible
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                        
                    // A new track is being prepared, so the title switches to the service's
                    // now-playing text and the seek bar and time restart at zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            // Keep continuously visible
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                        
                    case Stopped:
                        // The seek bar is looked up here because onStop clears the cached
                        // reference.
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);

                        if(blinkTimer != null && currentTimeView != null)
                        {
                            // Keep continuously visible
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                        
                    default:
                        break;
                }
                
                // Update the list view with the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The time text is updated even without a seek bar.
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                
                // An empty text shows no_track. While the service is stopped, any other text is
                // replaced by an empty title unless the title already reads no_track.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the text while stopped
                    text = "";
                }
                
                setTrackTitle(text);
            }
            else if("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action))
            {
                
            }
            else if("quavonix.anime.radio.ws.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                
                if(text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
        
    } // AudioServiceReceiver
    
    private AudioServiceReceiver audioServiceReceiver;
    
    // Connect to service, get the player state, and update the controls and list
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Cast the IBinder, and get AudioService by using the Binder
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            
            // Update UI
            refreshPlayerUi();
            
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            
            // Replace the local playlist with the audio service's playlist if it's the same
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0)
                {
                    if(playlist.isSame(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        
                        // Refresh adapter with new list
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                
                // Play a new file from the list, or start from first, only if the service is
                // stopped, or paused on another playlist
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    if(canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        } // onServiceConnected
        
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
        
    }; // audioServiceConnection

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * When the cache service connects, it is switched to the "audio_cache.dat" file and then asked
     * to check this activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Cast the IBinder, and get AudioCacheService by using the Binder
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65159_cache.dat");
        } // onServiceConnected
        
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // Disconnection clears the bound flag and boundCache, but leaves the audioCacheService
            // reference in place.
            boundCache = null;
        }
        
    }; // cacheServiceConnection
    
    private AudioCacheCallback boundCache;

    private boolean needRefreshAction;
    
    // Handler for updating progress bar / time in a loop
    private Runnable progressUpdater = new Runnable()
    {
        
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                        
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
                
            }
            
        }
        
    };
    
    //
    //
    // ContextMenuListener
    //
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // Ensure that the selected item is in the current playlist
        if(playlist == null || !playlist.isValidIndex(position))
        {
            // Positions outside the current playlist produce an empty menu.
            return;
        }
        
        final AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // the generic title.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Allow the user to set sounds from the item; ringtones need a telephony service
        if(ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationMenuEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        
        // Include share action
        if(shareMenuEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    //
    //
    // ItemClickListener
    //
    //

    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        // Report analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    //
    //
    // AndromoActivity
    //
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio65159_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Return false since this activity is not a detail activity
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Return true to add toolbar to this activity
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    //
    // Activity
    //
    //

    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }
        
        int id = v.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio65159.this, audioService.getClass());
                playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                
                // Report analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio65159.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio65159.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is on another playlist, previous and next only move the local
            // cursor and redraw the list, without starting playback.
            if(isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio65159.this, audioService.getClass());
                startService(prevIntent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio65159.this, audioService.getClass());
                startService(nextIntent);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
 
            // Any mode other than SEQUENTIAL is treated as shuffle and switches to SEQUENTIAL.
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else // SHUFFLE
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch(repeatMode)
            {
                case OFF:
                    // -> Repeat one-shot
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    // -> Repeat all
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    // -> Repeat off
                    repeatMode = Playlist.RepeatMode.OFF;
                    
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
        
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        
        switch(menuItem.getGroupId())
        {
            case 6: // track info
            {
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null)
                    {
                        item.source.isLiveStream();
                        gettingTrackInfoItem = item;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog case 3
                        // starts the metadata fetch for gettingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: // share
                if (shareMenuEnabled)
                {
                    String text = "";
                    Intent sendIntent = null;
                    
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if(item != null)
                        {
                            text = getListeningText(item);
                            // If the listening text is empty, the app name is shared instead.
                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
                            }
                            
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;

            case 1: // set ringtone
                if(ringtoneMenuEnabled)
                {
                    // When write-settings access is already granted, the flow skips to the storage
                    // check; otherwise the write-settings dialog comes first. Both carry the same
                    // request code.
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, position);
                    }

                }
                break;
                
            case 2: // set notification sound
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
                
            case 3: // set alarm sound
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
                
            case 14: // play
            case 15: // play new
                playTrack(position);
                
                // Report analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            case 16: // pause
                // Pause and stop act only when this playlist is the service's and the long-pressed
                // row is its current track; otherwise nothing happens.
                if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // If this is the currently playing playlist, and playing this item
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio65159.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
                
            case 17: // stop
                if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // If this is the currently playing playlist, and playing this item
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio65159.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
                
            case 18: // play from the beginning
            {
                if(audioService != null && playlist != null)
                {
                    boolean playlistHasChanged = false;
                    // For the current track, the service seeks to 0 and the cached progress is
                    // reset. For any other row, only the cached progress is reset, and only when
                    // the cache service is bound.
                    if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // If this a currently playing track in the current playlist, play it from the beginning
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        
                        audioService.seekTo(0);
                        
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        
                        playlistHasChanged = true;
                    }
                    else if(audioCacheService != null)
                    {
                        // If not currently playing this item, reset its position in the cache
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        
                        playlistHasChanged = true;
                    }
                    
                    if(playlistHasChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            }

            case 12: // download now
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null && item.isDownloadable() && !item.source.isLiveStream())
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with autoplay off.
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            Intent downloadNowIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadNowIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item.uri);
                            downloadNowIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                            startService(downloadNowIntent);
                        }
                    }
                }
                break;

            case 11: // stream now
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null && item.isDownloadable() && !item.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so a new
                        // request is not matched to an earlier PendingIntent whose extras would be
                        // reused under flag 0.
                        int playRequestCode = RequestCodes.next();
                        String title = item.title;
                        
                        // Intent to start playing the specified track when loaded
                        Intent playIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", position);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                        {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio65159_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                        }

                        // Reload the playlist before playing
                        Intent refreshPlaylistIntent = Radio65159_PlaylistManager.createLoadIntent(this, "Radio65159_playlist.json");
                        // The play intent carries a pending load intent, so the playlist is
                        // reloaded from its JSON file before the downloaded track plays.
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), refreshPlaylistIntent, 0));
                        
                        PendingIntent playNewIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if(playNewIntent != null)
                        {
                            if(audioCacheService != null)
                            {
                                // Use the service binding directly if bound
                                audioCacheService.enqueueDownload(item.uri, false, true, playNewIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", playNewIntent);
                                startService(downloadIntent);
                            }
                            
                            // Report analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Radio65159.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            case 13: // remove from cache
                if(playlist != null)
                {
                    if(audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if(item != null)
                        {
                            // Cancels the item's download through the bound cache service; without
                            // a binding this action does nothing.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                
            case 19: // delete from cache
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if(item != null)
                    {
                        if(audioCacheService != null)
                        {
                            // Without a binding, the deletion is sent as a DELETE intent to the
                            // cache service instead.
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent deleteNowIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteNowIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item.uri);
                            startService(deleteNowIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio65159_activity_title);
        
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // If the stub inflates to nothing, the controls area is hidden.
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        // Configure or initialize views that are defined in the layout
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // accentColor starts at -1, so the theme colour from AppBranding is always taken on
        // creation.
        if(accentColor == -1)
        {
            accentColor = AppBranding.getThemeColor(this);
        }
        
        boolean showingInfo;
        if(savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null)
            {
                // A metadata fetch in progress when the state was saved counts as showing info,
                // which changes the load age chosen below.
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra("fromNotification", false);
        }

        // Forced off, so only an explicit AutoPlayTrack extra can start playback on arrival.
        autoPlayFirst = false;
        
        // When the manager is idle, this activity starts the work itself; when it is busy, its
        // pending broadcast will deliver the playlist.
        if(!Radio65159_PlaylistManager.isLoadingOrExpanding(this))
        {
            // No saved playlist last time
            
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio65159_track_types, R.array.Radio65159_track_files);
            
            if(playlistIsExpandable)
            {
                // Start with an expandable playlist
                needRefreshAction = true;
                
                // Load the saved expanded playlist; accept any age while track info is shown
                boolean showRefreshAnimation = !showingTrackInfo && !showingInfo;
                // Example: a fresh start with no info dialog gives maxAge 86400000 ms, which is 24
                // hours.
                long maxAge = showRefreshAnimation ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Start with a fixed playlist
                
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio65159/radio_playlist_367304_271569_65159";
                // Settings are applied to the builder returned by addTracks, since that builder is
                // the one that builds the playlist.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio65159_track_files, R.array.Radio65159_track_titles, R.array.Radio65159_track_descriptions, R.array.Radio65159_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                
                // Display current playlist
                updatePlaylistList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio65159_track_types, R.array.Radio65159_track_files);
                
                // Restored only on a fresh start; a recreated activity already took this flag and
                // needRefreshAction from saved state.
                needRefreshAction = playlistIsExpandable;
            }

            // Only expansion shows the refresh animation; a busy load or save does not.
            boolean loading = Radio65159_PlaylistManager.isExpanding(this);
            
            if(loading)
            {
                // Show refresh animation to indicate that the playlist manager is busy
                startRefreshAnimation();
            }
        }

        // Ensure that hardware media keys affect music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get and save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation =  display.getRotation();
        }
        
        // The theme's toolbar text colour is used until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        
        switch(id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                            
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            
            case 3: // getting track info
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request builds a fresh one. Nothing happens when no
                        // task is recorded.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            
                            gettingTrackInfoItem = null;
                            
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    private LocalBroadcastManager localBroadcastManager;
    
    // Create the options menu typically shown for the activity with the ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if(shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing the reference makes startRefreshAnimation defer instead of expanding a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        long id = item.getItemId();

        if (id == R.id.repeat_mode_off)
        {
            if (playlist == null)
            {
                return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist == null)
            {
                return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist == null)
            {
                return super.onOptionsItemSelected(item);
            }
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            
            return super.onOptionsItemSelected(item);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            
            return super.onOptionsItemSelected(item);
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio65159.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh)
        {
            savePlaylistState();
            
            expandPlaylist();
            
            // Report analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share)
        {
            String text = "";
            
            // Sharing prefers the service's now-playing text and appends the uri for remote items.
            // When the service has no track, the local playlist's current item is described
            // through getListeningText.
            if(audioService != null && audioService.hasTrack())
            {
                String name = audioService.getNowPlayingText();
                if(name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, name);
                }
                
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null)
                {
                    // Include link if a stream is playing
                    if (audioItem.isRemote())
                    {
                        if(text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            }
            else if (playlist != null)
            {
                int position = playlist.getCurrentIndex();
                if(position != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningText(audioItem);
                }
            }
            
            // With nothing to share, the text falls back to the app name.
            if(text.length() == 0)
            {
                text = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Scroll position and player state are saved on every pause, so updatePlaylistList can
        // restore the row later.
        savePlaylistState();
        
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch(id)
        {
            case 2: // track info
            {
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView fileTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (fileTitle != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        fileTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)   artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)      artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)    albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)    albumLine.setVisibility(View.GONE);
                        if(albumText != null)    albumText.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)    yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)    yearLine.setVisibility(View.GONE);
                        if(yearText != null)    yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)    shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)    shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)    shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)    descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is restored after layout by posting, since scrolling
                                // before the text is laid out would have no effect.
                                scrollView.post(new Runnable()
                                {
                                    
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)    descriptionText.setVisibility(View.GONE);
                    }
                }
                
                break;
            }

            case 3: // getting track info
            {
                final AudioItem item = gettingTrackInfoItem;
                
                // Get the track's metadata in the background. The result is supplied to the callback.
                
                if (item != null)
                {
                    // Live streams whose url equals the last bad one skip the network and show the
                    // item without metadata.
                    if (item.source.isLiveStream())
                    {
                        if(isDifferentFromLast(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            
                            StreamInfoTask.DownloadListener taskCallback = new Radio65159$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        
                        // Show the track info when it has been read
                        TrackInfoListener infoCallback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                
                                // The metadata title is used only when non-empty; artist, album
                                // and year take the result's values as they are, or empty strings
                                // when there is no result.
                                trackInfoTitle = (result != null && result.title != null && result.title.length() > 0) ? result.title : item.title;
                                trackInfoArtist = (result != null) ? result.artist : "";
                                trackInfoAlbum = (result != null) ? result.album : "";
                                trackInfoYear = (result != null) ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                removeDialog(3);
                                
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                            
                            @Override
                            public void onCancelled()
                            {
                                
                            }
                        };
                        
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String filePath = item.uri;
                                if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    // Example: folder "music" and uri "a.mp3" open the asset
                                    // "music/a.mp3"; with no folder, the uri is opened as is.
                                    filePath = playlist.folder + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the item is shown without metadata; showTrackInfo posts its own
                                // runnable to open dialog 2.
                                e.printStackTrace();
                                trackInfoTask = null;
                                
                                gettingTrackInfoItem = null;

                                if(uiHandler != null)
                                {
                                    uiHandler.post(new Runnable() 
                                    {
                        
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            
                                            // Show what is known without the metadata
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            MetadataTask remoteTask = new MetadataTask(infoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item, the progress dialog is removed and an error toast is shown.
                    if(uiHandler != null)
                    {
                        uiHandler.post(new Runnable() 
                        {
                
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                
                                Toast.makeText(Radio65159.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
            
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void startRefreshAnimation()
    {
        boolean delayUntilReady = true;
        
        if(refreshMenuItem != null)
        {
            delayUntilReady = false;
            
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = delayUntilReady;
    }
    
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if(playlistIsExpandable)
        {
            AdHelper.refresh();
            
            PlaylistStatus status = Radio65159_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                // Reload saved playlist
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int lastRotation = -1;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private String statusText;
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Connect this to the audio service so it can start playing immediately once the activity is restarted
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, Radio65159.this, AudioService.class);
            // PLAYER_TYPE 3 is the same value this activity assigns to audioService.playerType
            // everywhere.
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from services
        
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
        
    } // onStart

    @Override
    protected void onStop()
    {
        super.onStop();
        
        if(playlistIsExpandable)
        {
            if(!Radio65159_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        // Cancel cache sync activity
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding also covers a binding that was requested but has not connected yet, and both
        // flags reset so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        // Unregister to receive broadcasts from services
        
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if(seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        
        // A paused service restarts the blinker when the connection is made again in onStart
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
        
        // Clear view references
        trackTitleView = null;

        // Cleared so the Stopped handler looks the seek bar up again after a restart.
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created on the main thread with the activity, so runnables posted from background callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * No code in this class changes these flags, so the ringtone, notification and alarm actions
     * stay hidden and share stays available.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Values shown by track-info dialog 2: filled by showTrackInfo or the metadata listener, read
     * in onPrepareDialog, and kept across recreation through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it can outlive an unbind; most
     * callers still check it for null.
     */
    private AudioService audioService;

    private void refreshPlayerUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                if(position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                
                if(audioService.isPlaying())
                {
                    // Start updating seekbar and text periodically
                    if(currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000); // Update time text every second
                    }
                }
                
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
        
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.SAVE", null, Radio65159.this, Radio65159_PlaylistManager.class);
        saveIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65159_playlist.json");
        Radio65159_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keys in the per-activity getPreferences file written by savePlaylistState; the list index is
     * read back in updatePlaylistList.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    
}
