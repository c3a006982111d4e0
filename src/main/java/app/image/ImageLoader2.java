/*
 * Singleton that decodes image files on one background thread and posts each bitmap back to the
 * main thread. into(view).load(path).placeholder(res).start() shows the placeholder at once,
 * records the path the view now waits for and queues the decode. clear forgets that path so an
 * older load can no longer land. A recycled view therefore shows only the path it asked for last.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image file into an ImageView off the main thread, showing a placeholder until it is
 * there; clear drops a pending load and the image.
 */
public class ImageLoader2 {
    private static final ImageLoader2 instance = new ImageLoader2();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The path each view waits for; a result for another path is dropped.
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    public static ImageLoader2 getInstance() {
        return instance;
    }

    public Request into(ImageView view) {
        return new Request(view);
    }

    public void clear(ImageView view) {
        if (view == null) {
            return;
        }
        pending.remove(view);
        view.setImageDrawable(null);
    }

    public class Request {
        private final ImageView view;
        private String path;
        /**
         * 0 means no placeholder is set.
         */
        private int placeholder;

        Request(ImageView view) {
            this.view = view;
        }

        public Request load(String path) {
            this.path = path;
            return this;
        }

        public Request placeholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public void start() {
            if (view == null) {
                return;
            }
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            if (path == null) {
                // A null path also cancels any earlier load still pending for this view.
                pending.remove(view);
                return;
            }

            final String wanted = path;
            // Replaces any earlier path for the view, so a slower earlier decode is dropped when
            // it finishes.
            pending.put(view, wanted);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeFile(wanted);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread. A null bitmap from an unreadable file
                            // leaves the placeholder, and a view since cleared or waiting for
                            // another path keeps its newer state.
                            if (bitmap != null && wanted.equals(pending.get(view))) {
                                pending.remove(view);
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }
}
