// Stand-in for the Fabric crash-report SDK (io.fabric.sdk.android), which no registry serves. It
// reports nothing: with() starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
