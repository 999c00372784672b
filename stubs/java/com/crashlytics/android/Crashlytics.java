// Stand-in for the Crashlytics crash-report kit (com.crashlytics.android), which no registry
// serves. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
