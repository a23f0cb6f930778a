/*
 * Loads, expands and saves playlist files in the background and publishes the results to the rest
 * of the app. ACTION_LOAD reads a file through Playlist.Loader, checks its age and puts the result
 * in the static loadedPlaylist. ACTION_EXPAND rebuilds that playlist's tracks from four
 * string-array resources, and may then save it, while ACTION_SAVE writes the loaded playlist as it
 * is. Every step goes through setStatus, which updates both the field used in broadcasts and the
 * stored preference. The static checks read that preference. A cancel caught in onStartCommand
 * marks the current loader and expander, which the worker sees between chunks or tracks.
 */
package com.gartatec.meguide;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Outcomes
 * are reported through local broadcasts. Each status is also written to shared preferences, so the
 * static isLoading/isSaving/isExpanding checks work from any Context, even when no instance is
 * running.
 */
public class PlaylistManager extends IntentService {

    /**
     * Prefix of every action, broadcast name and the preferences file name. Senders and receivers
     * must use the full strings built from it.
     */
    private static final String PACKAGE = "com.gartatec.meguide.Audioplayer_1594226499_53fefe6413";
    /** The prefix of the extras, which does not include the player part. */
    private static final String EXTRA_PACKAGE = "com.gartatec.meguide";

    /** The action that causes the loading of a given playlist file. */
    private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    /** The action that causes the expanding of the playlist currently loaded. */
    private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    /** The action that causes the saving of the currently loaded playlist. */
    private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    /** The action that causes the cancellation of any running task. */
    private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

