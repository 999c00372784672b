// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing, so no tracks are ever mapped.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {

    public abstract static class MappedTrackInfo {

        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 2;

        public abstract int getRendererCount();

        public abstract TrackGroupArray getTrackGroups(int rendererIndex);

        public abstract int getTypeSupport(int trackType);
    }

    /** Always null: nothing is played, so no tracks are mapped to renderers. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }
}
