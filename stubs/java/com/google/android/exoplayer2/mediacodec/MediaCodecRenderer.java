// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {

        /** Null when no suitable decoder was found. */
        public final String decoderName;
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired,
                Throwable cause) {
            super(cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }
}
