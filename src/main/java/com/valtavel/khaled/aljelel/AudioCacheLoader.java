package com.valtavel.khaled.aljelel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's private files into the cache service's static maps, under the
 * file's name, and answers with LOADED, FILE_NOT_FOUND or ERROR. Each answer carries the FILENAME
 * and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.player.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache file that AudioCacheSaver wrote.
     * @param context The current context
     * @param filename The file's name in the app's private files
     * @return The map, with no listeners
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file is not a cache map
     */
    static AudioCacheMap loadMap(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, loadMap(this, filename));
                result = "com.example.player.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "com.example.player.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
