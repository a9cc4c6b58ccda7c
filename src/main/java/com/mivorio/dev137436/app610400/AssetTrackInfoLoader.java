/*
 * Closes every asset descriptor it is handed, on the background thread, and reports an empty
 * ShoutcastInfo, so an asset track gets no further info.
 */
package com.mivorio.dev137436.app610400;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of an episode bundled as an asset: there is none beyond the item, so the info is
 * ShoutcastInfo.empty(). The descriptors the screen opened are closed here.
 */
final class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (final AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // A descriptor that fails to close is logged, and the rest are still closed.
                e.printStackTrace();
            }
        }
        return ShoutcastInfo.empty();
    }
}
