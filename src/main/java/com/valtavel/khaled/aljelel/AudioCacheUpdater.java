package com.valtavel.khaled.aljelel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one: the
 * item becomes downloaded there, and the file is saved. It answers with SAVED or ERROR, carrying
 * the request's extras (KEY, PATH and the autoplay request) back to the cache service, which
 * starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.player.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.player.extra.KEY";
    static final String EXTRA_PATH = "com.example.player.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        if (filename != null && key != null && path != null) {
            try {
                // The map in memory is the newest state of that file, else the file itself.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.loadMap(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    AudioCacheService.putCacheMap(filename, map);
                }
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.saveMap(this, filename, map);
                result = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            answer.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
