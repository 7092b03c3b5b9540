/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field, which the broadcasts carry, and in SharedPreferences, which the static query
 * methods read from any context. A static currentPlaylist links the actions: load and expand
 * broadcasts set it, and expand and save read it, so those two need a playlist loaded or set
 * first. CANCEL is acted on from onStartCommand on the main thread by setting flags that the
 * worker thread checks.
 */
package com.valtavel.khaled.aljelel;

import static com.valtavel.khaled.aljelel.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valtavel.khaled.aljelel.Playlist.PlaylistExpander;
import com.valtavel.khaled.aljelel.Playlist.PlaylistExpander.ExpandState;
import com.valtavel.khaled.aljelel.Playlist.PlaylistFile;
import com.valtavel.khaled.aljelel.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and runs onHandleIntent for them one at a time on a single worker
 * thread, while onStartCommand runs on the main thread; the cancellation state below is shared
 * between the two.
 */
public class Audio626754_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; the action constants below are spelled out in full rather than
     * built from it.
     */
    public static final String KEY_ACTION_PREFIX = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file where setStatus persists the status for
     * readStatus.
     */
    public static final String PREFERENCE_PREFIX = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus constant's name, parsed back with
     * valueOf.
     */
    public static final String KEY_STATUS = "STATUS";

    /**
     * Request actions handled in onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_MANAGER_BROADCAST_ERROR = "com.valtavel.khaled.aljelel.Audio626754.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD reads FILENAME and MAX_AGE_MILLISECS; EXPAND reads the four resource ids, FILENAME and
     * SAVE_AFTER_EXPANDING; outgoing broadcasts carry STATUS, FILENAME and PLAYLIST_ID.
     */
    public static final String EXTRA_FILENAME = "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valtavel.khaled.aljelel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.valtavel.khaled.aljelel.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valtavel.khaled.aljelel.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.valtavel.khaled.aljelel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valtavel.khaled.aljelel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtavel.khaled.aljelel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtavel.khaled.aljelel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtavel.khaled.aljelel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by a CANCEL intent on the main thread and read by the worker; volatile makes the
     * write visible there. Nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; its name goes into EXTRA_STATUS on not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the latest load or save, kept in a field so onDestroy and onStartCommand can
     * mark it cancelled while the worker uses it.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Expander from the latest expand request, kept in a field for the same cancellation reason.
     */
    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives one service instance and is shared with the static accessors; written
     * by the loaded/expanded senders and setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every send method relies on it being set before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio626754_PlaylistManager() {
        super("Audio626754_PlaylistManager");
    }

    /********* Intent creation methods. **************/
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero means no staleness limit.
        return intent;
    }

    /********************* IntentService life-cycle implementation **********************/
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service Context is usable only once the service has been
        // created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked CANCELLED when the service is destroyed; this
        // is skipped while SAVING, when playlistFile holds the file being saved.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.loadState == LoadState.PENDING || playlistFile.loadState == LoadState.RUNNING)) {
            playlistFile.loadState = LoadState.CANCELLED;
        }
        // Likewise an expander still pending or running is cancelled.
        if (expander != null && (expander.expandState == ExpandState.PENDING || expander.expandState == ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This overridden method is needed only to handle the CANCEL intent.

        if (intent != null) {
            String action = intent.getAction();
            // onHandleIntent takes intents in order, so a CANCEL queued behind a long load would
            // be seen only after that load ended; acting here reaches the running work at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This callback runs on a background thread.

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so readStatus reports LOADING while the file is read.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // passes 0, which loadPlaylist treats as no age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Null and empty filenames both go to the ERROR_LOADING branch.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A result is broadcast only when the cancel flag is clear, the file is null
                    // or not ready, and the expander is null or not cancelled; any other case is
                    // reported as CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isReady()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            sendPlaylistLoaded(filename, playlist);
                        } else {
                            // No playlist loaded and file load hasn't been cancelled.
                            sendPlaylistNotLoaded(filename);
                        }
                    } else {
                        // Loading was cancelled.
                        setStatus(CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    // Didn't have a filename.
                    setStatus(ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist expanded = null;

                // Read once into a local so every later step uses the same reference even if the
                // static is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent; all four go to getStringArray below, so a
                    // caller must supply valid string-array resource ids.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING; an empty filename
                    // turns saving off.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so a CANCEL or onDestroy
                                // arriving during build can cancel it.
                                expander = new PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = playlist.title;
                                    expander.thumbnail = playlist.thumbnail;
                                    expander.description = playlist.description;
                                    expander.url = playlist.url;
                                    // The expander gets the three arrays plus the source
                                    // playlist's title, thumbnail, description and url, and create
                                    // returns the expanded playlist.
                                    expanded = expander.build(files, titles, descriptions, trackTypes).create();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before success, so an expander cancelled during
                    // build reports CANCELLED_EXPANDING even if create returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled.
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(EXPANDED);
                        // AudioService is told before the broadcast; sendPlaylistExpanded then
                        // makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // Runs on this same worker thread after EXPANDED was broadcast and
                            // sets its own SAVED or ERROR_SAVING status.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Expanding failed.
                        setStatus(ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // No playlist to expand exists.
                    setStatus(ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever is current; savePlaylist reports ERROR_SAVING if nothing is set
                // or the filename is null or empty.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here since we already acted on the intent in onStartCommand.
            }
        }
    }

    /************* Action methods.  *************/

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null for stale, missing, failed or early-exit loads, each leaving a status for the
        // caller to broadcast.
        Playlist playlist = null;

        // Assigned to the field before loading so a cancel from the main thread reaches this
        // object.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so age is measured from when the request started.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Only a file that finished loading gives a playlist; a cancelled load gives none.
                if (playlistFile.isReady() || playlistFile.loadState != LoadState.LOADED) {
                    return null;
                }
                // Example: with a max age of 1000 and an age of 1500 the status becomes STALE and
                // null is returned; a negative age counts as stale too, and a max age of 0 skips
                // the check.
                long loadTime = timeNow - playlistFile.loadTimeMillis;
                if (maxAgeMillisecs > 0 && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
                    // File loaded was stale.
                    setStatus(STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(FRESH);
                    // AudioService hears of the fresh playlist before onHandleIntent broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the error path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replaces the field, so an onDestroy during the save sees this file with status
            // SAVING and leaves it alone.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                // Nothing to save.
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(SAVED);
                sendPlaylistSaved(filename);
                // Returning here skips the shared failure path, so only a completed save reaches
                // SAVED.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If reached here, saving failed.
        setStatus(ERROR_SAVING);
        sendError(filename, null);
    }

    /************* Broadcast sending methods.  *************/
    
    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set just before broadcasting so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the constant's name, so receivers map it back with valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every failure uses this one action; EXTRA_STATUS tells the cases apart, and filename and id
     * are added only when not null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /************** Static accessor and query methods *************/

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components install the playlist a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any context; EXPANDING counts
     * here as it does in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field used by broadcasts and the persisted copy used by the static readers.
     */
    private void setStatus(PlaylistStatus statusIn) {
        this.status = statusIn;
        saveStatus(KEY_STATUS, statusIn);
    }

    private void saveStatus(String key, PlaylistStatus valueIn) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCE_PREFIX,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, valueIn.name());
                // commit writes synchronously on the calling thread, which for handled intents is
                // the worker thread.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return KEY_ACTION_PREFIX;
    }
}
