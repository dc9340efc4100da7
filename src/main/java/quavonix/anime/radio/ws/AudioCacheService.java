package quavonix.anime.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service owns the in-memory cache of the active station file. It drives AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader, and turns their local broadcasts into
 * AudioCache.* broadcasts. LocalBroadcastManager delivers to the receivers on the main thread, so
 * their state changes run one at a time.
 */
@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression"})
public class AudioCacheService extends Service implements AudioCacheCallback {
    private static final String PREFERENCES = "AudioCacheService";
    private static final String STRING_NOTFOUND = "notfound_";

    //To manage the local storage
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry, as ConcurrentHashMap
        // rejects null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        // This returns null for a null or empty name, before any map was registered, or when
        // nothing is stored under the name.
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(filename);

        return map;
    }

    //Static cache to reuse the same FilenameMaps among services
    private static Map<String, AudioCacheMap> cacheMaps;

    //Attribute to store the currently active cache name
    private String currentFile = "";

    //Attribute to manage the pending file to load
    private String pendingFile = "";

    //Attribute to manage the current working file
    private String loadingFile;           //Current file being loaded in cache
    private String savingFile;            //Current file being saved from cache

    //Attributes to keep track of last operations
    private long lastChangeTime;        //Timestamp of last element change
    private long lastSaveTime;          //Timestamp of last save

    //Listener informed about file deletions in the cache
    private AudioCacheMap.DeleteListener deleteListener = (file, path, success) -> {
        if(success) {
            sendDeleted(file, path);
        } else {
            sendErrorMessage(file,getString(R.string.unable_to_delete_file, path));
        }
    };

    //The Main cache
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    //The local broadcast manager
    LocalBroadcastManager broadcastManager;

    //The managers
    private NotificationManager notificationManager;

    //Status Listener
    private StatusListener statusListener = ((key, status) -> {
        // Every item status change stamps lastChangeTime, so the next saveCurrent or
        // ONLY_IF_CHANGED save writes the file.
        lastChangeTime = System.currentTimeMillis();

        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as the enum constant's name().
        intent.putExtra("quavonix.anime.radio.ws.extra.STATUS",status.name());
        intent.putExtra("quavonix.anime.radio.ws.extra.FILE",key);

        broadcastManager.sendBroadcast(intent);

        //Call external status listener
        if(this.externalListener != null) {
            this.externalListener.onStatusChanged(key, status);
        }
    });

    //External status listener
    private StatusListener externalListener;

    //Notifications
    private NotificationCompat.Builder notificationBuilder;

    //Downloads management
    private Set<String> pendingDownloads;
    private int activeDownloads;

    //Process binder
    @Override
    public IBinder onBind(Intent intent) {
        //Return the Service Binder
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Give the cache its directory and the connection checks this app's context
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.directory = (dir != null ? dir : new File(getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
        ConnectionChecker.init(this);

        //Get manager and channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The id "audio_cache" must match the one in getNotificationBuilder. Creating a channel
        // that already exists does not change its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //On Android 8.0, always create the notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        //When started, use the cache member
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already created a cache. This also replaces a null cache or
            // the shared EMPTY instance, which must not receive this service's listeners.
            cache = new AudioCacheMap(deleteListener);
        }

        //Set status listener
        cache.statusListener = statusListener;

        //If necessary, create receiver for file downloader and register it
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("quavonix.anime.radio.ws.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quavonix.anime.radio.ws.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quavonix.anime.radio.ws.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        //If necessary, create receiver for cache saver and register it
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        //If necessary, create receiver for cache loader and register it
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        //If necessary, create receiver for cache updater and register it
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        //Low memory handling
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //When task is removed from recent tasks
        super.onTaskRemoved(rootIntent);
    }

    // START_NOT_STICKY: if the process is killed, the service is not restarted without a new
    // intent. START and SET_ITEM only get the service running. Unknown actions are ignored.
    // SAVE_CACHE and LOAD_CACHE fall back to the active file when no name is given.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("quavonix.anime.radio.ws.AudioCache.action.START")) {
            //do nothing
        } else if (action.equals("quavonix.anime.radio.ws.AudioCache.action.SAVE_CACHE")) {
            //Get the filename to save from intent
            String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

            //Use active station file if qualifications are valid
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                //Try to use active station only
                filename = currentFile;
            }

            //Check if saving is requested only if file changed
            boolean isChangedOnly = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.ONLY_IF_CHANGED", false);

            //If so, check if there is actual change before saving the file
            if (!isChangedOnly || isChanged()) {
                //Trigger file saving
                saveFile(filename);
            }
        } else if (action.equals("quavonix.anime.radio.ws.AudioCache.action.LOAD_CACHE")) {
            //Get the filename to load to memory cache
            String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

            //Use active station file if qualifications are valid
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                //Try to use active station only
                filename = currentFile;
            }

            //Trigger the file loading to cache
            loadFile(filename);
        } else if (action.equals("quavonix.anime.radio.ws.AudioCache.action.SET_ITEM")) {
            //Do nothing
        } else if (action.equals("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD")) {
            String address = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
            // This may be null; it is added to the downloader intent only when present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT");

            enqueueDownload(address, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("quavonix.anime.radio.ws.AudioCache.action.DELETE")) {
            //Get filename from extras
            String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

            //Begin file deletion
            deleteCachedFile(filename);
        }

        //Default return is START_NOT_STICKY
        return START_NOT_STICKY;
    }

    // Returning true makes later binds go through onRebind instead of onBind.
    @Override
    public boolean onUnbind(Intent intent) {
        //Make sure to handle next onBind
        return true;
    }

    @Override
    public void onDestroy() {
        //If necessary, unregister receiver for file downloader
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //If necessary, unregister receiver for cache saver
        if (saverReceiver != null) {
            // savingFile is cleared here, so the final saveCurrent below is never skipped as a
            // duplicate. Its SAVED reply is no longer received, so lastSaveTime is not updated for
            // it.
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        //If necessary, unregister receiver for cache loader
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        //If necessary, unregister receiver for cache updater
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save cache to local storage
        saveCurrent();

        //If necessary, clear callback from cache
        if (cache != null) {
            // The map can stay in the static cacheMaps after this instance is gone. Clearing its
            // listeners stops it calling into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // This follows saveCurrent above. startSaving skips a null cache, so clearing the
        // reference first would drop the final save.
        cache = null;

        //Stop the service
        super.onDestroy();
    }

    //Helper method to save the cache to disk
    private void saveCurrent() {
        //Save only if something changed since the last save
        if (isChanged()) {
            // The save goes to the active file. startSaving skips an empty currentFile, a null
            // cache and a name that is already being saved.
            startSaving(currentFile, cache);
        }
    }

    //Service internal state
    private boolean isChanged() {
        // Example: a change at t=5000 and a SAVED reply at t=6000 give false, and a change at
        // t=7000 makes it true. lastSaveTime is stamped when the reply arrives, so changes stamped
        // between starting the save and that reply also read as saved. Both times start at 0, so a
        // new instance reports no change until its first status change.
        return lastChangeTime > lastSaveTime;
    }

    // The flag key is the prefix plus the name, for example "notfound_" + "station1" gives
    // "notfound_station1". apply() updates memory at once and writes to disk in the background.
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            //Get shared preference object
            final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, 0);

            if (sharedPreferences != null) {
                //Edit the preferences with a new value
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    //Set the not found flag in preferences
                    editor.putBoolean(STRING_NOTFOUND + filename, true);

                    //Apply change
                    editor.apply();
                }
            }
        }
    }

    //Handle a cache in a local file
    private void startSaving(String filename, AudioCacheMap cache) {
        //Skip if the same file is already being saved
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            //Create intent for cache save service
            Intent intent = new Intent(this, AudioCacheSaver.class);

            //Save cache in map so the saver can find it
            registerMap(filename, cache);

            //Put extras in intent
            intent.putExtra("quavonix.anime.radio.ws.extra.FILENAME",filename);

            //Start the saver
            savingFile = filename;
            // registerMap above must come first, because the saver finds the map through the
            // static getCacheMap. savingFile is set before the start so the SAVED, CANCELLED and
            // ERROR replies can be matched to it. As a foreground-service start on Android 8.0 and
            // later, AudioCacheSaver must call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    final void sendLoaded(String filename) {
        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.anime.radio.ws.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.anime.radio.ws.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The FILE extra is empty, so receivers cannot tell which file failed.
        intent.putExtra("quavonix.anime.radio.ws.extra.FILE","");

        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String filename, String message) {
        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE",message);
        intent.putExtra("quavonix.anime.radio.ws.extra.FILE",filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String address, String path) {
        //Send broadcast
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", address);
        intent.putExtra("quavonix.anime.radio.ws.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    // Makes filename the active cache. If no map is registered for it, a fresh empty map becomes
    // the main cache, is registered and a load is started. Items in the previous cache are then
    // not carried over, even with updateCache. If a map is registered, it is adopted and given
    // this service's listeners. With updateCache, the current items are first merged into it.
    private void setCurrentFile(String filename, boolean updateCache) {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            //Use this cache
            this.cache = new AudioCacheMap(deleteListener);

            //Set listener for status change
            this.cache.statusListener = statusListener;

            //Register the new cache for the file
            registerMap(filename, this.cache);

            //Start loading cache from the file
            loadFile(filename);
        } else {
            //Utilize the existing cache as the main one
            cache.deleteListener = deleteListener;

            //Set listener for status change
            cache.statusListener = statusListener;

            //Update cache
            if(updateCache) {
                // The merge is skipped when the registered map already is the main cache, as after
                // setCurrentFile registered it on an earlier call.
                if (cache != this.cache && this.cache != null) {
                    cache.merge(this.cache);
                }
            }

            this.cache = cache;
        }

        //Mark the active station
        currentFile = filename;
    }

    // Throws on a null name. With no active file yet, the items gathered so far are merged into
    // the map registered for the new name (updateCache true). With an active file, its cache is
    // registered and saved first, and the new file starts from its own map without merging.
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if(cache != null) {
                //Avoid unnecessary actions
                if(filename.equals(currentFile))
                    return;

                //Check if there is something to save
                if(currentFile != null && currentFile.length() > 0) {
                    //Save previous cache in map
                    registerMap(currentFile, cache);

                    //Trigger the file saving now
                    saveFile(currentFile);
                } else {
                    //Use new cache with this file
                    setCurrentFile(filename, true);

                    //Return here
                    return;
                }
            }

            //Use new cache with this file
            setCurrentFile(filename, false);
        }
    }

    //Broadcast receiver for file downloader
    private FileDownloaderReceiver downloaderReceiver;
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //Check if the signal comes from active cache
            String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFile from when the download was enqueued, while
            // currentFile here is the one at receipt. After a station switch, a download counts as
            // active only if the new station's cache already has the item loaded.
            boolean isActive = (filename != null && filename.equals(currentFile));

            if ("quavonix.anime.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

                //A valid URL is needed
                if (fromUri != null && fromUri.length() > 0) {
                    //Only handle items of the active cache or already loaded ones
                    if(isActive || cache.isLoaded(fromUri)) {
                        //Get additional data from intent
                        String toUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.TO_PATH");

                        //Set item status to downloading
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        //Add this file to pending list (if necessary)
                        markInProgress(fromUri);

                        //Send local broadcast
                        Intent newIntent = new Intent();
                        newIntent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",fromUri);
                        newIntent.putExtra("quavonix.anime.radio.ws.extra.TO_PATH",toUri);

                        //Send broadcast
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            if ("quavonix.anime.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    //Only handle items of the active cache or already loaded ones
                    if(isActive || cache.isLoaded(fromUri)) {
                        //Get additional data from intent
                        String toUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.TO_PATH");

                        //Add to local cache, marked as loaded
                        cache.setLoaded(fromUri, true);

                        //Set item status to downloaded
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is fired only when the download is handled here. A
                        // CanceledException means the sender already cancelled that PendingIntent
                        // and is ignored.
                        boolean autoplay = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        //Mark as pending removed
                        boolean isPendingRemoved = isActive || isPending(fromUri);

                        //Set data as downloaded
                        if(pendingDownloads != null) {
                            // isPendingRemoved was read above, before this removal. Taken after
                            // it, isPending would always be false and the active count would never
                            // drop. The count goes down only for items that were active or
                            // pending, so a download this service never counted leaves it
                            // unchanged.
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Send local broadcast
                        sendDownloaded(fromUri, toUri);

                        //Check if should decrease active count
                        if(isPendingRemoved) {
                            // Example: two downloads give a count of 2, then 1, then 0. Only the
                            // last completion saves and leaves the foreground. The reset to 0
                            // covers a stray extra completion that would otherwise drive the count
                            // to -1.
                            activeDownloads--;

                            //Check if should go in pause mode
                            if(activeDownloads <= 0) {
                                //Reset count to zero
                                activeDownloads = 0;

                                //Save cache
                                saveCurrent();

                                //Stop for foreground
                                stopForeground(true);
                            }
                        }
                    }

                    //Send update for downloaded item if not active
                    if (!isActive) {
                        // This runs for every download that is not active, including ones already
                        // handled above because the current cache had them loaded. It hands the
                        // result to AudioCacheUpdater so the cache for the other file records it.
                        String toUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && fromUri != null&& !fromUri.isEmpty() && toUri != null && !toUri.isEmpty()) {
                            //Start the updater in foreground
                            Intent newIntent = new Intent("quavonix.anime.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                            //Copy data from original intent
                            if (intent != null)
                                newIntent.putExtras(intent.getExtras());

                            // These are set after putExtras, so they replace any same-named keys
                            // copied from the downloader's intent. The rest of the downloader's
                            // extras, such as AUTOPLAY and AUTOPLAY_INTENT, are carried along
                            // unchanged.
                            newIntent.putExtra("quavonix.anime.radio.ws.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("quavonix.anime.radio.ws.extra.KEY", fromUri);
                            newIntent.putExtra("quavonix.anime.radio.ws.extra.PATH", toUri);

                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            if ("quavonix.anime.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

                //A valid URL is needed
                if (fromUri != null && fromUri.length() > 0) {
                    //Only handle items of the active cache or already loaded ones
                    if (isActive || cache.isLoaded(fromUri)) {
                        //Get progress data
                        long progressBytes = intent.getLongExtra("quavonix.anime.radio.ws.extra.PROGRESS_BYTES", 0L);
                        // Both values default to 0 when the extras are missing. A max of 0 with
                        // indeterminate false removes the progress bar from the notification.
                        long totalBytes = intent.getLongExtra("quavonix.anime.radio.ws.extra.TOTAL_BYTES", 0L);

                        //Build up the notification to show with download progress
                        String file = "";
                        String name = intent.getStringExtra("quavonix.anime.radio.ws.extra.TO_PATH");
                        if (name != null) {
                            file = name;
                            // This keeps the part after the last separator. Backslash is tried
                            // only when there is no slash. Examples: "/a/b/song.mp3" gives
                            // "song.mp3", "a\b.ogg" gives "b.ogg", and a name with no separator is
                            // kept whole.
                            int index = file.lastIndexOf('/');
                            if (index < 0)
                                index = file.lastIndexOf('\\');
                            if (index >= 0)
                                file = file.substring(index + 1);
                        }

                        //Get notification with progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        //Trigger notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("quavonix.anime.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

                //A valid URL is needed
                if (fromUri != null && fromUri.length() > 0) {
                    //Only handle items of the active cache or already loaded ones
                    if (isActive || cache.isLoaded(fromUri)) {
                        //Set item status to canceled
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        //Check if the item was in the list of pending downloads
                        boolean isPendingRemoved = isActive || isPending(fromUri);

                        //Remove canceled item from pending downloads
                        if(pendingDownloads != null) {
                            // isPendingRemoved was read before this removal for the same reason as
                            // on completion: afterwards isPending(fromUri) is always false.
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Check if should decrease active count
                        if(isPendingRemoved) {
                            activeDownloads--;

                            //Check if should go in pause mode
                            if(activeDownloads <= 0) {
                                //Reset count to zero
                                activeDownloads = 0;

                                //Save cache
                                saveCurrent();

                                //Stop for foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("quavonix.anime.radio.ws.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.anime.radio.ws.extra.FROM_URI");

                //A valid URL is needed
                if (fromUri != null && fromUri.length() > 0) {
                    //Only handle items of the active cache or already loaded ones
                    if (isActive || cache.isLoaded(fromUri)) {
                        //Set item status to error
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        //Inform the listener
                        String message = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            newIntent.putExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE", message);

                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            // Without a message, the generic ERROR broadcast carries an empty FILE
                            // extra.
                            sendError();
                        }

                        //Check if the item was in the list of pending downloads
                        boolean isPendingRemoved = isActive || isPending(fromUri);

                        //Remove failed item from pending downloads
                        if(pendingDownloads != null) {
                            // isPendingRemoved was read before this removal for the same reason as
                            // on completion: afterwards isPending(fromUri) is always false.
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Check if should decrease active count
                        if(isPendingRemoved) {
                            activeDownloads--;

                            //Check if should go in pause mode
                            if(activeDownloads <= 0) {
                                //Reset count to zero
                                activeDownloads = 0;

                                //Save cache
                                saveCurrent();

                                //Stop for foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //Receiver for the cache saver
    private AudioCacheSaverReceiver saverReceiver;
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Replies for any other name are ignored. After a save ends in any way, a queued
                // pendingFile is loaded and then cleared.
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Make sure that the saved file is the one started by this service
                if (filename != null && filename.equals(savingFile)) {
                    //Set the new "last time saved"
                    lastSaveTime = System.currentTimeMillis();

                    //Send local broadcast
                    Intent newIntent = new Intent();
                    newIntent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    newIntent.putExtra("quavonix.anime.radio.ws.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(newIntent);

                    //Set as there is no file saved now
                    savingFile = "";

                    //Check there is a pending file to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        //Trigger single file load
                        loadFile(pendingFile);

                        //Clear pending file name
                        pendingFile = "";
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Make sure that the saved file is the one started by this service
                if (filename != null && filename.equals(savingFile)) {
                    //Send local broadcast
                    sendCancelled(filename);

                    //Set as there is no file saving now
                    savingFile = "";

                    //Check there is a pending file to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        //Trigger single file load
                        loadFile(pendingFile);

                        //Clear pending file name
                        pendingFile = "";
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Make sure that the saved file is the one started by this service
                if (filename != null && filename.equals(savingFile)) {
                    //Send local broadcast
                    sendError();

                    //Set as there is no file saving now
                    savingFile = "";

                    //Check there is a pending file to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        //Trigger single file load
                        loadFile(pendingFile);

                        //Clear pending file name
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //Receiver for the cache loader
    private AudioCacheLoaderReceiver loaderReceiver;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    //Check if the load was for merge or normal loading
                    boolean isMerge = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.MERGE_AND_DELETE", false);
                    if (isMerge) {
                        //Check if file is currently loaded
                        boolean canContinue = (filename.length() > 0 && !filename.equals(currentFile));
                        // A merge result is used only when it names a file other than the active
                        // one. If it names the active one, or no map is registered under that
                        // name, isMerge stays true, nothing changes and no LOADED broadcast is
                        // sent.
                        if (canContinue) {
                            //Try to get the cache
                            AudioCacheMap cache = getCacheMap(filename);

                            //If the cache is found, merge it into new current and delete original file
                            if (cache != null) {
                                //Update delete listener
                                cache.deleteListener = deleteListener;

                                //Update callback
                                cache.statusListener = statusListener;

                                //Merge the previous cache into the new one
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // Direction matters: the map loaded from the other file takes
                                    // in the current items, then replaces the main cache and is
                                    // registered under currentFile. The other file's name ends up
                                    // with no map and no file on disk.
                                    cache.merge(AudioCacheService.this.cache);
                                }

                                //Use the new cache from now on
                                AudioCacheService.this.cache = cache;

                                //Update map for new current
                                registerMap(currentFile, AudioCacheService.this.cache);

                                //Delete original file from local storage
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the per-station cache files are kept.
                                final String fullPath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The delete result is ignored. The name is flagged as not
                                    // found below whether or not the file existed or the delete
                                    // succeeded.
                                    new FileDeleteTask(deleted -> {

                                    }).execute(fullPath);
                                }

                                //Flag the file as not found
                                markNotFound(AudioCacheService.this, filename);

                                //Clear cache reference to original file
                                if (cacheMaps != null) {
                                    // Only the merged-away name is dropped. The same map object
                                    // stays registered under currentFile.
                                    cacheMaps.remove(filename);
                                }

                                // isMerge is reused as a "not done" flag. Clearing it lets the
                                // block below stamp the change time and send LOADED for the merged
                                // file.
                                isMerge = false;
                            }
                        }

                        if (!isMerge) {
                            //Mark last change time
                            lastChangeTime = System.currentTimeMillis();

                            //Send local broadcast
                            sendLoaded(filename);
                        }
                    } else {
                        //Set the current file for this cache
                        if (filename.equals(currentFile)) {
                            // Loads that finish for a name other than currentFile are ignored
                            // here. loadingFile is cleared only after this call, so a loadFile
                            // reached inside setCurrentFile for the same name is skipped as
                            // already loading.
                            setCurrentFile(filename, true);

                            //If pending file to load is the loaded one, reset the pending flag
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            //Mark last change time
                            lastChangeTime = System.currentTimeMillis();

                            //Send local broadcast
                            sendLoaded(filename);

                            //Set as there is no file loaded now
                            loadingFile = "";
                        }
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a name started through loadFile can match. Merge loads from checkRemote
                // never set loadingFile.
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Make sure that the processed file is the one being loaded
                if (filename != null && filename.equals(loadingFile)) {
                    //Send local broadcast
                    sendCancelled(filename);

                    //Set as there is no file loading now
                    loadingFile = "";
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Check if the operation was a merge
                boolean isMerge = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged, so checkRemote does not ask for it
                // again.
                if (isMerge) {
                    //Flag the file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    //Make sure that the processed file is the one being loaded
                    if (filename != null && filename.equals(loadingFile)) {
                        //Send local broadcast
                        sendError();

                        //Set as there is no file loading now
                        loadingFile = "";
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.FILENAME");

                //Check if the operation was a merge
                boolean isMerge = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.MERGE_AND_DELETE", false);
                // A failed merge is neither reported nor flagged, so a later checkRemote may try
                // the same name again.
                if (!isMerge) {
                    //Make sure that the processed file is the one being loaded
                    if (filename != null && filename.equals(loadingFile)) {
                        //Send local broadcast
                        sendError();

                        //Set as there is no file loading now
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quavonix.anime.radio.ws.extra.KEY");

                //A valid key is needed
                if (key != null && key.length() > 0) {
                    //Get the path
                    String path = intent.getStringExtra("quavonix.anime.radio.ws.extra.PATH");

                    //Check autoplay flag value
                    boolean autoplay = intent.getBooleanExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                    // The AUTOPLAY extras come from the downloader intent that was copied into the
                    // updater request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    //If the item was pending, handle pending status
                    if (isPending(key)) {
                        // Only keys this service marked pending lower the active count. Any other
                        // key just gets a DOWNLOADED broadcast, so listeners still hear about
                        // downloads for a station that is not current.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Inform download is complete
                        sendDownloaded(key, path);

                        //Decrease active count
                        activeDownloads--;

                        //Check if should go in pause mode
                        if (activeDownloads <= 0) {
                            //Reset count to zero
                            activeDownloads = 0;

                            //Save cache
                            saveCurrent();

                            //Stop for foreground
                            stopForeground(true);
                        }
                    } else {
                        //Inform download is complete but not active. This to handle non-current station
                        sendDownloaded(key, path);
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quavonix.anime.radio.ws.extra.KEY");

                //A valid key is needed
                if (key != null && key.length() > 0) {
                    //If the item was pending, handle pending status
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Decrease active count
                        activeDownloads--;

                        //Check if should go in pause mode
                        if (activeDownloads <= 0) {
                            //Reset count to zero
                            activeDownloads = 0;

                            //Save cache
                            saveCurrent();

                            //Stop for foreground
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quavonix.anime.radio.ws.extra.KEY");

                //A valid key is needed
                if (key != null && key.length() > 0) {
                    //If the item was pending, handle pending status
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //Decrease active count
                        activeDownloads--;

                        //Check if should go in pause mode
                        if (activeDownloads <= 0) {
                            //Reset count to zero
                            activeDownloads = 0;

                            //Save cache
                            saveCurrent();

                            //Stop for foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // An empty name, or the one already being loaded, starts nothing. loadingFile is cleared by
    // the loader's CANCELLED, FILE_NOT_FOUND and non-merge ERROR replies, and by a LOADED reply
    // for currentFile.
    final void loadFile(String filename) {
        //No point to start a load if one is in progress or the name is empty
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            //Create intent for cache load service
            Intent intent = new Intent(this, AudioCacheLoader.class);

            //Put extras in intent
            intent.putExtra("quavonix.anime.radio.ws.extra.FILENAME",filename);

            //Save the new file to start the loading from
            loadingFile = filename;

            //Start the loading
            startService(intent);

            //Check if the file to load was the one set as pending and reset it
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    final boolean isPending(String key) {
        // A null key or a null set gives false.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void markInProgress(String key) {
        // The set is created on first use and dropped back to null whenever it empties. Every
        // reader has to allow for null, as isPending does.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        // Set semantics ignore a second add. The DOWNLOADING broadcast calls this again for the
        // same address after enqueueDownload did, and one entry remains.
        pendingDownloads.add(key);
    }

    private void releaseForeground() {
        //Undo the count of a request that started no download
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    public final boolean enqueueDownload(String address, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        //Check if the file is in the pending downloads to avoid any re-submission
        if (!isPending(address)) {
            //Set as foreground
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Every new request raises the count and enters the foreground before any check. A
            // request that starts no download lowers it again at once; otherwise the downloader,
            // cancel, error and updater receivers lower it. A repeated request for a pending
            // address takes the else branch and is not counted twice.
            activeDownloads++;
            // This uses the same id as the PROGRESS notify in the downloader receiver, so progress
            // updates replace this foreground notification rather than adding another.
            startForeground(R.id.audio_download_notification, notification);

            //Can proceed if there is a cache instance
            if (cache != null) {
                // overwrite only bypasses the already-in-cache shortcut below. The downloader
                // always receives OVERWRITE=false.
                if (address != null && address.length() > 0) {
                    //If not forced download, check if the file is already in the cache
                    if (!overwrite && cache.isInCache(address)) {
                        //Check if file exists
                        final String path = cache.getPath(address);
                        File f = new File(path);

                        // An item listed in the cache whose file is gone falls through and is
                        // downloaded again.
                        if (f.exists()) {
                            //Set item state to READY
                            cache.setStatus(address, CacheItem.CacheState.READY);

                            //Send broadcast locally to inform the file is already in the cache
                            Intent intent = new Intent();
                            intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", address);
                            intent.putExtra("quavonix.anime.radio.ws.extra.TO_PATH", path);

                            broadcastManager.sendBroadcast(intent);

                            //Return true as the file is ready
                            releaseForeground();
                            return true;
                        }
                    }

                    //Check if network is ready for download
                    if (ConnectionChecker.isConnected()) {
                        //Set item status to queued before starting downloader
                        cache.setStatus(address, CacheItem.CacheState.QUEUED);

                        //Make sure that the local storage is ready before anything else
                        File dir = new File(cache.getDirectory());
                        if (dir != null) {
                            // The result is ignored; mkdirs also returns false when the directory
                            // already exists. It runs before the downloader is started so the
                            // target directory exists.
                            dir.mkdirs();
                        }

                        //Create a valid file name
                        String fileName = cache.createFileName(address);

                        //Make sure to use this file name as reference for this item
                        cache.setFileName(address, fileName);

                        //Create intent for service
                        Intent intent = new Intent(this, FileDownloader.class);

                        //Put extras in intent
                        intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", address);
                        // setFileName has already run, so the path sent to the downloader is read
                        // after the new file name is stored.
                        intent.putExtra("quavonix.anime.radio.ws.extra.TO_PATH", cache.getPath(address));
                        intent.putExtra("quavonix.anime.radio.ws.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", autoplay);
                        // The receivers compare this name with currentFile when a result arrives
                        // to decide whether the download is active.
                        intent.putExtra("quavonix.anime.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("quavonix.anime.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());

                        //Add autoplay intent, if available
                        if (autoplayIntent != null) {
                            intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        //Do not overwrite an existing file
                        intent.putExtra("quavonix.anime.radio.ws.extra.OVERWRITE", false);

                        ArrayList<String> rejects = new ArrayList<>();
                        rejects.add("text/html");

                        //Reject HTML responses
                        intent.putStringArrayListExtra("quavonix.anime.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", rejects);

                        //Start downloader
                        startService(intent);

                        //Set a pending download
                        markInProgress(address);

                        //Set as success
                        success = true;
                    }
                }
            }

            //No download was started for this request
            if (!success)
                releaseForeground();
        } else {
            //Set as success to signal that the download is pending
            success = true;
        }

        return success;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused, so each PROGRESS update rebuilds the same notification with new
        // text and progress. setOnlyAlertOnce keeps these updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final boolean download(String address) {
        return enqueueDownload(address, false, false, null);
    }

    public final void cancelDownload(String filename) {
        if(cache != null && filename != null && filename.length() > 0) {
            //Only queued or running downloads can be cancelled
            CacheItem.CacheState status = cache.getStatus(filename);
            // Only QUEUED or DOWNLOADING items can be cancelled. The name is the item's source
            // address, sent as FROM_URI. The result comes back as the downloader's CANCELLED
            // broadcast.
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                //Create intent for cancelling the download
                Intent intent = new Intent("quavonix.anime.radio.ws.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

                //Add filename and timestamp
                intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", filename);
                intent.putExtra("quavonix.anime.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quavonix.anime.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFile);

                //Trigger the cancellation
                startService(intent);
            }
        }
    }

    final void sendDeleted(String filename, String path) {
        //Send broadcast about the deleted file
        Intent intent = new Intent();
        intent.setAction("quavonix.anime.radio.ws.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", filename);
        intent.putExtra("quavonix.anime.radio.ws.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    // This returns false and does nothing when offline, when no cache exists or when the name is
    // empty. True means the item is in the cache and a delete was requested, not that it finished.
    // The outcome comes as a DELETED or ERROR broadcast.
    public final boolean deleteCachedFile(String filename) {
        //Check if can proceed
        final boolean canContinue = !(cache == null || filename == null || filename.length() <= 0 || !ConnectionChecker.isConnected());

        boolean success = false;

        //Check if the file is in cache
        if (canContinue && cache.isInCache(filename)) {
            //The item is in the cache => success
            success = true;

            //Get the local path of the file
            final String path = cache.getPath(filename);

            // An item without a path still returns true, but its state is left as it was.
            if (path != null && path.length() > 0) {
                //Delete the file if it exists
                File f = new File(path);

                // A missing file resets the item to not loaded and READY directly, with no DELETED
                // broadcast.
                if (f != null && f.exists()) {
                    new FileDeleteTask(deleted -> {
                        if(deleted) {
                            //Change item state to loaded=false
                            cache.setLoaded(filename, false);

                            //Change item state to Ready
                            cache.setStatus(filename, CacheItem.CacheState.READY);

                            //Inform the file was deleted
                            sendDeleted(filename, path);
                        } else {
                            sendErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    })
                    .execute(path);
                } else {
                    //Change item state to loaded=false
                    cache.setLoaded(filename, false);

                    //Change item state to Ready
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
        }

        return success;
    }

    // Throws on a null name. Names flagged as not found, and the active file, are skipped. The
    // loader is started directly without setting loadingFile, and its MERGE_AND_DELETE replies go
    // to the merge branches of the loader receiver. Nothing in this class clears the not-found
    // flag.
    public final void checkRemote(String filename) {
        if(filename.length() > 0) {
            //Check if the file was tested and is not in cache
            boolean isNotFound = false;
            if (filename.length() > 0) {
                //Get shared preference object
                final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, 0);
                if (sharedPreferences != null) {
                    //Check if the file is flagged as originally not found
                    isNotFound = sharedPreferences.getBoolean(STRING_NOTFOUND + filename, false);
                }
            }

            //Do not attempt if already not found or is the current file
            boolean canContinue = !isNotFound && !filename.equals(currentFile);

            //Can start the operation
            if (canContinue) {
                //Create intent for cache loading
                Intent intent = new Intent(this, AudioCacheLoader.class);

                //Put extras in intent
                intent.putExtra("quavonix.anime.radio.ws.extra.FILENAME", filename);
                intent.putExtra("quavonix.anime.radio.ws.extra.MERGE_AND_DELETE", true);

                //Start the loading
                startService(intent);
            }
        }
    }

    // These fall back to an empty item, false or "" once onDestroy has cleared the cache.
    public final CacheItem getItem(String address) {
        if (cache != null) {
            return cache.getItem(address);
        }

        return CacheItem.empty();
    }

    public final boolean isLoaded(String address) {
        if (cache != null) {
            return cache.isLoaded(address);
        }

        return false;
    }

    public final boolean isInCache(String address) {
        if (cache != null) {
            return cache.isInCache(address);
        }

        return false;
    }

    // The path of a cached file from its name (CacheItem.fileName); getPath takes the item's address.
    public final String getFilePath(String fileName) {
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    public final String getPath(String address) {
        if (cache != null) {
            return cache.getPath(address);
        }

        return "";
    }

    public final void setStatus(String address, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(address, status);
        }
    }

    public final void setFlagged(String address, boolean flagged) {
        if (cache != null) {
            // The value is stored as the item's loaded flag.
            cache.setLoaded(address, flagged);
        }
    }

    public final void setProgress(String address, int progress) {
        if (cache != null) {
            cache.setProgress(address, progress);
        }
    }
}
