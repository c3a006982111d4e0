/*
 * Collects candidate storage root directories and decides which files count as audio.
 * buildFolderList starts with the primary external storage, adds the roots taken from the app's
 * external files directories, then tries a fixed list of mount paths. Any path whose directory
 * listing equals that of an entry already found is dropped, and the rest become FolderItems marked
 * as storage roots. isAudioFile filters by a minimum byte size and a set of extensions. The object
 * is serialized inside AppSettings, so a non-empty folders list needs FolderItem to be
 * serializable.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.util.CommonUtils;

import com.jallevia.app.x.item.extra.FolderItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StorageScanner implements Serializable {
    /**
     * Tried in this order by buildFolderList after the primary storage and external roots; a path
     * is kept only if it exists, is readable and does not duplicate an earlier entry.
     */
    @SuppressLint("SdCardPath")
    public static final String[] sdCardPaths = new String[] {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/storage/extSdcard",
            "/storage/extSdCard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/mnt/Removable/MicroSD",
            "/Removable/MicroSD"
    };
    public static final String[] audioExtensions = new String[] {
            "mp3",
            "flac",
            "m4a",
            "aac",
            "ogg",
            "mid"
    };
    /**
     * Cached result of buildFolderList; getFolders rebuilds it when it is null or empty.
     */
    private List<FolderItem> folders;
    /**
     * Prefix before "/Android/" of each app-specific external files directory, for example
     * "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0"; stays null when no
     * directories are reported.
     */
    private List<String> externalRoots;
    private Set<String> allowedExtensions;
    /**
     * Files shorter than this many bytes fail isAudioFile; resetDefaults restores 1024.
     */
    private long minFileSize = 1024;
    private boolean scanned;

    /**
     * loadExternalRoots has to run first, because resetDefaults calls buildFolderList, which reads
     * externalRoots.
     */
    public StorageScanner(Context context) {
        loadExternalRoots(context);
        resetDefaults();
    }

    // A path counts as already found when its listing matches that of a found folder
    private boolean isDuplicateFolder(List<String> foundList, String searchItem) {
        // A null listing, as for a path that is missing, unreadable or not a directory, never
        // matches, because arraysEqual returns false on null; two empty readable directories do
        // match. Listings are compared in the order File.list returns them.
        String[] searchItemContent = new File(searchItem).list();

        for (String content : foundList) {
            String[] itemContent = new File(content).list();
            if (arraysEqual(searchItemContent, itemContent)) {
                return true;
            }
        }

        // Without a listing match, only an exact string already in the list counts.
        return foundList.contains(searchItem);
    }

    public static String getSdCardRoot(Context context) {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);

        // Needs at least two external files directories with the first two non-null; the part of
        // the second one's path before "/Android" is returned.
        if (files.length > 1 && files[0] != null && files[1] != null) {
            String[] parts = (files[1].getAbsolutePath().split("/Android"));
            if (parts.length <= 0) {
                return null;
            } else {
                return parts[0];
            }
        } else {
            return null;
        }
    }

    private boolean arraysEqual(String[] first, String[] second) {
        // Either array being null gives false, so two null listings never count as equal.
        if (first == null || second == null) {
            return false;
        } else if (first.length != second.length) {
            return false;
        } else {
            for (int i = 0; i < first.length; i++) {
                if (!first[i].equals(second[i])) {
                    return false;
                }
            }

            return true;
        }
    }

    private void loadExternalRoots(Context context) {
        // Entries can be null when a storage volume is not available, so they are skipped below.
        File[] files = context.getExternalFilesDirs(null);

        if (files != null && files.length > 0) {
            externalRoots = new ArrayList<>();

            for (File file : files) {
                if (file != null) {
                    String[] parts = file.getAbsolutePath().split("/Android/");

                    if (parts != null && parts.length > 0) {
                        String root = parts[0];

                        // Skips the empty prefix that a path starting with "/Android/" would give.
                        if (root != null && root.length() > 0) {
                            externalRoots.add(root);
                        }
                    }
                }
            }
        }
    }

    public boolean isAudioFile(File file) {
        if (file == null) {
            return false;
        } else if (file.length() < minFileSize) {
            return false;
        } else {
            String path = file.getAbsolutePath();
            // With no dot the index becomes 0 and the whole path is looked up. Example:
            // "/music/a.mp3" has its dot at 8, so the extension is "mp3". The lookup is
            // case-sensitive, so "MP3" is not in the default set.
            int extDelimIndex = path.lastIndexOf(".") + 1;
            if (extDelimIndex < 0 || extDelimIndex >= path.length()) {
                return false;
            } else {
                String ext = path.substring(extDelimIndex);
                return allowedExtensions.contains(ext);
            }
        }
    }

    public Set<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public List<FolderItem> buildFolderList() {
        List<String> foundList = new ArrayList<>();

        // The primary external storage path always comes first, so foundList holds at least one
        // entry for the other roots to be checked against.
        foundList.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        if (CommonUtils.isNotEmpty(externalRoots)) {
            for (String root : externalRoots) {
                if (!isDuplicateFolder(foundList, root)) {
                    foundList.add(root);
                }
            }
        }

        File file;

        for (String path : sdCardPaths) {
            file = new File(path);

            // The && chain short-circuits, so missing or unreadable paths are never listed, and an
            // exact match skips the listing comparison.
            if (file.exists() && file.canRead() && !foundList.contains(path) && !isDuplicateFolder(foundList, path)) {
                foundList.add(path);
            }
        }

        if (CommonUtils.isNotEmpty(foundList)) {
            List<FolderItem> result = new ArrayList<>();

            for (String path : foundList) {
                FolderItem item = new FolderItem();
                item.setPath(path);
                item.setStorageRoot(true);
                result.add(item);
            }

            return result;
        } else {
            return null;
        }
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    public List<FolderItem> getFolders() {
        // Also rebuilds when setFolders stored an empty list.
        if (!CommonUtils.isNotEmpty(folders)) {
            folders = buildFolderList();
        }

        return folders;
    }

    public boolean isScanned() {
        return scanned;
    }

    public void setAllowedExtensions(Set<String> allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    public void setMinFileSize(long minFileSize) {
        this.minFileSize = minFileSize;
    }

    public void setFolders(List<FolderItem> folders) {
        this.folders = folders;
    }

    /**
     * Does not clear allowedExtensions: extensions added earlier stay, and mp3 and flac are added
     * on top. Folders are rebuilt from scratch and scanned becomes true; no other code in this
     * class sets scanned.
     */
    public void resetDefaults() {
        minFileSize = 1024;

        if (allowedExtensions == null) {
            allowedExtensions = new HashSet<>();
        }

        folders = buildFolderList();
        allowedExtensions.add("mp3");
        allowedExtensions.add("flac");

        scanned = true;
    }
}
