// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and inserts no ads: it stands for the content source it wraps.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;

public final class AdsMediaSource implements MediaSource {

    public interface MediaSourceFactory {

        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
            AdsLoader adsLoader, ViewGroup adUiViewGroup) {
        this.contentMediaSource = contentMediaSource;
    }

    /** The Uri of the wrapped content source. */
    @Override
    public Uri getUri() {
        return contentMediaSource.getUri();
    }
}
