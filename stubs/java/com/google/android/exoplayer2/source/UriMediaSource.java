// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. The
// stand-in sources share this: they play nothing and only keep their Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class UriMediaSource implements MediaSource {

    private final Uri uri;

    protected UriMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
