/*
 * Runs on the IntentService worker thread. It reads a serialized map from app-private storage,
 * copies it into a fresh AudioCacheMap and reports the result by broadcast. Both outcomes carry
 * FILENAME back, so a receiver can tell which file was read.
 */
package com.mivorio.dev137436.app610400;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache index file named by FILENAME and broadcasts LOADED with the
 * {@link AudioCacheMap} in AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
        // The map starts empty, so a missing file still leads to LOADED with an empty cache.
        final AudioCacheMap cache = new AudioCacheMap();
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", fileName);
        try {
            final ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
            try {
                // The cast is unchecked, so the file must hold the HashMap that AudioCacheSaver
                // writes.
                cache.items.putAll((Map<String, CacheItem>) in.readObject());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing was saved under this name yet: the cache starts empty.
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // A read or class failure sends ERROR without the cache extra and ends the call there.
            result.setAction("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.ERROR");
            sendBroadcast(result);
            return;
        }
        result.setAction("com.mivorio.dev137436.app610400.AudioCacheLoader.broadcast.LOADED");
        result.putExtra("com.mivorio.dev137436.app610400.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
