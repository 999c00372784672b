// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and opens no platform DRM: newInstance accepts every scheme.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm();
    }

    public void release() {
    }
}
