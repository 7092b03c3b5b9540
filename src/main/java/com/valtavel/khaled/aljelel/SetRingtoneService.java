/*
 * Each request is handled in turn on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and sound kind from the intent, and rejects a missing track or unmounted
 * storage. It then calls store, which copies the audio through open and copy and inserts a media
 * store entry; that entry's uri becomes the default for the kind. Any IOException or
 * RuntimeException along the way becomes the ERROR answer. Both answers go out through
 * LocalBroadcastManager, so only receivers in this process get them.
 */
package com.valtavel.khaled.aljelel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: it copies the track's
 * audio into the external storage folder for that kind of sound, adds the copy to the media
 * store as that kind, and makes it the default. It answers with RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request keys: the parcelable AudioItem, the asset folder that an asset item's uri is
     * relative to, and the RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.valtavel.khaled.aljelel.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.valtavel.khaled.aljelel.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.valtavel.khaled.aljelel.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Reply keys. ERROR carries the exception's message, which is null when the exception had
     * none.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.valtavel.khaled.aljelel.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.valtavel.khaled.aljelel.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.valtavel.khaled.aljelel.SetRingtoneService.ERROR";

    /**
     * IntentService uses the name for its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An absent type falls back to TYPE_RINGTONE. soundFolder and typeName also read any
        // unknown value as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Live streams are refused along with missing items and uris. A null item puts an
            // empty title in the message.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_read_track, item != null ? item.title : ""));
            }
            // Checked before store, so an unmounted card fails with a message naming the kind of
            // sound rather than a file error.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
            }
            Uri uri = store(item, folder, type);
            // A RuntimeException here, such as a SecurityException without permission to write
            // settings, is caught below and also answers ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            answer = new Intent(BROADCAST_ERROR);
            answer.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // An intent matches a filter only when the filter lists all of the intent's categories, so
        // receivers must list CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * @return The external storage folder, such as Ringtones, for the kind of sound
     */
    private static String soundFolder(int type) {
        // Every type other than notification and alarm, including the default, goes to the
        // ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Gives the localized name of the kind of sound for the no-storage message. Unknown types read
     * as a ringtone, matching soundFolder.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * Copy the track's audio into the kind of sound's folder, under the name of its file, and add
     * it to the media store as that kind of sound. From Android 10 the media store places the
     * file and hands out its stream; before, the app writes the file and names its path.
     * @return The copy's media store uri
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The name is the text after the last '/': for a/b/bell.mp3?x=1 that is bell.mp3?x=1, and
        // the query is cut below to leave bell.mp3. A uri ending in '/' gives an empty name.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The extension is lower-cased with Locale.US so the lookup does not depend on the device
        // language. The type is null when the map knows no such extension, and then no MIME_TYPE
        // column is written.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For each of the three known types exactly one of these flags is true. IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The entry must exist before its stream can be opened, so the insert comes first. A null
        // uri means the insert failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder(type));
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_read_track, name));
            }
            // openOutputStream can give null, which copy turns into an IOException. Both streams
            // close whether the copy ends or fails.
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        // A folder that is missing and cannot be made is an error.
        File destination = Environment.getExternalStoragePublicDirectory(soundFolder(type));
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_read_track, destination.getPath()));
        }
        // FileOutputStream overwrites a file already there under this name.
        File copy = new File(destination, name);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(copy)) {
            copy(in, out);
        }
        // DATA and SIZE are set only after the copy, so SIZE is the length of the finished file.
        String path = copy.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, copy.length());
        // an earlier entry for the same file is replaced
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // The insert follows the delete, so the path has a single entry.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_read_track, path));
        }
        return uri;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
     * callers' try-with-resources closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No stream to write to");
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Each call opens a new stream. Asset uris are read inside the folder when one is given:
     * folder tones and uri bell.mp3 open tones/bell.mp3. A null or empty folder uses the uri as it
     * is. Remote items go through NetworkUtils, and anything else is read as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return NetworkUtils.openStream(item.uri);
        }
        return new FileInputStream(item.uri);
    }
}
