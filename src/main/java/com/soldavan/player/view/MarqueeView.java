/*
 * Scrolls a horizontal ticker of pre-rendered text images separated by a bullet bitmap, in either
 * direction, on a background thread at about 30 frames per second. initialize reads the module
 * options, removes Text sources derived from earlier feed or Twitter results, and starts
 * downloads: feeds and Twitter timelines become new Text sources, and each Text source's rendered
 * PNG is fetched through createSourceFile. onDownloadFileCompleted records each image's width and,
 * once every source file is downloaded, resets the scroll position and starts the draw thread.
 * That thread calls scrollLeft or scrollRight, which decode and recycle bitmaps as they enter or
 * leave the window, while onDraw paints the shared queue under its lock.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.twitter.DownloadTwitterTask;
import com.soldavan.player.twitter.Status;
import com.soldavan.player.twitter.StatusData;

import java.io.FilenameFilter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MarqueeView
    extends
        View
    implements
        RevelControl,
        DownloadFeedTask2.OnCompleted,
        com.soldavan.player.DownloadFileTask2.OnCompleted,
        com.soldavan.player.twitter.DownloadTwitterTask.OnCompleted,
        FilenameFilter,
        Runnable

{

    private static final String TAG = "MarqueeView";

    private final Module module;

    /**
     * Read by the draw thread's loop and written from other threads, so it is volatile; only start
     * and onDownloadFileCompleted set it true.
     */
    private volatile boolean running = false;
    private Thread drawThread;
    private boolean autoStart = true;

    /**
     * Pixels moved per frame; initialize replaces the default from the ScrollSpeed option.
     */
    private int scrollSpeed = 5;
    private String font = "Arial";
    private String shadow = "";
    private String foreColor = "FFFFFF";

    /**
     * 1 scrolls content leftward via scrollLeft; any other value uses scrollRight.
     */
    private int ltr = 1;

    // Current position of scrolled content
    private volatile long offset = 0;
    // Position offset for the first bitmap we're using
    // As we scroll it will change.
    private long bmpOffset = 0;

    // Total width in pixels of all items
    private int totalWidth = 0;

    /**
     * Pixel width of each downloaded text image, read from its header without decoding pixels;
     * entries are only ever added, except in update.
     */
    private final Map<File,Integer> widths;

    /**
     * Decoded bitmaps currently held in bmpQueue, keyed by their file, so a scroll step knows
     * whether an item is already loaded.
     */
    private final Map<File,Bitmap> fileBmps;
    /**
     * Bitmaps drawn left to right by onDraw, each text image paired with a bullet; guarded by its
     * own monitor because the draw thread edits it while the UI thread paints it.
     */
    private final ArrayDeque<Bitmap> bmpQueue;

    /**
     * In-flight downloads, removed as each completes; dispose cancels whatever remains in these
     * three maps.
     */
    private final ConcurrentMap<File,DownloadFileTask2> fileTasks;
    private final ConcurrentMap<String,DownloadFeedTask2> feedTasks;
    private final ConcurrentMap<String,DownloadTwitterTask> twitterTasks;

    private final Paint mPaint;

    /**
     * Set only once all source files are downloaded; start refuses to run the draw thread until
     * then.
     */
    private boolean isInitialized;

    /**
     * Target frame rate; run divides one second by it to get the frame period.
     */
    private static final int FPS = 30;

    /**
     * Default decode options shared by every full decode in the scroll methods.
     */
    private final BitmapFactory.Options bounds;

    /**
     * Separator drawn after each item, scaled to a square of the module height so it matches the
     * rendered text images.
     */
    private final Bitmap bullet;
    private final int bulletWidth;

    /**
     * Time of the last initialize; clear compares it with now to refresh content every 30 minutes.
     */
    private DateTime lastUpdate;

    /**
     * Visible width used by the scroll methods to decide which items fall inside the window.
     */
    private int measuredWidth;

    public MarqueeView(Context context, Module module) {
        super(context);
        this.module = module;

        widths = new HashMap<File,Integer>();
        fileBmps = new HashMap<File,Bitmap>();
        bmpQueue = new ArrayDeque<Bitmap>();
        fileTasks = new ConcurrentHashMap<File,DownloadFileTask2>();
        feedTasks = new ConcurrentHashMap<String,DownloadFeedTask2>();
        twitterTasks = new ConcurrentHashMap<String,DownloadTwitterTask>();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        isInitialized = false;

        bounds = new BitmapFactory.Options();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // decodeResource returns a full bitmap that is then resized to module.height by
        // module.height, e.g. 40 by 40 for a 40 pixel high module.
        bullet = Utils.resizeBitmap(
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.bullet),
                        module.height,
                        module.height);
        bulletWidth = bullet.getWidth();
    }

    @Override
    protected void onSizeChanged(int newX, int newY, int oldX, int oldY) {
        // Record the measured width for this module.
        super.onSizeChanged(newX, newY, oldX, oldY);
        this.measuredWidth = newX;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Captured here as well as in onSizeChanged so the width is known even before a size
        // change is reported.
        super.onMeasure(wSpec, hSpec);
        this.measuredWidth = getMeasuredWidth();
    }

    /**
     * Draws queued bitmaps side by side starting at -offset, so offset is how far the first queued
     * bitmap has moved past the left edge; recycled bitmaps are skipped and take no space.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long newx;
        synchronized (bmpQueue) {
            newx = -offset;
            for (Bitmap bmp : bmpQueue) {
                if (!bmp.isRecycled()) {
                    canvas.drawBitmap(bmp, newx, 0, mPaint);
                    newx += bmp.getWidth();
                }
            }
        }
    }

    /**
     * Moves content rightward: bmpOffset falls each frame and items are laid out from totalWidth
     * downward, the first source occupying the rightmost slot, so new items enter at the left
     * edge.
     */
    protected void scrollRight() {
        offset -= scrollSpeed;
        bmpOffset -= scrollSpeed;
        // newx is the right edge of the current item in content coordinates; each item spans newx
        // minus width up to newx.
        long newx = totalWidth;
        long endPos = bmpOffset + measuredWidth;
        for (Source source : module.playlist.sources) {
            if (source.file == null || !source.file.isDownloaded
                    || !widths.containsKey(source.file))
                continue;
            int width = widths.get(source.file) + bulletWidth;
            // The item is visible when its right edge is at or past the window's left edge and its
            // left edge is before the window's right edge.
            if (newx >= bmpOffset && newx - width < endPos) {
                // We should show this thing
                if (!fileBmps.containsKey(source.file)) {
                    // Load bitmap into memory
                    Bitmap bmp = BitmapFactory.decodeFile(
                            source.file.getMediaFile().getPath(), bounds);
                    if (bmp == null) {
                        newx -= width;
                        continue;
                    }
                    // A new item is prepended, so offset grows by its width plus the bullet to
                    // keep the bitmaps already on screen at the same x.
                    synchronized (bmpQueue) {
                        fileBmps.put(source.file, bmp);
                        bmpQueue.addFirst(bmp);
                        bmpQueue.addFirst(bullet);
                        offset += bmp.getWidth() + bulletWidth;
                    }
                }
            } else {
                // We should not show this thing.
                // Recycle the bitmap
                if (fileBmps.containsKey(source.file)) {
                    synchronized (bmpQueue) {
                        // Leaving items drop off the tail, which holds the rightmost item; the
                        // queue holds bullet then item pairs here, so the two removals take one
                        // pair.
                        bmpQueue.removeLast(); // item
                        bmpQueue.removeLast(); // bullet
                        Bitmap bmp = fileBmps.remove(source.file);
                        if (bmp != null && !bmp.isRecycled())
                            bmp.recycle();
                    }
                }
            }
            newx -= width;
        }

        // Once the window has moved a full screen width left of zero, every item has passed; the
        // position jumps back to totalWidth and all bitmaps are freed.
        if (bmpOffset < -measuredWidth) {
            // We're off screen. Reset to the start.
            offset = 0;
            bmpOffset = totalWidth;
            clear(true);
        }
    }

    /**
     * Moves content leftward: bmpOffset is the content coordinate of the window's left edge and
     * grows by scrollSpeed each frame, while startPos walks each item's left edge from zero.
     */
    protected void scrollLeft() {
        offset += scrollSpeed;
        bmpOffset += scrollSpeed;
        long newx = bmpOffset;
        long endPos = newx + measuredWidth;
        long startPos = 0;
        for (Source source : module.playlist.sources) {
            if (source.file == null || !source.file.isDownloaded
                    || !widths.containsKey(source.file))
                continue;
            int width = widths.get(source.file) + bulletWidth;
            // An item spanning startPos to startPos plus width is visible when its end reaches the
            // window start and it begins before endPos; for example with width 300 and window 500
            // to 1300, an item at 200 is shown and one at 1300 is not.
            if (startPos + width >= bmpOffset && startPos < endPos) {
                // We should show this thing
                if (!fileBmps.containsKey(source.file)) {
                    // Load bitmap into memory
                    Bitmap bmp = BitmapFactory.decodeFile(
                            source.file.getMediaFile().getPath(), bounds);
                    if (bmp == null) {
                        startPos += width;
                        continue;
                    }
                    synchronized (bmpQueue) {
                        fileBmps.put(source.file, bmp);
                        // New items are appended after the current tail, so offset needs no
                        // change.
                        bmpQueue.addLast(bmp);
                        bmpQueue.addLast(bullet);
                    }
                }
            } else {
                // We should not show this thing.
                // Recycle the bitmap
                if (fileBmps.containsKey(source.file)) {
                    synchronized (bmpQueue) {
                        // Items leaving on the left come off the head; offset drops by their width
                        // so the remaining bitmaps keep their screen position.
                        Bitmap bmp = bmpQueue.removeFirst(); // item
                        bmpQueue.removeFirst(); // bullet
                        offset -= bmp.getWidth() + bulletWidth;
                        bmp = fileBmps.remove(source.file);
                        if (bmp != null && !bmp.isRecycled())
                            bmp.recycle();
                    }
                }
            }
            startPos += width;
        }

        // startPos now equals the width of all measured items; when the window start passes it the
        // content has fully left the screen, so scrolling restarts at minus the view width, i.e.
        // content enters from the right edge.
        if (bmpOffset >= startPos) {
            // We're off screen. Reset to the start.
            offset = -measuredWidth;
            bmpOffset = -measuredWidth;
            clear(true);
        }
    }

    @Override
    public boolean accept(java.io.File dir, String filename) {
        // Accepts names made of digits, then the module id and the word marquee between
        // exclamation marks, then anything; initialize uses this to delete this module's old
        // rendered images.
        Pattern p = Pattern.compile("^(\\d+)!" + module.id + "!marquee!(.*)");
        return p.matcher(filename).matches();
    }

    /**
     * Called once per rendered text image; failures are logged and leave isInitialized unchanged,
     * so scrolling waits.
     */
    @Override
    public void onDownloadFileCompleted(File file) {
        fileTasks.remove(file);
        if (!file.isDownloaded) {
            Log.w(TAG, "File failed to download: " + file.fileName);
            return;
        }

        // inJustDecodeBounds fills outWidth from the image header without allocating the bitmap,
        // so measuring stays cheap.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getMediaFile().getPath(), opts);

        // We need opts.outWidth
        widths.put(file, opts.outWidth);
        // Each item adds its width plus one bullet, matching the per item width the scroll methods
        // use.
        totalWidth += opts.outWidth + bulletWidth;

        // Check if we're complete
        for (Source source : module.playlist.sources) {
            if (source.file != null && !source.file.isDownloaded) {
                return;
            }
        }

        isInitialized = true;
        clear(false);

        // Left scrolling starts with content just off the right edge; right scrolling starts with
        // the window at totalWidth, so the first item is laid out just left of the visible area.
        if (ltr == 1) {
            offset = -measuredWidth;
            bmpOffset = -measuredWidth;
        } else {
            offset = 0;
            bmpOffset = totalWidth;
        }

        // The draw thread is started directly here rather than through start.
        if (!running) {
            running = true;
            drawThread = new Thread(this, TAG);
            drawThread.start();
        }
    }

    /**
     * Turns a downloaded feed into Text sources, each rendered to an image, placed just before the
     * Url source that requested it.
     */
    @Override
    public void onDownloadFeedCompleted(Feed result) {
        if (result == null)
            return;

        feedTasks.remove(result.getId());

        Source parent = null;

        // The loop keeps going after a match, so the last Url source with this id is the parent.
        for (Source source : module.playlist.sources) {
            if ("Url".equals(source.type) && result.getId().equals(source.id)) {
                parent = source;
            }
        }

        if (parent == null)
            return;

        // Scrolling stops and stays stopped until the new text files finish downloading and set
        // isInitialized again, or resumes at once if the refresh yields no items.
        final boolean wasInitialized = isInitialized;
        final boolean wasRunning = running;
        stop();

        isInitialized = false;
        List<Source> sources = new ArrayList<Source>();

        int n = 0;
        for (Entry entry : result) {
            // The check happens after the increment, so entries with n from 0 to 10 are kept: at
            // most 11 entries per feed.
            if (n++ > 10)
                break;

            String content = null;

            // Entry content is stripped of markup by parsing it as HTML and keeping only its text.
            try {
                Document doc = Jsoup.parse(entry.getContent());
                content = doc.text();
            } catch (Exception ex) {
                // Fall back to summary if for some reason this fails
                content = entry.getSummary();
            }

            if (content != null) {
                Source source = new Source();
                source.parentId = parent.id;
                source.conditions = parent.conditions;
                source.name = content;
                source.type = "Text";
                source.interval = parent.interval;
                source.value = content;
                sources.add(source);

                createSourceFile(source);
            }
        }

        synchronized (this) {
            // Walking backward means inserting at index i shifts only entries already visited, so
            // each matching Url source gets the new sources inserted directly before it.
            for (int i = module.playlist.sources.size() - 1; i >= 0; --i) {
                Source source = module.playlist.sources.get(i);
                if ("Url".equals(source.type) && result.getId().equals(source.id)) {
                    module.playlist.sources.addAll(i, sources);
                }
            }
        }

        if (sources.isEmpty()) {
            isInitialized = wasInitialized;
            if (wasRunning)
                start();
        }
    }

    /**
     * Same flow as onDownloadFeedCompleted, for a Twitter timeline whose id matches a Twitter
     * source.
     */
    @Override
    public void onDownloadTwitterCompleted(StatusData result) {
        if (result == null)
            return;

        twitterTasks.remove(result.getId());
        Source parent = null;

        for (Source source : module.playlist.sources) {
            if ("Twitter".equals(source.type) && result.getId().equals(source.id)) {
                parent = source;
            }
        }

        if (parent == null)
            return;

        final boolean wasInitialized = isInitialized;
        final boolean wasRunning = running;
        stop();

        isInitialized = false;
        List<Source> sources = new ArrayList<Source>();

        int n = 0;
        // Limited to 11 statuses by the same post-increment check as the feed handler.
        for (Status status : result.getStatuses()) {
            if (n++ > 10)
                break;

            String content = null;

            // A status whose text cannot be parsed is skipped, so fewer than 11 sources may
            // result.
            try {
                Document doc = Jsoup.parse(status.getText());
                content = doc.text();
            } catch (Exception ex) {
                // There's no fallback...
                continue;
            }

            Source source = new Source();
            source.parentId = parent.id;
            source.conditions = parent.conditions;
            source.name = content;
            source.type = "Text";
            source.interval = parent.interval;
            // The rendered text is prefixed with the author, e.g. "@name: hello", while the source
            // name keeps only the plain text.
            source.value = "@" + status.getScreenName() + ": " + content;
            sources.add(source);

            createSourceFile(source);
        }

        synchronized (this) {
            for (int i = module.playlist.sources.size() - 1; i >= 0; --i) {
                Source source = module.playlist.sources.get(i);
                if ("Twitter".equals(source.type) && result.getId().equals(source.id)) {
                    module.playlist.sources.addAll(i, sources);
                }
            }
        }

        if (sources.isEmpty()) {
            isInitialized = wasInitialized;
            if (wasRunning)
                start();
        }
    }

    /**
     * Requests the service to render source.value as a PNG of module height with width 0, attaches
     * the resulting File to the source, and starts the download with this view as the completion
     * callback.
     */
    protected void createSourceFile(Source source) {
        final String url = MainActivity.RevelServiceUrl + "/Render/Text?text="
                + Uri.encode(source.value)
                + "&h=" + module.height + "&w=0"
                + "&font=" + Uri.encode(font) + "&fg=" + foreColor
                + "&bg=&shdw=" + Uri.encode(shadow);

        // The checksum covers every rendering input, so the same text, color, height, font and
        // shadow always give the same file name.
        CRC32 crc = new CRC32();
        crc.update(source.value.getBytes());
        crc.update(foreColor.getBytes());
        // CRC32.update(int) uses only the low 8 bits, so heights differing by a multiple of 256
        // contribute identically.
        crc.update(module.height);
        crc.update(font.getBytes());
        crc.update(shadow.getBytes());

        final long csum = crc.getValue();
        final File file = new File();

        file.name = Long.toString(csum);
        file.id = 0;
        file.fileName = module.id + "!marquee!" + csum + ".png";
        file.isDownloaded = false;
        source.file = file;

        DownloadFileTask2 download = new DownloadFileTask2.Builder(getContext()).file(file)
                .onCompleted(this).url(url).build();
        fileTasks.put(file, download);
        fileTasks.get(file).execute();
    }

    /**
     * The argument is not used; settings and sources come from the module passed to the
     * constructor.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Previously rendered images for this module are deleted first so stale text from an
        // earlier run is not reused.
        final java.io.File mediaDir = new java.io.File(MainActivity.RevelRoot,
                java.io.File.separator + "Media" + java.io.File.separator);
        if (mediaDir.exists()) {
            final java.io.File[] files = mediaDir.listFiles(this);
            for (java.io.File f : files) {
                f.delete();
            }
        }

        for (Option option : this.module.options) {
            if ("ForeColor".equals(option.name)) {
                this.foreColor = option.value;
            } else if ("ScrollSpeed".equals(option.name)) {
                // The option is divided by 20 with integer truncation and offset by one, e.g. 50
                // gives 3 pixels per frame, about 90 pixels per second at 30 frames per second; 0
                // to 19 all give 1.
                scrollSpeed = (Integer.parseInt(option.value) / 20) + 1;
            } else if ("TickerType".equals(option.name)) {
                // Only the exact value "Scroll Left" selects leftward scrolling; every other value
                // scrolls right.
                ltr = "Scroll Left".equals(option.value) ? 1 : -1;
            } else if ("FontFamily".equals(option.name)) {
                font = option.value;
            } else if ("DropShadowEffect".equals(option.name)) {
                shadow = option.value;
            }
        }

        if (this.module.playlist != null) {
            // Cleanup any expired sources
            Set<Source> delete = new HashSet<Source>();
            for (Source source : this.module.playlist.sources) {
                if ("Url".equals(source.type)) {
                    delete.addAll(deleteSources(source.id));
                } else if ("Twitter".equals(source.type)) {
                    delete.addAll(deleteSources(source.id));
                }
            }

            synchronized (this) {
                this.module.playlist.sources.removeAll(delete);
            }

            for (Source source : this.module.playlist.sources) {
                // Sources whose conditions evaluate false are neither fetched nor rendered.
                if (source.conditions != null && !ConditionEvaluator.eval(source.conditions))
                    continue;
                if ("Url".equals(source.type)) {
                    DownloadFeedTask2 download = new DownloadFeedTask2.Builder(getContext())
                            .onCompleted(this).source(source).build();
                    feedTasks.put(source.id, download);
                    feedTasks.get(source.id).execute();
                } else if ("Text".equals(source.type) && source.value != null) {
                    createSourceFile(source);
                } else if ("Twitter".equals(source.type)) {
                    DownloadTwitterTask download = new DownloadTwitterTask.Builder(getContext())
                            .serviceUrl(MainActivity.RevelServiceUrl).id(source.id)
                            .screenName(source.value)
                            .onCompleted(this).build();
                    twitterTasks.put(source.id, download);
                    twitterTasks.get(source.id).execute();
                }
            }
        }

        // Set at the end so the 30 minute refresh in clear counts from the latest initialization.
        lastUpdate = DateTime.now();
    }

    /**
     * Empties the queue and recycles every loaded text bitmap; the bullet is not in fileBmps, so
     * it survives; passing true also allows the periodic refresh.
     */
    protected void clear(boolean update) {
        synchronized (bmpQueue) {
            bmpQueue.clear();
            for (Bitmap bmp : fileBmps.values()) {
                if (!bmp.isRecycled())
                    bmp.recycle();
            }
            fileBmps.clear();
        }

        // Refreshes only when more than 30 minutes have passed since lastUpdate; the scroll
        // methods pass true when a full pass ends, so content is replaced between passes.
        if (update && lastUpdate.plusMinutes(30).isBefore(DateTime.now()))
            update();
    }

    /**
     * Stops drawing and discards all measurements so onDownloadFileCompleted rebuilds totalWidth
     * from the new downloads before scrolling resumes.
     */
    protected void update() {
        stop();
        isInitialized = false;
        widths.clear();
        totalWidth = 0;
        initialize(module);
    }

    /**
     * Collects Text sources whose parentId equals the given id, i.e. those produced from that Url
     * or Twitter source.
     */
    protected Set<Source> deleteSources(String id) {
        Set<Source> delete = new HashSet<Source>();
        for (Source source : module.playlist.sources) {
            if ("Text".equals(source.type) && id.equals(source.parentId)) {
                delete.add(source);
            }
        }
        return delete;
    }

    @Override
    public void start() {
        if (!running && isInitialized) {
            running = true;
            drawThread = new Thread(this, TAG);
            drawThread.start();
        }
    }

    /**
     * Interrupting wakes the thread from its sleep, and run exits on the restored interrupt flag;
     * join waits for it so no scroll step runs after stop returns.
     */
    @Override
    public void stop() {
        if (running) {
            drawThread.interrupt();
            try {
                drawThread.join();
            } catch (InterruptedException e) {
            }
        }
        running = false;
        drawThread = null;
    }

    /**
     * Stops drawing, cancels every pending download and frees all bitmaps including the bullet, so
     * the view cannot draw again afterward.
     */
    @Override
    public void dispose() {
        if (running)
            stop();
        for (DownloadFileTask2 task : fileTasks.values())
            task.cancel();
        for (DownloadFeedTask2 task : feedTasks.values())
            task.cancel();
        for (DownloadTwitterTask task : twitterTasks.values())
            task.cancel();
        clear(false);
        if (!bullet.isRecycled())
            bullet.recycle();
    }

    /**
     * Each frame advances the scroll, schedules onDraw on the UI thread, then sleeps for what
     * remains of the frame period.
     */
    @Override
    public void run() {
        while (running && !Thread.currentThread().isInterrupted()) {
            // 1000 divided by 30 with integer division gives 33 ms per frame.
            final long sleep = 1000 / (FPS * 1);
            final long start = System.currentTimeMillis();
            try {
                if (ltr == 1)
                    scrollLeft();
                else
                    scrollRight();
                postInvalidate();
            } catch (Exception ex) {
                // Ignore and keep scrolling
            }

            // If a frame took 33 ms or more, the thread still sleeps 10 ms before the next one.
            final long d = sleep - (System.currentTimeMillis() - start);
            try {
                if (d > 0)
                    Thread.sleep(d);
                else
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                // Re-setting the flag lets the loop condition see the interrupt and exit.
                Thread.currentThread().interrupt();
                continue;
            } catch (Exception ex) {

            }
        }
    }

    // Attributes
    @Override
    public int getZIndex() {
        return module.sequence;
    }

    // Attributes
    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(this.module.type);
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean value) {
        autoStart = value;
    }

    @Override
    public boolean isStarted() {
        return running;
    }
}
