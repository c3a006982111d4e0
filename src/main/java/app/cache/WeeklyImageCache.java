/*
 * Keeps image files on disk in one subfolder per week of the year under rootDir, and decodes them
 * back as bitmaps shrunk to a requested size. saveStream and loadBitmap both find that folder
 * through ensureWeekDir, which creates it when needed, so a file saved under a name can be loaded
 * by the same name while the week number stays the same. clearExpired removes each entry of the
 * root except the current week's folder, and keeps that folder only if it was modified recently
 * enough. The week number comes from a Calendar captured in the constructor, so one instance keeps
 * using the week in which it was created.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.image.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class WeeklyImageCache {
    private String rootDir;
    /**
     * Fallback limits that loadBitmap uses when the caller passes a width or height of zero or
     * less.
     */
    private int maxWidth;
    private int maxHeight;
    private Calendar calendar;

    public WeeklyImageCache(String rootDir) {
        this.rootDir = rootDir;
        calendar = Calendar.getInstance();
    }

    /**
     * Builds rootDir/<week number> and creates any missing folders on that path; it returns the
     * path string even when mkdirs fails.
     */
    private String ensureWeekDir() {
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        String weekDirPath = rootDir + File.separatorChar + weekOfYear;
        File weekDir = new File(weekDirPath);
        if (!weekDir.exists()) {
            weekDir.mkdirs();
        }
        return weekDirPath;
    }

    /**
     * threshold is compared against lastModified, so it is an epoch-millisecond time. Each other
     * entry of the root, whether a file or a folder, goes to AppLog.deleteRecursively, and so does
     * a current-week folder modified before the threshold.
     */
    public void clearExpired(long threshold) {
        String weekOfYear = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
        File folder = new File(rootDir);
        File[] folders = folder.listFiles();
        // listFiles returns null when rootDir is missing or cannot be listed, and in that case
        // nothing is removed.
        if (folders == null) return;
        for (File f : folders) {
            long created = f.lastModified();
            // keep only the current week's folder when it was modified at or after the threshold
            if (threshold - created <= 0 && weekOfYear.equals(f.getName())) {
                AppLog.log("deleteFolder keep: " + f.getName());
            } else {
                AppLog.deleteRecursively(f);
            }
        }
    }

    public Bitmap loadBitmap(String name, int width, int height) {
        if (width <= 0) {
            width = maxWidth;
        }
        if (height <= 0) {
            height = maxHeight;
        }
        String imageDirPath = ensureWeekDir();
        if (imageDirPath == null) {
            return null;
        }

        String imagePath = imageDirPath + File.separatorChar + name;
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first pass only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;

        if (realWidth == 0 || realHeight == 0) {
            return null;
        }

        // Landscape images are limited by width; square and portrait images are limited by height.
        boolean scaleToWidth = realWidth > realHeight;
        if (width > 0 && height > 0 && (scaleToWidth ? realWidth > width : realHeight > height)) {
            // Starts at 2 and doubles while half the real size divided by the sample is still at
            // least the target. For realWidth 4000 and width 500 it goes 2, then 4 (1000 >= 500),
            // then 8 (500 >= 500) and stops at 8, because 250 < 500, giving a 500-pixel-wide
            // bitmap. For 1500 against 1000 it stays at 2, giving 750.
            int sampleSize = 2;
            int scaleWidth = width;
            int scaleHeight = height;
            if (scaleToWidth) {
                while (realWidth / 2 / sampleSize >= scaleWidth) {
                    sampleSize *= 2;
                }
            } else {
                while (realHeight / 2 / sampleSize >= scaleHeight) {
                    sampleSize *= 2;
                }
            }

            // A fresh Options object sets inJustDecodeBounds back to false, so this pass decodes
            // the pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(imagePath, options);
        }

        // Reached when the image already fits the limit or no positive limit exists; the image is
        // then decoded at full size.
        return BitmapFactory.decodeFile(imagePath);
    }

    public String getWeekDir() {
        return ensureWeekDir();
    }

    public boolean saveStream(InputStream imgStream, String name) {
        if (imgStream == null) {
            return false;
        }

        String weekDir = ensureWeekDir();
        if (weekDir == null) {
            return false;
        }

        // Writing to a name that already exists overwrites that file.
        File local = new File(weekDir + File.separatorChar + name);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(local);
            int bytesRead;
            byte[] buffer = new byte[10 * 1024];
            // Copies in 10 KiB chunks until read returns 0 or -1.
            while ((bytesRead = imgStream.read(buffer)) > 0) {
                fout.write(buffer, 0, bytesRead);
            }
            fout.flush();
            fout.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            // If writing fails, the partial file is closed and removed so a truncated image is
            // not loaded later.
            try {
                if (fout != null) fout.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            local.delete();
        }
        return false;
    }
}
