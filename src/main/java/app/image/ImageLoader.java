/*
 * Loads song artwork and multi-song collages off the UI thread and hands the results to views on
 * the main looper. A request builder feeds displaySong. It answers from the memory LRU cache when
 * it can. Otherwise it shows the placeholder and either attaches the view to a running SongArtTask
 * for the same song id or queues a new task on a five-thread pool. Each task tries memory, the
 * disk cache, embedded art and an online image search, then posts itself to ResultHandler, which
 * applies the bitmap, drops the pending entry and calls the callback. Collage requests follow the
 * same path through CollageTask, and initDiskCache must run before any disk lookup can return.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import app.cache.WeeklyImageCache;
import app.db.DatabaseManager;
import app.db.SongDao;
import app.settings.AppSettings;
import app.settings.ToggleSettings;
import app.util.CommonUtils;
import app.util.ConnectivityUtils;
import app.util.ParamEncoder;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.song.Song;

import widget.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import net.ImageSearchUrlBuilder;
import model.ImageSearchResult;

public class ImageLoader {
    /**
     * Created eagerly when the class loads; every builder's load() goes through this one instance.
     */
    private static ImageLoader instance = new ImageLoader();
    /**
     * Measured in kilobytes (see the constructor) and keyed by artwork URI or cache file name.
     */
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Guards diskCache and waitingForDiskCache, and is also the monitor that disk lookups wait on.
     */
    private final Object lock = new Object();
    /**
     * Stays true until initDiskCache runs; getDiskBitmap blocks for as long as it is true.
     */
    private boolean waitingForDiskCache = true;
    private WeeklyImageCache diskCache;
    /**
     * Bound to the main looper, so results are applied to views on the UI thread.
     */
    private ResultHandler mainHandler = new ResultHandler(Looper.getMainLooper());
    /**
     * Keyed by String.valueOf(song id). An entry lets later requests for the same song join the
     * running task, and ResultHandler removes it once the result has been delivered.
     */
    private HashMap<String, SongArtTask> pendingTasks = new HashMap<>();
    private SparseArray<CollageTask> collageTasks = new SparseArray<>();
    private ExecutorService executor;

    private ImageLoader() {
        // Converts the VM heap limit from bytes to kilobytes, so 268435456 bytes becomes 262144.
        final int maxMemory = (int) ((Runtime.getRuntime().maxMemory()) / 1024);
        // One eighth of the heap, so 262144 KB gives a 32768 KB cache.
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Reports each entry in kilobytes to match the unit of cacheSize; a 512x512
                // ARGB_8888 bitmap counts as 1024.
                return value.getAllocationByteCount() / 1024;
            }
        };
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Adds only when the key is absent, so an existing entry is never replaced, not even by a
     * reload with skipCache set.
     */
    private void putMemoryCache(String uri, Bitmap bitmap) {
        if (memoryCache != null) {
            Bitmap temp = memoryCache.get(uri);
            if (temp == null) {
                memoryCache.put(uri, bitmap);
            }
        }
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Receives the loaded bitmap, or null when none was found. Cache hits and null requests call
     * it synchronously inside displaySong, while task results arrive on the main looper.
     */
    public static interface BitmapCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Serves a memory hit at once; otherwise it shows the placeholder and schedules or joins a
     * SongArtTask. A null view or song ends the request with a null callback result.
     */
    private void displaySong(ImageView artView, Song song, int placeholder, int errorResource, int animation, int wantedWidth, int wantedHeight, boolean skipMemoryCache, BitmapCallback callback, boolean localOnly) {
        if (artView == null || song == null) {
            if (callback != null) {
                callback.onBitmapLoaded(null);
            }
            return;
        }
        Bitmap cachedBitmap;
        // Only songs that already have an artwork URI can hit the memory cache here, and
        // skipMemoryCache forces the task path.
        if (song.hasArtwork() && !skipMemoryCache) {
            cachedBitmap = getMemoryBitmap(song.getArtworkUri());
            if (cachedBitmap != null) {
                artView.setImageBitmap(cachedBitmap);
                if (callback != null) {
                    callback.onBitmapLoaded(cachedBitmap);
                }
                return;
            }
        }
        // Placeholder 0 clears the view so it does not keep showing a previous song's image while
        // loading.
        if (placeholder == 0) {
            artView.setImageBitmap(null);
        } else {
            artView.setImageResource(placeholder);
        }
        // A request for a song already in flight joins its task: the view is added and the
        // callback replaces the earlier one, while the first request's size, animation, error
        // resource and localOnly setting stay in force.
        SongArtTask task = pendingTasks.get(String.valueOf(song.getId()));
        if (task != null) {
            task.addView(artView);
            task.setCallback(callback);
        } else {
            task = new SongArtTask(artView, song);
            task.setPlaceholder(placeholder);
            task.setLocalOnly(localOnly);
            task.setAnimation(animation);
            task.setSize(wantedWidth, wantedHeight);
            task.setSkipCache(skipMemoryCache);
            task.setCallback(callback);
            task.setErrorResource(errorResource);
            executor.execute(task);
            pendingTasks.put(String.valueOf(song.getId()), task);
        }
    }

    /**
     * Detaches the view from the first pending task that holds it, so the result is not applied
     * there. The task itself keeps running, and other views still get the result.
     */
    public void cancelRequest(ImageView currentView) {
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (Map.Entry<String, SongArtTask> entry : pendingTasks.entrySet()) {
                if (entry.getValue().hasView(currentView)) {
                    entry.getValue().removeView(currentView);
                    break;
                }
            }
        }
    }

    /**
     * Delegates to the disk cache and does nothing before initDiskCache has run.
     */
    public void trimDiskCache(long threshold) {
        if (diskCache != null) {
            diskCache.clearExpired(threshold);
        }
    }

    public void removeMemoryCache(String url) {
        if (memoryCache != null) {
            memoryCache.remove(url);
        }
    }

    /**
     * Shows the placeholder right away, then builds the collage on the pool; a null target means
     * nothing is shown or queued.
     */
    public void loadCollage(ImageDisplayable target, ILibraryItem item, int maxCount, int padding, int placeholder, int fallback, int wantedWidth, int wantedHeight) {
        if (target == null) {
            return;
        }
        CollageTask task = new CollageTask(target, item);
        task.count = maxCount;
        task.placeholder = placeholder;
        task.fallback = fallback;
        task.width = wantedWidth;
        task.height = wantedHeight;
        target.setImageDisplayable(placeholder);
        executor.execute(task);
    }

    /**
     * Null until initDiskCache has run.
     */
    public String getCacheDirectory() {
        return diskCache != null ? diskCache.getWeekDir() : null;
    }

    /**
     * Precondition: initDiskCache must be called at some point, or every caller blocks here. An
     * interrupt is logged and the wait resumes.
     */
    public Bitmap getDiskBitmap(String url, int wantedWidth, int wantedHeight) {
        synchronized (lock) {
            // Blocks until initDiskCache() has provided the disk cache.
            while (waitingForDiskCache) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return diskCache != null ? diskCache.loadBitmap(url, wantedWidth, wantedHeight) : null;
        }
    }

    public Bitmap getMemoryBitmap(String url) {
        return memoryCache != null ? memoryCache.get(url) : null;
    }

    /**
     * Only the first call creates the cache and wakes the waiting threads; later calls, even with
     * another directory, change nothing.
     */
    public void initDiskCache(File cacheDir) {
        synchronized (lock) {
            if (diskCache == null) {
                diskCache = new WeeklyImageCache(cacheDir.getAbsolutePath());
                waitingForDiskCache = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Collects the settings for one collage request; load() hands them to the shared instance.
     */
    public static class ItemRequestBuilder {
        private ImageDisplayable target;
        private int count = 1;
        private ILibraryItem item;
        private int fallback;
        private int placeholder;
        private int padding = 0;
        private int width, height;

        public ItemRequestBuilder(ImageDisplayable target) {
            this.target = target;
        }

        public void load() {
            instance.loadCollage(target, item, count, padding, placeholder, fallback, width, height);
        }

        /**
         * Clamps to the range 1 to 4, so 0 becomes 1 and 7 becomes 4; this also bounds the array
         * that CollageTask allocates.
         */
        public ItemRequestBuilder setCount(int count) {
            if (count < 1) {
                count = 1;
            }
            this.count = count > 4 ? 4 : count;
            return this;
        }

        public ItemRequestBuilder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public ItemRequestBuilder setItem(ILibraryItem item) {
            this.item = item;
            return this;
        }

        public ItemRequestBuilder setFallback(int fallback) {
            this.fallback = fallback;
            return this;
        }

        public ItemRequestBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }
    }

    public ItemRequestBuilder newItemRequest(ImageDisplayable target) {
        return new ItemRequestBuilder(target);
    }

    /**
     * One artwork load for one song, shared by every view that asked for that song while the load
     * was pending. Its fields are written on a pool thread in run() and read on the main thread by
     * ResultHandler after postResult.
     */
    class SongArtTask implements Runnable {
        private Song song;
        /**
         * Result handed to the views and the callback; null means no artwork was found.
         */
        private Bitmap bitmap;
        private int placeholder;
        private int animation;
        /**
         * Keyed by view hashCode; weak references let a discarded view be collected while the task
         * runs.
         */
        private SparseArray<WeakReference<ImageView>> views = new SparseArray<>();
        /**
         * Weak, so the callback is called only if the caller still holds it when the result
         * arrives.
         */
        private WeakReference<BitmapCallback> callback;
        /**
         * Shown when no bitmap is found; 0 leaves the placeholder in place.
         */
        private int errorResource;

        public SongArtTask(ImageView artView, Song song) {
            if (artView != null) {
                views.put(artView.hashCode(), new WeakReference<ImageView>(artView));
            }
            this.song = song;
        }

        private int wantedWidth;
        private int wantedHeight;
        private boolean skipCache;

        /**
         * Stores under the song's current artwork URI, skipping a null bitmap or an empty key.
         */
        private void cacheResult(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            String cacheKey = song.getArtworkUri();
            if ("".equals(cacheKey)) {
                return;
            }
            putMemoryCache(cacheKey, bitmap);
        }

        /**
         * Fetches one search result URL, saves the body to the disk cache, reloads it at the
         * wanted size and records the file name as the song's artwork URI. Returns null on a
         * non-200 status, an I/O error or an image that cannot be read back.
         */
        private Bitmap downloadBitmap(String imageUrl) {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The cache file name is derived from the URL, so the same image URL always maps
                // to the same file.
                String name = AppLog.toCacheName(imageUrl);
                in = connection.getInputStream();
                if (diskCache != null) {
                    diskCache.saveStream(in, name);
                    // Reading back through the disk cache decodes at wantedWidth by wantedHeight
                    // rather than at full size, and it writes the task's bitmap field directly.
                    bitmap = getDiskBitmap(name, wantedWidth, wantedHeight);
                }
                if (bitmap == null) {
                    return null;
                }
                // Persisted through the song DAO when one is available; cacheResult below keys the
                // memory entry by this new name.
                song.setArtworkUri(name);
                SongDao dao = DatabaseManager.getInstance().getSongDao();
                if (dao != null) {
                    dao.saveSong(song);
                }
                cacheResult(bitmap);
                return bitmap;
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The lookup order is memory, then disk, then embedded art, then an online image search.
         * The settings toggles decide how far down this chain a load may go, and every exit posts
         * a result.
         */
        @Override
        public void run() {
            // Reset first so a value left from an earlier run cannot be posted as this run's
            // result.
            bitmap = null;
            if (song.hasArtwork()) {
                // With skipCache the memory lookup is skipped entirely; on a memory miss the disk
                // cache is tried, and a disk hit is copied into memory.
                if (skipCache || (bitmap = getMemoryBitmap(song.getArtworkUri())) == null) {
                    bitmap = getDiskBitmap(song.getArtworkUri(), wantedWidth, wantedHeight);
                    if (bitmap != null) {
                        putMemoryCache(song.getArtworkUri(), bitmap);
                        postResult();
                        return;
                    }
                } else {
                    postResult();
                    return;
                }
            }
            // Reached when the song has no artwork URI or neither cache held it. localOnly limits
            // the result to embedded art, which may be null.
            if (localOnly) {
                bitmap = getSongArt();
                postResult();
                return;
            }
            // Without settings, or with online artwork turned off, embedded art is the only
            // remaining source.
            ToggleSettings settings = AppSettings.getInstance().getArtworkSettings();
            if (settings == null || !settings.getOnlineArtworkEnabled()) {
                bitmap = getSongArt();
                postResult();
                return;
            }
            // A search needs a Context, taken from the first still-registered view; if every view
            // has been cancelled or collected, a null result is posted.
            if (views.size() < 1) {
                postResult();
                return;
            }
            View firstView = views.get(views.keyAt(0)).get();
            if (firstView == null) {
                postResult();
                return;
            }
            Context viewContext = firstView.getContext();
            if (viewContext == null) {
                postResult();
                return;
            }
            // With the connected-only toggle set, an offline device falls back to embedded art
            // instead of searching.
            if (settings.getConnectedOnly() && !ConnectivityUtils.isConnected(viewContext)) {
                bitmap = getSongArt();
                postResult();
                return;
            }
            // Unless search-first is set, embedded art is tried before the network and is used
            // when present.
            if (!settings.getSearchFirst()) {
                bitmap = getSongArt();
                if (bitmap != null) {
                    postResult();
                    return;
                }
            }
            List<ImageSearchResult> searchResults = searchImageUrls(viewContext, song, settings);
            // No results ends with a null bitmap; embedded art is not retried on this path.
            if (!CommonUtils.isNotEmpty(searchResults)) {
                postResult();
                return;
            }
            // Results are tried in page order, and the first one that downloads and decodes is
            // used.
            for (ImageSearchResult result : searchResults) {
                bitmap = downloadBitmap(result.getUrl());
                if (bitmap != null) {
                    postResult();
                    return;
                }
            }
            // Every download failed, so embedded art is the last resort.
            if (bitmap == null) {
                bitmap = getSongArt();
            }
            postResult();
        }

        /**
         * Sends the task itself as the message object; ResultHandler tells the two task types
         * apart by their class.
         */
        private void postResult() {
            Message message = mainHandler.obtainMessage(ResultHandler.SONG_ART, SongArtTask.this);
            message.sendToTarget();
        }

        /**
         * Builds an image-search query from the album or title plus the artist, fetches the
         * results page and returns the src of every img in the largest same-class group. Returns
         * null on a null song, a fetch failure or a page with no img, and an empty list when no
         * img has both a class and a src.
         */
        private List<ImageSearchResult> searchImageUrls(Context context, Song song, ToggleSettings settings) {
            if (song == null) {
                return null;
            }
            Map<String, String> queries = new HashMap<>();
            if (song.hasRealAlbum()) {
                // For album Blue and artist Ann the query reads album Blue artist Ann, with each
                // value passed through ParamEncoder. Without a real album, the title is used with
                // the track prefix.
                queries.put("q", String.format("%1$s%2$s", "album " + ParamEncoder.encode(song.getAlbum().trim()),
                        song.hasRealArtist() ? " artist " + ParamEncoder.encode(song.getArtist().trim()) : ""));
            } else {
                queries.put("q", String.format("%1$s%2$s", "track " + ParamEncoder.encode(song.getTitle().trim()),
                        song.hasRealArtist() ? " artist " + ParamEncoder.encode(song.getArtist().trim()) : ""));
            }
            queries.put("tbm", "isch");
            // The large-images toggle chooses between the two size filters.
            if (settings.getLargeImages()) {
                queries.put("tbs", "isz:l");
            } else {
                queries.put("tbs", "isz:m");
            }

            ImageSearchUrlBuilder builder = new ImageSearchUrlBuilder();
            String url = builder.build(context, R.string.image_search_host, R.string.image_search_path, queries);
            try {
                // Nine-second timeout; I/O and runtime failures are caught below and yield null.
                final Element root = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.0")
                        .timeout(9000).get();
                if (root == null) {
                    return null;
                }
                AbstractCollection<?> images = root.select("img");
                if (images == null || images.size() < 1) {
                    return null;
                }
                // Group image sources by CSS class; the largest group holds the results.
                Map<String, List<String>> groupedSrc = new HashMap<>();
                List<String> temp;
                // An img without a class or a src is skipped and never counts toward a group.
                for (Object node : images) {
                    Element image = (Element) node;
                    String clazz = image.attr("class");
                    if (clazz == null || clazz.isEmpty()) {
                        continue;
                    }
                    String src = image.attr("src");
                    if (src == null || src.isEmpty()) {
                        continue;
                    }
                    temp = groupedSrc.get(clazz);
                    if (temp == null) {
                        temp = new ArrayList<>();
                    }
                    temp.add(src);
                    groupedSrc.put(clazz, temp);
                }
                int max = 0;
                String key;
                List<String> src = null;
                // Picks the strictly largest group, so classes with 20, 3 and 1 images give the
                // 20-image list. When sizes are equal, the first group in HashMap iteration order
                // is kept.
                for (Iterator<String> keys = groupedSrc.keySet().iterator(); keys.hasNext(); ) {
                    key = keys.next();
                    temp = groupedSrc.get(key);
                    if (temp != null && temp.size() > max) {
                        src = temp;
                        max = temp.size();
                    }
                }
                List<ImageSearchResult> results = new ArrayList<>();
                if (src != null) {
                    for (String s : src) {
                        ImageSearchResult result = new ImageSearchResult();
                        result.setUrl(s);
                        results.add(result);
                    }
                }
                return results;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Embedded artwork read from the song itself, with no network or cache involved.
         */
        private Bitmap getSongArt() {
            if (song == null) {
                return null;
            }
            return song.loadEmbeddedArtwork();
        }

        /**
         * A view already present under the same hashCode is replaced, not duplicated.
         */
        public void addView(ImageView artView) {
            if (artView != null) {
                views.put(artView.hashCode(), new WeakReference<ImageView>(artView));
            }
        }

        /**
         * Matches by hashCode only, so cancelRequest finds the task even if the stored weak
         * reference has already been cleared.
         */
        public boolean hasView(ImageView artView) {
            if (artView == null) {
                return false;
            }
            return views.get(artView.hashCode()) != null;
        }

        public int getAnimation() {
            return animation;
        }

        public void setSkipCache(boolean skipCache) {
            this.skipCache = skipCache;
        }

        public void removeView(ImageView artView) {
            if (artView != null) {
                views.remove(artView.hashCode());
            }
        }

        public void setAnimation(int animation) {
            this.animation = animation;
        }

        /**
         * Each call replaces the earlier callback, so only the most recent requester is notified.
         */
        public void setCallback(BitmapCallback callback) {
            this.callback = new WeakReference<>(callback);
        }

        public void setErrorResource(int errorResource) {
            this.errorResource = errorResource;
        }

        public void setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
        }

        public void setLocalOnly(boolean localOnly) {
            this.localOnly = localOnly;
        }

        private boolean localOnly;


        public void setSize(int width, int height) {
            this.wantedWidth = width;
            this.wantedHeight = height;
        }

    }

    /**
     * Builds one image from the artwork of up to count songs of a library item. If none is found,
     * the target receives the fallback field instead.
     */
    class CollageTask implements Runnable {
        private WeakReference<ImageDisplayable> target;
        private ILibraryItem item;
        /**
         * Final image read by ResultHandler; it stays null when no song had artwork, which selects
         * the fallback.
         */
        private Bitmap collage;
        private int count = 1;
        private int width, height;
        private int fallback;
        private int placeholder;
        /**
         * Starts at 1, so a target that is a View fades in when the result is applied.
         */
        private int animation = 1;

        public CollageTask(ImageDisplayable target, ILibraryItem item) {
            this.target = new WeakReference<>(target);
            this.item = item;
        }

        @Override
        public void run() {
            // item must be non-null here; an empty song list posts with no collage.
            List<? extends Song> songs = item.toList();
            if (!CommonUtils.isNotEmpty(songs)) {
                postResult();
                return;
            }
            int added = 0;
            Bitmap bitmap;
            int found = 0;
            // Sized to the requested count; when fewer songs have art, the trailing slots stay
            // null.
            Bitmap[] collage = new Bitmap[count];
            for (int index = 0; index < songs.size(); index++) {
                // Embedded art comes first, with the song's own getArtwork as the second source.
                bitmap = songs.get(index).loadEmbeddedArtwork();
                if (bitmap == null) {
                    bitmap = songs.get(index).getArtwork();
                }
                if (bitmap == null) {
                    continue;
                }
                collage[added] = bitmap;
                added++;
                found++;
                // Stops at count artworks. That keeps added below the array length, so the write
                // above cannot overflow.
                if (found >= count) {
                    break;
                }
            }
            // The artworks found so far make the collage, even when the last songs have none.
            if (added > 0) {
                // A single slot uses the artwork as it is, unscaled and not fitted to width by
                // height.
                if (count == 1) {
                    this.collage = collage[0];
                } else {
                    this.collage = composeCollage(collage);
                }
            }
            postResult();
        }

        private void postResult() {
            Message msg = mainHandler.obtainMessage(ResultHandler.COLLAGE, CollageTask.this);
            msg.sendToTarget();
        }

        /**
         * Fans the artworks across a width by height canvas. Each one is scaled to two thirds of
         * the width and four fifths of the height, placed deg apart along the bottom edge and
         * rotated about the canvas origin.
         */
        private Bitmap composeCollage(Bitmap[] bitmaps) {
            if (bitmaps == null || bitmaps.length < 1) {
                return null;
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Matrix matrix = new Matrix();

            int left = 0;
            int count = bitmaps.length;
            // Spacing uses the array length, so null slots still reserve room; width 300 with
            // count 3 gives deg 100.
            int deg = width / count;
            Bitmap temp;
            Paint paint = new Paint();
            // Partly transparent, so overlapping artworks show through one another.
            paint.setAlpha(200);
            paint.setAntiAlias(true);
            // The middle index, which gets zero rotation.
            int start = count / 2;
            for (Bitmap bitmap : bitmaps) {
                if (bitmap == null) {
                    continue;
                }
                temp = Bitmap.createScaledBitmap(bitmap, width * 2 / 3, height * 4 / 5, true);
                matrix.reset();
                matrix.postTranslate(left * deg, height - temp.getHeight());
                // Rotation in degrees is (left - start) * deg / 2, so with deg 100 and start 1 the
                // three images turn by -50, 0 and 50.
                matrix.postRotate((left - start) * deg / 2);
                canvas.drawBitmap(temp, matrix, paint);
                left++;
            }
            return result;
        }
    }

    /**
     * Runs on the main looper and finishes both task types, so views are updated here and never on
     * a pool thread.
     */
    static class ResultHandler extends Handler {
        public static final int SONG_ART = 1;
        public static final int COLLAGE = 2;

        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Runnable task = (Runnable) msg.obj;
            if (task instanceof SongArtTask) {
                SongArtTask songArtTask = (SongArtTask) task;
                applyBitmapToViews(songArtTask);
                if (songArtTask.song != null) {
                    // Removing the entry means a later request for this song starts a new task
                    // rather than joining this finished one.
                    ImageLoader.getInstance().pendingTasks.remove(String.valueOf(songArtTask.song.getId()));
                }
                // The weak callback may have been collected, in which case nobody is notified.
                BitmapCallback callback = songArtTask.callback == null ? null : songArtTask.callback.get();
                if (callback != null) {
                    callback.onBitmapLoaded(songArtTask.bitmap);
                }
            } else if (task instanceof CollageTask) {
                applyCollage((CollageTask) task);
            }
        }

        /**
         * A collected target drops the result silently.
         */
        private void applyCollage(CollageTask task) {
            ImageDisplayable d = task.target.get();
            if (d == null) {
                return;
            }
            if (task.collage != null) {
                d.setImageDisplayable(task.collage);
            } else {
                d.setImageDisplayable(task.fallback);
            }
            if (d instanceof View && task.animation == 1) {
                View temp = (View) d;
                temp.startAnimation(AnimationUtils.loadAnimation(temp.getContext(), android.R.anim.fade_in));
            }
        }

        /**
         * Views that were collected or cancelled are skipped; a view with neither a bitmap nor an
         * error resource keeps its placeholder.
         */
        private void applyBitmapToViews(SongArtTask task) {
            if (task.views == null) {
                return;
            }
            SparseArray<WeakReference<ImageView>> views = task.views;
            for (int index = 0; index < views.size(); index++) {
                WeakReference<ImageView> ref = views.get(views.keyAt(index));
                if (ref != null) {
                    ImageView view = ref.get();
                    if (view != null) {
                        if (task.bitmap != null) {
                            view.setImageBitmap(task.bitmap);
                        } else if (task.errorResource != 0) {
                            view.setImageResource(task.errorResource);
                        }
                        // A ZoomImageView is hidden, shown again and set back to zoom 1.0 after
                        // the new image is set.
                        if (view instanceof ZoomImageView) {
                            view.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                            ((ZoomImageView) view).setZoom(1.0f);
                        }
                        // Animation value 1 means fade in; the builder defaults to 0, which
                        // applies the image without animation.
                        if (task.getAnimation() == 1) {
                            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
                        }
                    }
                }
            }
        }
    }

    public ImageRequestBuilder newRequest(ImageView imageView) {
        return new ImageRequestBuilder(imageView);
    }

    /**
     * Collects the options for one song-art request and passes them unchanged to displaySong.
     */
    public static class ImageRequestBuilder {
        private int placeholder;
        private int animation = 0;
        private ImageView view;
        private int errorResource;
        private int width;
        private int height;
        private Song song;
        private BitmapCallback callback;
        private boolean skipCache;
        private boolean localOnly;

        public ImageRequestBuilder(ImageView view) {
            this.view = view;
        }

        public ImageRequestBuilder setSkipCache(boolean skipCache) {
            this.skipCache = skipCache;
            return this;
        }

        /**
         * Calls into the shared instance; a null song or view ends with a null callback result.
         */
        public void load() {
            instance.displaySong(view, song, placeholder, errorResource, animation, width, height, skipCache, callback, localOnly);
        }

        public ImageRequestBuilder setAnimation(int animation) {
            this.animation = animation;
            return this;
        }

        public ImageRequestBuilder setErrorResource(int errorResource) {
            this.errorResource = errorResource;
            return this;
        }

        public ImageRequestBuilder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        /**
         * Restricts the task to the caches and embedded art, so it never reaches the network.
         */
        public ImageRequestBuilder setLocalOnly() {
            this.localOnly = true;
            return this;
        }

        public ImageRequestBuilder setSong(Song song) {
            this.song = song;
            return this;
        }
    }
}
