/*
 * Maps a storage document URI to a readable File, and checks whether a folder has any subfolder.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.settings.StorageScanner;

import java.io.File;
import java.io.FileFilter;

public class StorageUtils {
    public static File getFileFromUri(Context context, Uri uri) {
        String documentId = uri.getLastPathSegment();
        if (documentId == null || documentId.isEmpty()) {
            return null;
        }

        // The last path segment must be exactly "storageId:relativePath"; a relative path that
        // itself contains a colon splits into more than two parts and returns null.
        String[] split = documentId.split(":");
        if (split.length != 2) {
            return null;
        }

        String sdCardPath = StorageScanner.getSdCardRoot(context);

        String storageId = split[0];
        String relPath = split[1];
        String fullPath = null;
        // "primary" resolves under external storage, so "primary:Music/a.mp3" becomes
        // <external>/Music/a.mp3. Any other id matches only an SD card root path that ends with
        // that id.
        if ("primary".equals(storageId)) {
            fullPath = Environment.getExternalStorageDirectory() + "/" + relPath;
        } else if (sdCardPath != null && sdCardPath.endsWith(storageId)) {
            fullPath = sdCardPath + "/" + relPath;
        }

        if (fullPath != null) {
            File file = new File(fullPath);
            // A path that is built but is missing or unreadable still returns null.
            if (file.exists() && file.canRead()) {
                return file;
            }
        }

        return null;
    }

    public static boolean hasSubDirectories(File dir) {
        if (dir != null && dir.canRead()) {
            File[] folders = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            // listFiles gives null for a path that is not a folder or cannot be listed, and that
            // counts as having no subfolders.
            return folders != null && folders.length > 0;
        }
        return false;
    }
}
