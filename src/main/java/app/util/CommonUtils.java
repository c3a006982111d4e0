/*
 * Small static helpers for formatting sizes and durations through string resources, reading lists
 * without exceptions, parsing numbers with 0 as the fallback, and adding the immutable
 * PendingIntent flag.
 */
package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.jallevia.app.x.R;

import java.util.List;
import java.util.Locale;

public class CommonUtils {

    public static String formatFileSize(Context context, long size) {
        // Below 1024 the number is printed as is with a literal "KB" suffix, so 500 gives "500KB".
        // From 1024 up it is divided by 1024, so 1536 passes 1.5 to the a0 pattern.
        if (size < 1024) {
            return size + "KB";
        }
        float displaySize = (float)size * 1.0f / 1024f;
        return String.format(Locale.getDefault(), context.getString(R.string.a0), displaySize);
    }

    public static String formatDuration(Context context, long millis) {
        // Fractions of a second are cut off. 3725000 ms is 3725 s, which gives hour 1, min 2, sec
        // 5 and uses pattern C; 125000 ms gives min 2, sec 5 and uses pattern D.
        int duration = (int)(millis / 1000);
        int hour = duration / 3600;
        int rest = duration % 3600;
        int min = rest / 60;
        int sec = rest % 60;
        if (duration >= 3600) {
            return String.format(Locale.getDefault(), context.getString(R.string.C), hour, min, sec);
        } else {
            return String.format(Locale.getDefault(), context.getString(R.string.D), min, sec);
        }
    }

    public static <T> T getItem(List<? extends T> list, int index) {
        if (isValidIndex(list, index)) {
            return list.get(index);
        }
        return null;
    }

    public static boolean isValidIndex(List<?> list, int index) {
        return isNotEmpty(list) && index >= 0 && index < list.size();
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && list.size() > 0;
    }

    /**
     * A null, empty or malformed string returns 0, which cannot be told apart from a real "0".
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            // ignore
        }
        return 0;
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            // ignore
        }
        return 0L;
    }

    public static int addImmutableFlag(int flag) {
        // FLAG_IMMUTABLE is only added from API 23 (M); the flags passed in are kept either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flag;
    }
}
