// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and loads no ads.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.Player;

public interface AdsLoader {

    void setPlayer(Player player);

    void release();
}
