// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing, so there are no events to log.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public class EventLogger implements AnalyticsListener {

    public EventLogger(MappingTrackSelector trackSelector) {
    }
}
