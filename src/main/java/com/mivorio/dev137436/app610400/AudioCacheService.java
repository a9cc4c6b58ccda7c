/*
 * Keeps an in-memory audio cache map, answers every AudioCacheStore call by delegating to it, and
 * hands the real work to other services through intents: FileDownloader fetches files,
 * AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back. onStartCommand
 * turns incoming actions into calls to download, deleteCachedFile, saveCache and loadCache. The
 * three receivers registered in onCreate take each helper's result broadcast, update the map or
 * the save/load state, and re-broadcast it as an AudioCache-level broadcast. The savingFile,
 * loadingFile, pendingFile and loadedFile fields hold the save-then-load sequence that switchCache
 * starts and the saver receiver finishes. onDestroy saves the loaded file and drops the map, after
 * which every delegating method returns its neutral default.
 */
package com.mivorio.dev137436.app610400;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that maintains instances of an {@link AudioCacheMap}
 *
 * The service loads its state from a {@link AudioCacheLoader} and saves its state
 * using an instance of a {@link AudioCacheSaver}
 *
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    // Instances
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Non-null means the receiver is registered; onCreate checks this before registering and
     * onDestroy sets it back to null after unregistering, so each receiver is registered at most
     * once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // Saving and loading
    private String loadedFile = "";
    /**
     * Set to true when a save or load starts and back to false when its result broadcast arrives
     * or the service is destroyed.
     */
    private boolean saving;
    private boolean loading;
    /**
     * File to load once the save of loadedFile reports back; switchCache sets it, and the saver
     * receiver or loadCache clears it. Empty means no switch is waiting.
     */
    private String pendingFile = "";
    /**
     * Name of the file whose save is in flight, or empty when idle; saveCache drops a repeat
     * request for this name, and the saver receiver accepts only results that carry it.
     */
    private String savingFile;
    /**
     * Same rule as savingFile, for the load in flight; the loader receiver ignores results for any
     * other file name.
     */
    private String loadingFile;

    // Cached values
    private AudioCacheStore cache = new AudioCacheMap();

    // Callbacks
    private final Handler handler = new Handler();
    /**
     * One external listener; the listener installed on the map calls it after broadcasting each
     * status change.
     */
    private AudioCacheListener listener;

    // ---------------------------------------------------
    // AudioCache Methods
    // ---------------------------------------------------

    @Override
    public final CacheItem getItem(final String uri) {
        // Every delegating method checks cache first because onDestroy sets it to null; the
        // fallbacks are an empty item, an empty string, -1, NONE or false.
        return cache !=null ? cache.getItem(uri): CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache !=null ? cache.getCacheDirectory(): "";
    }

    @Override
    public final void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(final String uri, final int priority) {
        // The setters do nothing at all when there is no map.
        if (cache != null) cache.setPriority(uri, priority);
    }

    @Override
    public final void setStatusWithPriority(final String uri, final int priority, final CacheItem.CacheEntryStatus status) {
        if (cache != null) cache.setStatusWithPriority(uri, priority, status);
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheEntryStatus status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(final String uri, final String filePath) {
        if (cache != null) cache.setFilePath(uri, filePath);
    }

    @Override
    public final void setComplete(final String uri, final boolean complete) {
        if (cache != null) cache.setComplete(uri, complete);
    }

    @Override
    public final boolean contains(final String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final int getPriority(final String uri) {
        // -1 signals that there is no map to ask.
        return cache != null ? cache.getPriority(uri):-1;
    }

    @Override
    public final CacheItem.CacheEntryStatus getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri):CacheItem.CacheEntryStatus.NONE;
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri):"";
    }

    @Override
    public final String getTempPath(final String uri) {
        return cache != null ? cache.getTempPath(uri):"";
    }

    @Override
    public final String createPath(final String uri) {
        return cache != null ? cache.createPath(uri):"";
    }

    // ---------------------------------------------------
    // Service Methods
    // ---------------------------------------------------

    /**
     * Initialize and clean up receivers
     */
    @Override
    public void onCreate() {
        // Runs before any download, because download() asks ConnectivityChecker.isConnected().
        ConnectivityChecker.init(this);
        // Swaps a null map or the EMPTY instance for a fresh AudioCacheMap, so the delegating
        // methods always work on a live map that can accept a listener.
        if (cache ==null || cache==AudioCacheMap.EMPTY)
            cache =new AudioCacheMap();
        // Each status change in the map goes out twice: as a STATUS_CHANGE broadcast, and then to
        // the listener set through setListener, if there is one. The loader receiver installs the
        // same listener on every map it loads.
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.CacheEntryStatus status) {

                // Broadcast the change to listeners
                broadcastStatusChange(uri, status);

                // Notify any listening activity
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }

            }
        });

        // Register Receiver for FileDownloader callbacks
        if (downloaderReceiver == null) {
            // Matches the four FileDownloader result actions; FileDownloaderReceiver tells them
            // apart by action string.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerReceiver(downloaderReceiver, filter);
        }

        // Register Receiver for AudioCacheSaver callbacks
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerReceiver(saverReceiver, filter);
            // Save and load state starts out idle here, so no stale file name can block the first
            // saveCache or loadCache through the same-name guard.
            saving = false;
            savingFile = "";
        }

        // Register Receiver for AudioCacheLoader callbacks
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }

    }

    /**
     * Clean up receivers and save cache
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can change the map or state while
        // it is being saved and dropped.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The saver receiver is already gone, so this instance never sees the SAVED result.
        // savingFile was just reset, so the same-name guard cannot block the save. If no file was
        // ever loaded, loadedFile is empty and saveCache returns at once.
        saveCache(loadedFile);

        // The map is detached from the listener and then released, so later status changes stop
        // broadcasting and all AudioCacheStore calls fall back to their defaults.
        if (cache != null)
            cache.setListener(null);

        cache = null;
    }

    /**
     * Handle intent actions
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Examine intent action to figure out what to do
        final String action = intent.getAction();

        // Dispatches on the action string; an action that matches no branch is ignored.
        if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.START")) {

            // Nothing needs to be done here

        } else if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.SAVE_CACHE")) {

            // Save cache
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same, so save and load meet on one file.
            if (fileName == null || fileName.length()==0) fileName = "com.mivorio.dev137436.app610400_cache.dat";
            saveCache(fileName);

        } else if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.LOAD_CACHE")) {

            // Load cache
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
            if (fileName == null || fileName.length()==0) fileName = "com.mivorio.dev137436.app610400_cache.dat";
            loadCache(fileName);

        } else if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.SET_ITEM")) {

            // Not implemented

        } else if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD")) {

            // Download
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);

        } else if (action.equals("com.mivorio.dev137436.app610400.AudioCache.action.DELETE")) {

            // Delete an item from the local cache and storage
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
            deleteCachedFile(fromUri);

        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to re-run this command.
        return START_NOT_STICKY;
    }

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind returns a fresh WeakBinder that wraps this service.
        return new WeakBinder<>(this);
    }

    /**
     * Return true so that onRebind is called for later binds
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes later binds arrive through onRebind.
        return true;
    }

    /**
     * Load a saved cache from file
     *
     * @param fileName the cache file to load
     */
    final void loadCache(final String fileName) {

        // Nothing to do without a file name or a live map.
        if (fileName==null || fileName.length() == 0 || cache ==null)
            return;

        // A repeat load of the file already being loaded is dropped; the guard lifts when the
        // loader receiver clears loadingFile.
        if (fileName.equals(loadingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", fileName);

        // Broadcasts from the AudioCacheLoader service will update our own cache map
        loading = true;
        // loadingFile is recorded before the loader starts, so its result broadcast is matched
        // against this name.
        loadingFile = fileName;

        startService(intent);

        // The pending switch is now under way, so pendingFile is cleared and the saver receiver
        // does not start the same load a second time.
        if (fileName.equals(pendingFile))
            pendingFile ="";
    }

    /**
     * Save the cache to a file
     *
     * @param fileName the cache file to write
     */
    final void saveCache(final String fileName) {

        // Same early exit as loadCache: no file name or no map means no save.
        if (fileName == null || fileName.length() == 0 || cache == null)
            return;

        // Drops a second save of the file that is already being saved.
        if (fileName.equals(savingFile))
            return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map goes to AudioCacheSaver as a parcelable extra; here cache always holds an
        // AudioCacheMap, created in onCreate or taken from the loader.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", fileName);

        saving = true;
        // Recorded so the saver receiver can match the result and then run any pending load.
        savingFile = fileName;

        startService(intent);
    }

    /**
     * Switch the cache file in use. The currently loaded cache is saved first and the
     * new cache is loaded once saving has finished.
     */
    public final void switchCache(final String fileName) {
        // fileName must not be null. Example: loadedFile is a.dat and switchCache("b.dat") is
        // called. pendingFile becomes b.dat and a.dat is saved; when SAVED arrives for a.dat,
        // b.dat is loaded, and on LOADED loadedFile becomes b.dat. An empty name does nothing.
        if (fileName.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {

                // if there is no loaded cache, load fileName
                loadCache(fileName);

            } else if (!fileName.equals(loadedFile)) {

                // Load this file as soon as the loaded cache is saved
                pendingFile = fileName;

                // Save the currently loaded cache
                saveCache(loadedFile);

            } else {

                // Nothing to do if fileName == loadedFile
                pendingFile = "";

            }
        }
    }

    /**
     * Cancel a download in progress
     *
     * @param fromUri the uri to cancel
     */
    public final void cancelDownload(final String fromUri) {

        if (fromUri==null ||fromUri.length()==0 || cache ==null)
            return;

        // A cancel goes to FileDownloader only while the entry is DOWNLOADING; entries in any
        // other status are left alone.
        final CacheItem.CacheEntryStatus status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheEntryStatus.DOWNLOADING) {
            // An explicit intent to FileDownloader with the CANCEL action; the outcome comes back
            // as a CANCELLED broadcast to FileDownloaderReceiver.
            final Intent intent = new Intent("com.mivorio.dev137436.app610400.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
            startService(intent);
        }

    }

    /**
     * Broadcast an error
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty because the error is not tied to one item.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Broadcast a cancellation
     *
     * @param cacheFile the name of the cache file that was cancelled
     */
    final void broadcastCancelled(final String cacheFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", cacheFile);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a file download status change
     */
    final void broadcastStatusChange(final String fromUri, final CacheItem.CacheEntryStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, which receivers can turn back into the enum
        // with valueOf.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Call this method to start downloading a file at {@code fromUri}
     *
     * @param fromUri   The URI to download
     * @param overwrite Whether to overwrite any existing version of the file
     * @param autoplay Whether to autoplay the file when it is ready
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {

        // Returns false with nothing changed when there is no map or no URI.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            // Can't do anything without the cache or a URI
            return false;
        }

        // Without overwrite, a cached entry whose file still exists is only marked READY and
        // announced as ALREADY_IN_CACHE; no network is needed. If the entry is cached but its file
        // has gone, execution falls through and the file is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {

                // The item is cached and no overwrite is needed. Mark it ready and broadcast
                // an "already in cache" message.
                cache.setStatus(fromUri, CacheItem.CacheEntryStatus.READY);

                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;

            }
        }

        // Offline returns false before the entry is touched, so its status stays as it was.
        if (!ConnectivityChecker.isConnected())
            return false;

        // Update the status before anything else happens with this item
        cache.setStatus(fromUri, CacheItem.CacheEntryStatus.QUEUED);

        // Make sure the cache directory exists
        new File(cache.getCacheDirectory()).mkdirs();

        // A fresh destination path is created and stored on the entry; TO_PATH below reads it back
        // from the map.
        final String toPath = cache.createPath(fromUri);
        cache.setFilePath(fromUri, toPath);

        final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev137436.app610400.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", autoplay);
        // FileDownloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the cached-file check above is skipped.
        intent.putExtra("com.mivorio.dev137436.app610400.extra.OVERWRITE", false);

        final ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev137436.app610400.extra.UNACCEPTABLE_MIME_TYPES", mimes);

        // true means the download was handed to FileDownloader, not that it finished; progress and
        // the result come through FileDownloaderReceiver.
        startService(intent);

        return true;

    }

    /**
     * Delete a cached file from the local filesystem
     *
     * @param fromUri  The URI whose cached file is deleted
     */
    public final boolean deleteCachedFile(final String fromUri) {

        // Same precondition as download: a live map and a non-empty URI.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            // Can't do anything without the cache or a URI
            return false;
        }

        // Delete the file from the filesystem
        if (cache.isCached(fromUri)) {

            // A cached entry with an empty path changes nothing, yet the method still returns
            // true.
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    // Delete the file that contains the cached content
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        // Runs once FileDeleteTask finishes with path. On success the entry is
                        // kept but marked incomplete with status READY, and DELETED carries the
                        // removed path; on failure an ERROR broadcast carries a message built from
                        // the unable_to_delete_file string and the path.
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                // The file was deleted and cache must be updated
                                cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheEntryStatus.READY);

                                // Send the deleted by broadcast
                                final Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // The file was not deleted and the caller should be notified
                                final String errmsg = getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE", errmsg);
                                intent.putExtra("com.mivorio.dev137436.app610400.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);

                } else {

                    // No file actually exists in the filesystem so update the cache and look happy
                    cache.setComplete(fromUri, false);
                    // A file that is already missing is handled like a successful delete, except
                    // that no DELETED broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.CacheEntryStatus.READY);

                }
            }
            // true only means the URI was cached; when a file exists the delete finishes later and
            // reports through the callback.
            return true;
        } else {

            // Don't do anything if the cache doesn't contain the file
            return false;

        }
    }

    // ---------------------------------------------------
    // Receiver
    // ---------------------------------------------------

    /**
     * Receiver for results broadcast by a FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Receives the status updates broadcast by the FileDownloader and forwards them
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Each branch needs a non-empty FROM_URI that the map already holds, so broadcasts for
            // unknown URIs are ignored.
            final String action = intent.getAction();
            // This test stands apart from the chain below; since an intent carries only one
            // action, the chain's branches cannot match after this one.
            if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.TO_PATH");

                        // setStatus also fires the map listener, so a STATUS_CHANGE broadcast goes
                        // out before the DOWNLOADING broadcast below.
                        cache.setStatus(fromUri, CacheItem.CacheEntryStatus.DOWNLOADING);

                        // Broadcast that the file is downloading
                        final Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", toPath);
                        sendBroadcast(newIntent);

                    }

                }

            }

            if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {

                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.TO_PATH");

                        // The entry is marked complete before the DOWNLOADED status is set; the
                        // downloader's TO_PATH and AUTOPLAY values are passed on unchanged.
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheEntryStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);

                            // Broadcast that the file has been downloaded
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
                            newIntent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", toPath);
                            newIntent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", autoplay);
                            sendBroadcast(newIntent);

                    }

                }

            } else if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {
                        // A cancel only updates the status; other components learn of it through
                        // the STATUS_CHANGE broadcast that the listener sends.
                        cache.setStatus(fromUri, CacheItem.CacheEntryStatus.CANCELLED);
                    }

                }

            } else if ("com.mivorio.dev137436.app610400.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.CacheEntryStatus.ERROR);

                        final String message = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE");

                        // The downloader's message is forwarded with the URI; without one,
                        // broadcastError sends a generic ERROR with an empty FILE.
                        if (message != null && message.length() > 0) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
                            newIntent.putExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE", message);
                            sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }

                    }

                }

            }

        }
    }

    /**
     * Receiver for results broadcast by an AudioCacheSaver instance
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // SAVED, CANCELLED and ERROR are each accepted only for the file in savingFile. Every
            // one of them clears the save state and then starts any pending load, so a switch goes
            // ahead whatever the save's outcome.
            if ("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    // Forward AudioCacheSaver results
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", file);
                    sendBroadcast(newIntent);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache already clears pendingFile when the names match; the
                        // assignment after it covers the early returns in loadCache.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    // Reported with the cache file name, not an item URI.
                    broadcastCancelled(file);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }

                }

            } else if ("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    // A failed save sends a generic ERROR and still goes on with the pending load.
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }

                }

            }

        }
    }

    /**
     * Receiver for results broadcast by an AudioCacheLoader instance
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
                // Results for any file other than the one being loaded are ignored.
                if (file != null && file.equals(loadingFile)) {

                    // Update the loaded file
                    loadedFile = file;
                    // Update the cache
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app610400.extra.AUDIO_CACHE");

                    // If this file was waiting to be loaded after a save, that switch is now done.
                    if (file.equals(pendingFile))
                        pendingFile ="";

                    // Installs the same fan-out listener as onCreate on the new map, so its status
                    // changes are still broadcast and passed to the external listener.
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheItem.CacheEntryStatus status) {

                            // Broadcast the change to listeners
                            broadcastStatusChange(uri, status);

                            // Notify any listening activity
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }

                        }
                    });


                    // Forward AudioCacheLoader results
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", file);
                    sendBroadcast(newIntent);

                    // The load state is cleared only after LOADED has been forwarded.
                    loading = false;
                    loadingFile = "";

                }

            } else if ("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // A cancelled or failed load leaves loadedFile and the current map as they
                    // were.
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }

            } else if ("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    // Only a generic ERROR is sent; the file name is not included.
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }

            }
        }
    }

}
