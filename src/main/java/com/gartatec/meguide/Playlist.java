/*
 * Holds a playlist's metadata and its list of tracks, and converts it to and from a JSON app file.
 * Loader.load parses the file into an Expander, which builds the Playlist, and Loader.save
 * serialises one back with the current time. Expander.setTracks pairs the i-th file name with the
 * i-th title, description and type, and build hands out a copy of the collected tracks. Both
 * helpers keep a volatile state that another thread may set to CANCELLED. The long-running steps
 * check it between chunks or tracks and stop early.
 */
package com.gartatec.meguide;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its description and its tracks. It is read from and written to an app file (a JSON
 * object) by a Loader, and built from string arrays by an Expander.
 */
public class Playlist {
    /**
     * One track of a playlist.
     */
    public static class Track {
        /**
         * Fields are stored as given. setTracks puts an empty string for a missing title,
         * description or type, while load needs all four keys present in each JSON track.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String language;
    public final String category;
    /**
     * The array is kept as passed, not copied, so a playlist built by an expander shares its tags
     * array with whoever set Expander.tags.
     */
    public final String[] tags;
    /**
     * The private constructor is called with a fresh copy from Expander.build, or with an already
     * unmodifiable list, so nothing else can change the tracks through this view.
     */
    public final List<Track> tracks;

    private Playlist(final String id, final String name, final String description, final String language,
                     final String category, final String[] tags, final List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.language = language;
        this.category = category;
        this.tags = tags;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds the playlist that a loader read.
     *
     * @param loader a loader whose load has finished
     * @param context the Context it was loaded in
     */
    public Playlist(final Loader loader, final Context context) {
        // Copies every field of the loader's playlist. For a reading loader that field is null
        // until load finishes, so calling this earlier throws NullPointerException.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.description, loader.playlist.language,
                loader.playlist.category, loader.playlist.tags, loader.playlist.tracks);
    }

    /**
     * Reads a playlist from an app file, or writes one to it.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Used only for the compare-and-set at the start of load. Every other write to state is a
         * plain volatile store.
         */
        private static final AtomicReferenceFieldUpdater<Loader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Loader.class, State.class, "state");

        /** Set to CANCELLED from another thread to cancel a load. */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /** The playlist read, or the one to write. */
        private Playlist playlist;

        /** A loader that reads a playlist. */
        public Loader() {
        }

        /**
         * A loader that writes the playlist.
         *
         * @param playlist the playlist to write
         */
        public Loader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist in the app file; a file that is not a playlist leaves the loader FAILED.
         *
         * @param context the Context of the app files
         * @param filename the name of the file
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(final Context context, final String filename) throws IOException {
            // A loader cancelled before it starts stays cancelled.
            STATE.compareAndSet(this, State.PENDING, State.RUNNING);
            // The whole file is buffered because JSONObject needs the complete text. State is
            // checked before each 8192-byte read, so a cancel stops the reading after at most one
            // more chunk.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((this.state != State.CANCELLED) && ((count = in.read(buffer)) > 0)) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns with state left CANCELLED, and playlist and timestamp
            // unchanged: null and 0 for a new loader.
            if (this.state == State.CANCELLED) {
                return;
            }
            try {
                // Malformed JSON, or a missing id, name, tracks, timestamp or track key, throws
                // JSONException. The load then ends FAILED without setting playlist or timestamp.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Tags are optional: without them expander.tags stays null and the built playlist
                // has a null tags array.
                final JSONArray tags = json.optJSONArray("tags");
                final JSONArray tracks = json.getJSONArray("tracks");
                final Expander expander = new Expander(json.getString("id"), json.getString("name"));
                // A null value is left out of the file.
                expander.description = json.optString("description", null);
                expander.language = json.optString("language", null);
                expander.category = json.optString("category", null);
                if (tags != null) {
                    expander.tags = new String[tags.length()];
                    for (int i = 0; i < tags.length(); i++) {
                        expander.tags[i] = tags.getString(i);
                    }
                }
                // Tracks go straight into the expander's list, bypassing setTracks, and nothing
                // can cancel this local expander, so build here always returns a playlist.
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    expander.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = expander.build();
                this.state = State.FINISHED;
            } catch (JSONException e) {
                this.state = State.FAILED;
            }
        }

        /**
         * Writes the playlist to the app file, stamped with the current time.
         *
         * @param context the Context of the app files
         * @param filename the name of the file
         * @throws IOException when the file can't be written
         */
        public void save(final Context context, final String filename) throws IOException {
            this.state = State.RUNNING;
            // The same value is kept in the field and written to the file, so a later load of this
            // file reports exactly this timestamp.
            this.timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (final Track track : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // A null tags array, description, language or category becomes a null value, which
                // put leaves out. load then reads it back as null.
                final JSONArray tags = (this.playlist.tags != null) ? new JSONArray(this.playlist.tags) : null;
                out.write(new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name)
                        .put("description", this.playlist.description).put("language", this.playlist.language)
                        .put("category", this.playlist.category).put("tags", tags).put("tracks", tracks)
                        .put("timestamp", this.timestamp).toString().getBytes("UTF-8"));
                this.state = State.FINISHED;
            } catch (JSONException e) {
                this.state = State.FAILED;
                // Unlike load, which only marks FAILED, save hands the JSON failure to its caller
                // as an IOException after marking FAILED.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the arrays of its tracks' file names, titles, descriptions and types.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Used only by setTracks, for the step from PENDING to RUNNING.
         */
        private static final AtomicReferenceFieldUpdater<Expander, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Expander.class, State.class, "state");

        /** Set to CANCELLED from another thread, by cancel, to cancel the expanding. */
        public volatile State state = State.PENDING;
        public String description;
        public String language;
        public String category;
        public String[] tags;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * @param id the id of the playlist to build
         * @param name its name
         */
        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file name; a missing title, description or type is empty.
         *
         * @return this expander
         */
        public Expander setTracks(final String[] files, final String[] titles, final String[] descriptions,
                                  final String[] types) {
            // An expander cancelled before its tracks are set stays cancelled.
            STATE.compareAndSet(this, State.PENDING, State.RUNNING);
            // The files array sets the count. With 3 files and 2 titles, the third track gets an
            // empty title, and titles beyond the file count are ignored. A cancel stops the loop.
            // Tracks already added stay in the list, but build then returns null.
            for (int i = 0; (i < files.length) && !this.isCancelled(); i++) {
                this.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(final String[] values, final int index) {
            // An index past the end of a shorter array gives an empty string, never null.
            return (index < values.length) ? values[index] : "";
        }

        /**
         * @return the playlist, or null when the expanding was cancelled
         */
        public Playlist build() {
            if (this.isCancelled()) {
                return null;
            }
            // build may run more than once. Each call returns a new playlist with its own copy of
            // the list, so later setTracks calls don't change a playlist already built.
            this.state = State.FINISHED;
            return new Playlist(this.id, this.name, this.description, this.language, this.category, this.tags,
                    new ArrayList<>(this.tracks));
        }

        public void cancel() {
            // A plain store, so a cancel also replaces FINISHED. After it, build returns null.
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }
}
