// Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, whose build loads native FFmpeg libraries that do not
// run on the JVM. It hands every call on to android.media.MediaMetadataRetriever, which it extends, so the same
// object also serves callers that take the Android retriever; the OPTION_* values and the metadata keys are
// inherited from it.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever extends MediaMetadataRetriever {
    /** Bitmap config wanted for frames. Android's retriever already gives ARGB_8888 frames. */
    public static Bitmap.Config IN_PREFERRED_CONFIG;

    public FFmpegMediaMetadataRetriever() {
        // Unlike the library's constructor, this one sets up no native FFmpeg context; every call
        // goes to the Android retriever.
        super();
    }

    /** Releases the Android retriever; unlike it, throws no IOException. */
    @Override
    public void release() {
        try {
            super.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
