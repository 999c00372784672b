// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and reads no data.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
