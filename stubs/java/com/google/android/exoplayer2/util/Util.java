// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing.
package com.google.android.exoplayer2.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;
import java.util.UUID;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The stand-in fetches nothing, so any Uri may go out. */
    public static boolean checkCleartextTrafficPermitted(Uri... uris) {
        return true;
    }

    /** The stand-in reads no file, so it asks for no permission. */
    public static boolean maybeRequestReadExternalStoragePermission(Activity activity, Uri... uris) {
        return false;
    }

    /** The UUID written in drmScheme, or null when it is not one. */
    public static UUID getDrmUuid(String drmScheme) {
        try {
            return UUID.fromString(drmScheme);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * By the extension of overrideExtension or else of the Uri's path: .mpd DASH, .m3u8 HLS, .ism
     * SmoothStreaming, anything else TYPE_OTHER.
     */
    @C.ContentType
    public static int inferContentType(Uri uri, String overrideExtension) {
        String name = overrideExtension != null ? "." + overrideExtension : uri.getPath();
        if (name == null) {
            return C.TYPE_OTHER;
        }
        name = name.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName;
    }
}
