/*
 * Runs on the IntentService worker thread. It serializes the items of the AudioCacheMap it
 * receives into an app-private file, replacing what was there, and broadcasts SAVED or ERROR with
 * FILENAME attached.
 */
package com.mivorio.dev137436.app610400;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the {@link AudioCacheMap} in AUDIO_CACHE to the cache index file named by FILENAME
 * and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app610400.extra.AUDIO_CACHE");
        final Intent result = new Intent("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app610400.extra.FILENAME", fileName);
        try {
            final ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                // Only the HashMap is written, which is the shape AudioCacheLoader casts it back
                // to.
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure only the action changes to ERROR, and the same intent is still sent
            // below.
            result.setAction("com.mivorio.dev137436.app610400.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