    /** The extra used to pass the maximum age in milliseconds, of a loaded playlist. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The extra used to pass the resource id of the array of filenames in the playlist. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    /** The extra used to pass the resource id of the array of track titles in the playlist. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    /** The extra used to pass the resource id of the array of track descriptions in the playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The extra used to pass the resource id of the array of track types in the playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA_FILENAME is read from incoming intents and also put on the outgoing broadcasts, so
     * receivers use the same key.
     */
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".PlaylistManager.extra.FILENAME";
    /**
     * Read only when the file name is not empty. When true, the expanded playlist is written to
     * that file after the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The Intent actions broadcast to report the outcome of the tasks.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
    /**
     * EXTRA_STATUS carries a PlaylistStatus constant name, never a message text.
     */
    public static final String
            BROADCAST_CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT,
            EXTRA_STATUS = EXTRA_PACKAGE + ".PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored as the enum constant name and parsed back with valueOf in readStatus.
     */
    private static final String
            SHARED_PREFERENCES = PACKAGE + ".PlaylistManager",
            SHARED_PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread sets them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Belongs to this instance only. The cancel that sets it also calls stopSelf, so a service
     * instance created later starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN in each instance, while the stored preference keeps the last status
     * written by any earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the last loaded or expanded playlist stays reachable through getLoadedPlaylist
     * after this instance is destroyed.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an Intent that loads a playlist, whatever its age.
     *
     * @param context a Context to use
     * @param playlistFile the name of the playlist file
     *
     * @return the Intent that can be used to start the IntentService
     */
    static Intent buildLoadIntent (Context context, String playlistFile) {
        // The explicit component means the intent starts only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Checks whether a playlist is being expanded in background.
     *
     * @return true      when expanding is in progress
     */
    /*package*/ static boolean isExpanding (ContextWrapper context) {
        // The stored value persists, so a status written by an instance that has since stopped is
        // still returned here.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist currently loaded, so that it can possibly be played back.
     *
     * @return the loaded playlist, if any; null otherwise
     */
    /*package*/ static Playlist getLoadedPlaylist () {
        // Null until a load or expand succeeds or setLoadedPlaylist is called. A failed, stale or
        // cancelled load leaves the previous playlist in place.
        return loadedPlaylist;
    }

    /**
     * Checks whether a playlist is being loaded or expanded in background.
     *
     * @return true      when loading is in progress
     */
    /*package*/ static boolean isLoading (ContextWrapper context) {
        // EXPANDING counts as loading, as isSaving also counts it, because an expand may be
        // followed by a save.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether a playlist is being saved or expanded.
     *
     * @return true      when saving is in progress
     */
    /*package*/ static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the action and broadcast names only. Extras use the shorter EXTRA_PACKAGE prefix and
     * do not start with this.
     */
    public static String getPrefix() { return PACKAGE + ".PlaylistManager."; }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
     * On cancel or FAILED, the status is left as LOADING for the caller to replace.
     */
    private Playlist loadPlaylist (String playlistFile, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field before loading starts, so a CANCEL handled on the main thread can mark
        // this loader cancelled.
        loader = new Playlist.Loader();

        if (loader != null) {

            try {
                long timestamp;

                timestamp = System.currentTimeMillis();
                // When the file is absent, this throws FileNotFoundException, which the first
                // catch turns into NOT_FOUND.
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {

                    // The age is measured from when loading began. If the load starts at 1,000,000
                    // and loader.timestamp is 900,000, the age is 100,000 ms, accepted when
                    // maxAgeMillisecs >= 100,000. A negative age is stale unless maxAgeMillisecs
                    // <= 0.
                    timestamp -= loader.timestamp;

                    if ((maxAgeMillisecs <= 0) || ((timestamp >= 0) && (timestamp <= maxAgeMillisecs))) {

                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast, which onHandleIntent
                        // sends only after this returns.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        // A stale file is not handed out at all, and the NOT_LOADED broadcast then
                        // carries STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Set the loaded Playlist.
     * @param playlist
     */
    /*package*/ static void setLoadedPlaylist (Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Whatever status the caller set, this ends with SAVED or ERROR_SAVING and sends exactly one
     * broadcast, SAVED or ERROR, carrying the file name.
     */
    private void savePlaylist (Playlist playlist, String playlistFile) {

        // A null or empty file name writes nothing and reports ERROR_SAVING.
        if ((playlist == null) || (playlistFile == null) || "".equals(playlistFile)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);

        } else {

            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a Loader to write it. This replaces the field, so a later
            // cancel reaches this save loader.
            loader = new Playlist.Loader(playlist);
            if (loader == null) return;

            try {
                // Loader.save turns JSON errors into IOException, so write and serialisation
                // failures both end in the catch below.
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }

    /**
     * Keeps the given status in the service and saves it to a shared preference.
     *
     * @param s the status
     */
    private void setStatus (PlaylistStatus s) {
        // The field feeds the status name in broadcasts. The preference feeds the static checks.
        status = s;
        saveStatus(SHARED_PREF_STATUS, s);
    }

    /**
     * Broadcasts an Intent to indicate that a playlist has been saved.
     * The filename is passed as extra parameter.
     *
     * @param playlistFile the playlist file name
     */
    private void broadcastPlaylistSaved (String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the constant's name, not its ordinal, so reordering the PlaylistStatus constants
     * keeps stored values readable.
     */
    private void saveStatus (String key, PlaylistStatus value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Same preferences name and mode as readStatus, so the static checks see what is written
        // here.
        prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() is synchronous, so readStatus sees the new value as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent to indicate that an error has occurred and should be shown to the user.
     * A message is never broadcasted: only the status name is there to allow for
     * localized messages to be shown in the UI.
     * The filename and the playlist id are passed as extra parameters when not null.
     *
     * @param playlistFile  the playlist file name, or null
     * @param playlistId  the playlist id, or null
     */
    private void broadcastError (String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
        // Uses the current field value, so setStatus must be called before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFile != null) intent.putExtra(EXTRA_FILENAME, playlistFile);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // When no status has ever been stored, UNKNOWN is returned.
        prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored name that is no longer a
                // constant. Renaming a PlaylistStatus constant therefore breaks reading an earlier
                // stored value.
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public PlaylistManager() {
        // The name given to the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() { // prepare the broadcast manager
        super.onCreate();
        // Receivers must register with this same LocalBroadcastManager instance in the same
        // process to get the broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() { // do clean up, as the service may have been terminated

        // While SAVING, the loader is not marked cancelled here, so a save in progress keeps its
        // state.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still PENDING or RUNNING is marked. A FINISHED, FAILED or
            // CANCELLED loader keeps its final state.
            if ((loader != null) &&
                    ((loader.state == Playlist.Loader.State.PENDING)
                            || (loader.state == Playlist.Loader.State.RUNNING))) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        // The worker may still be inside setTracks when the service is destroyed. Cancelling makes
        // that loop stop at the next track.
        if ((expander != null) &&
                ((expander.state == Playlist.Expander.State.PENDING)
                        || (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("ResourceType") // don't check size of resources
    @Override
    protected void onHandleIntent (Intent intent) {

        // Intents are handled one at a time in the order they arrive, so a LOAD followed by EXPAND
        // and SAVE runs in that order against loadedPlaylist.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the file name is checked, so isLoading is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent. buildLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name ends here with ERROR_LOADING and no file access. A null
                // name is then left out of the ERROR broadcast.
                if ((playlistFile == null) || "".equals(playlistFile)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);

                } else {

                    // A max age of 0 or less accepts any age. A positive one rejects files older
                    // than that and files dated in the future.
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);

                    // Cancellation is checked after the load returns. The cancelled flag is only
                    // ever set to true, so every later request on this instance also reports as
                    // cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {

                        // Any playlist returned is discarded, and loadedPlaylist keeps its
                        // previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);

                    } else {

                        if (playlist != null) { // notify the main thread to load now

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(BROADCAST_CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);

                        } else { // notify the main thread that nothing was loaded

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(BROADCAST_CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a failed load.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so later changes to loadedPlaylist do not affect this expand. The id
                // is kept for error broadcasts.
                Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    Resources r;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    String playlistFile;
                    boolean save = false;
                    Playlist playlist;

                    // A missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four ids are needed.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check. If saving is requested, savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(playlistFile)) {
                        // Defaults to false, so an expand writes a file only when the intent asks
                        // for it.
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel already received by this instance stops the expand before any
                    // resource is read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;

                    } else if (currentPlaylist != null) {

                        r = getResources();
                        if (r != null) {
                            // Stored in the field before setTracks runs, so a cancel handled on
                            // the main thread reaches this expander.
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {

                                filenames = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                expander.category = currentPlaylist.category;
                                // The tags array is shared, not copied, between the current
                                // playlist and the expanded one.
                                expander.tags = currentPlaylist.tags;
                                // The expanded playlist copies the metadata of the current one and
                                // takes its tracks from the four arrays.
                                playlist = expander.setTracks(filenames, titles, descriptions, trackTypes)
                                        .build();

                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked before the result, because build returns null when cancelled. This
                    // reports that case as CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before loadedPlaylist is replaced and before the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) { // notify the main thread to load now

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(BROADCAST_CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before the broadcast, so receivers see
                            // the expanded one.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (save) savePlaylist(playlist, playlistFile);

                    } else {

                        // Reached when resources were not available or build returned null without
                        // a cancel being seen.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {

                    // Expanding needs a loaded playlist. Without one, the ERROR broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is loaded. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // nop
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before it is queued for the worker thread:
     * marks the service as cancelled, stops any running task and stops the service.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect even while the worker is busy
        // with an earlier request. The intent is still queued and then handled as a no-op.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { // stop loading
            cancelled = true;
            // Writes CANCELLED straight into the loader's state. load checks it between chunks and
            // again after reading.
            if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
            if (expander != null) expander.cancel();
            // Destroying the service runs onDestroy, which cancels a running expander, and quits
            // the worker's queue.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
