// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and sends no license request.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public class HttpMediaDrmCallback implements MediaDrmCallback {

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    }

    public void setKeyRequestProperty(String name, String value) {
    }
}
