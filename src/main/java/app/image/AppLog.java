/*
 * Static helpers for the image cache: debug logging under one tag, turning a URL into a hex file
 * name, and deleting a file or a whole directory tree.
 */
package app.image;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Logging and file helpers of the image cache.
 */
public final class AppLog {
    private static final String TAG = "ImageCache";

    private AppLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * A file-name-safe cache key for an image URL (its MD5 in hex).
     */
    public static String toCacheName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the 16-byte digest gives a 32-character
                // name.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only if MD5 is unavailable: a decimal hash code, which can be negative and can
            // collide.
            return String.valueOf(url.hashCode());
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
