// Stand-in for the Fabric crash-report SDK (io.fabric.sdk.android), which no registry serves. It
// reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
