package testsupport;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's media retriever shadow knows tags and frames but no embedded picture: this one
 * adds the picture a file carries, the way a device reads it from the file's tags.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedArt extends ShadowMediaMetadataRetriever {
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private String path;

    /** Gives the audio file at path an embedded picture (encoded image bytes). */
    public static void addPicture(String path, byte[] picture) {
        pictures.put(path, picture);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return pictures.get(path);
    }

    @Resetter
    public static void reset() {
        pictures.clear();
        ShadowMediaMetadataRetriever.reset();
    }
}
