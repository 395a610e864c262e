/*
 * Scrolls a ticker of rendered text images across a surface, one step per display frame. Text
 * sources are rendered to PNGs by a render service and downloaded; Url feeds and Twitter sources
 * are fetched first and expanded into Text sources placed before their parent. Each finished
 * download adds its width to the strip, and once every source file is present a draw thread waits
 * for the surface and runs a Choreographer loop that scrolls, decodes bitmaps entering view,
 * recycles those leaving, and paints. After a full pass, state resets, and feeds are refetched if
 * thirty minutes have passed.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.jsoup.Jsoup;

/**
 * Serves as the module's RevelControl, its own download and SurfaceHolder callback, the temp-file
 * filter and the draw thread's Runnable. Shared state is guarded by three monitors: bmpQueue, the
 * playlist source list, and mLock.
 */
public class MarqueeView2 extends SurfaceView implements RevelControl,
        TextureView.SurfaceTextureListener, SurfaceHolder.Callback, DownloadFeedTask2.OnCompleted, com.soldavan.player.DownloadFileTask2.OnCompleted,
        com.soldavan.player.twitter.DownloadTwitterTask.OnCompleted, FilenameFilter, Runnable
{
    private final Module module;
    /**
     * Pixel width of each rendered file, read from its header on download. A file counts as part
     * of the strip only while it has an entry here.
     */
    private final Map<File, Integer> widths;
    /**
     * Files whose bitmaps are currently decoded because their slot overlaps the viewport. The keys
     * mirror the bitmap entries in bmpQueue.
     */
    private final Map<File, Bitmap> fileBmps;
    /**
     * Draw order for drawIt. Each loaded file contributes its bitmap and the shared bullet as an
     * adjacent pair, so every load or unload touches two elements. Guarded by its own monitor.
     */
    private final ArrayDeque<Bitmap> bmpQueue;
    private final Paint mPaint;
    /**
     * Paints the background each frame: either a solid BackColor or, when that option is empty, a
     * CLEAR transfer mode that wipes to transparent.
     */
    private final Paint mPaintClear;
    /**
     * Set once every source file has downloaded; start() does nothing until then.
     */
    private boolean isInitialized;

    /**
     * Time of the last initialize(). clear() refreshes feeds once thirty minutes have passed since
     * it.
     */
    private DateTime lastUpdate;

    private String backColor;
    private String foreColor;

    /**
     * Pixels moved per frame; initialize() recomputes it from the ScrollSpeed option.
     */
    private int scrollSpeed = 5;
    private String font = "Arial";
    private String shadow = "";

    /**
     * Shared default decode options for the full bitmap decodes in the scroll methods.
     */
    private final BitmapFactory.Options bounds;
    /**
     * Separator image drawn beside every text bitmap. It is never in fileBmps, so clear() leaves
     * it alone and only dispose() recycles it.
     */
    private final Bitmap bullet;
    private final int bulletWidth;
    /**
     * 1 selects scrollLeft, where content moves leftwards; -1 selects scrollRight. Set from
     * TickerType.
     */
    private int ltr = 1;

    /**
     * drawIt starts painting the first queued bitmap at -offset. Whenever a pair is added or
     * removed at the front, offset is adjusted by that pair's width so the other bitmaps keep
     * their screen position.
     */
    private long offset = 0;
    /**
     * Left edge of the viewport in strip coordinates. In those coordinates slots are laid end to
     * end, each one its width plus bulletWidth long.
     */
    private long bmpOffset = 0;
    /**
     * Sum of width plus bulletWidth over all measured files, which is the strip's full length.
     */
    private int totalWidth = 0;
    
    /**
     * Viewport width used for the visibility and reset tests. Kept current from both onMeasure and
     * onSizeChanged.
     */
    private int measuredWidth;

    /**
     * The current draw thread. A frame callback running on any other thread quits its Looper, so
     * starting a new thread retires the old one.
     */
    private volatile Thread drawThread;

    /**
     * Cleared by stop() and read by the draw thread on each frame, hence volatile.
     */
    private volatile boolean running = false;

    private Choreographer mChoreographer;
    private boolean mDone;
    private static final String TAG = MarqueeView2.class.getSimpleName();
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
 // used for cross-thread synchronization
    private final Object mLock = new Object();
    
    public MarqueeView2(Context context, Module module)
    {
        super(context);
        this.module = module;
        widths = new HashMap<File, Integer>();
        fileBmps = new HashMap<File, Bitmap>();
        bmpQueue = new ArrayDeque<Bitmap>();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintClear = new Paint();
        isInitialized = false;
        bounds = new BitmapFactory.Options();
        
        // Places this surface above a media SurfaceView in the same window. With RGBA_8888, a
        // transparent background lets what is beneath show through.
        setZOrderMediaOverlay(true);
        // Surface lifecycle events arrive in surfaceCreated and surfaceDestroyed, which publish
        // mSurface to the draw thread.
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        
        // module.height is passed for both target dimensions so the bullet matches the text strip
        // height.
        bullet = Utils.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bullet), module.height, module.height);
        bulletWidth = bullet.getWidth();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
       super.onSizeChanged(w, h, oldw, oldh);
       measuredWidth = w;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
    }
    

    private void doAnimation()
    {
        Surface surface;
        synchronized (mLock) {
            SurfaceTexture st = mSurfaceTexture;
            if (st == null) {
                Log.d(TAG, "ST null on entry");
                return;
            }
            surface = new Surface(st);
        }
        
        while (true) {
            Canvas canvas = surface.lockCanvas(null);
            if (canvas == null) {
                Log.d(TAG, "lockCanvas() failed");
                break;
            }
            try {
                if (ltr == 1)
                    scrollLeft();
                else
                    scrollRight();
                drawIt(canvas);
            } finally {
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException iae) {
                    Log.d(TAG, "unlockCanvasAndPost failed: " + iae.getMessage());
                    break;
                }
            }
        }

        // Release the Surface (and the consumer's BufferQueue reference, if it was
        // the last thing holding onto it).
        surface.release();

    }
    
    /**
     * Paints one frame on the draw thread: clears to the background, then lays queued bitmaps end
     * to end starting at -offset. Recycled bitmaps are skipped without advancing x. Example:
     * offset -800 on an 800-pixel view puts the first bitmap at x=800, just off the right edge.
     */
    protected void drawIt(Canvas canvas)
    {
        long left = -offset;
        
        // Clear
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaintClear);
        
        // Draw images
        synchronized (bmpQueue) {
            // The queue is read under its monitor because the scroll methods and clear() change it
            // under the same lock.
            for (Bitmap bmp : bmpQueue) {
                if (!bmp.isRecycled()) {
                    canvas.drawBitmap(bmp, left, 0F, mPaint);
                    left += bmp.getWidth();
                }
            }
        }
        
    }
    
    /**
     * Advances one frame for rightward scrolling. Slots are laid out downwards from totalWidth in
     * playlist order, so the first source is rightmost. Each frame moves the viewport down by
     * scrollSpeed, decodes slots that overlap [bmpOffset, bmpOffset + measuredWidth) and drops
     * those outside. New pairs go on the front of the queue and pairs leave from the back.
     */
    protected void scrollRight()
    {
        offset -= scrollSpeed;
        bmpOffset -= scrollSpeed;
        // bmpStart is the right end of the current slot, walking leftwards through the strip.
        long bmpStart = totalWidth;
        long bmpEnd = bmpOffset + measuredWidth;
        
        for (Source source : module.playlist.sources) {
        	if (source.file != null && source.file.isDownloaded && widths.containsKey(source.file)) {
        		int width = widths.get(source.file) + bulletWidth;
        		// A slot is outside the view when its right end lies left of the viewport, or its
        		// left end is at or past the viewport's right end. Example: totalWidth 1000, slot
        		// 300, bmpOffset 995, measuredWidth 800. 1000 < 995 fails and 700 >= 1795 fails,
        		// so the first slot loads on the first frame.
        		if (bmpStart < bmpOffset || bmpStart - width >= bmpEnd) {
        			// Unload
        			if (fileBmps.containsKey(source.file)) {
        				Bitmap bmp = null;
        				synchronized (bmpQueue) {
        					// The pair leaving is taken from the back of the queue, where the
        					// earliest load sits. Its bitmap is the last element and its bullet is
        					// the one before it.
        					bmpQueue.removeLast(); // Bmp
        					bmpQueue.removeLast(); // Bullet
        					bmp = fileBmps.remove(source.file);
        					if (bmp != null && !bmp.isRecycled())
        						bmp.recycle();
        					bmp = null;
        				}
        			}
        		} else {
        			// Load
                    if (!fileBmps.containsKey(source.file)) {
                        final Bitmap bmp = BitmapFactory.decodeFile(source.file.getMediaFile().getPath(), bounds);
                        if (bmp == null) {
                            // A file that cannot be decoded is dropped from the strip for good:
                            // its width leaves widths and totalWidth. continue skips moving
                            // bmpStart because the slot no longer exists.
                            totalWidth -= widths.remove(source.file) + bulletWidth;
                            continue;
                        }
                        synchronized (bmpQueue) {
                        	fileBmps.put(source.file, bmp);
                        	bmpQueue.addFirst(bmp);
                            bmpQueue.addFirst(bullet);
                        	// offset grows by both widths so the queue's earlier contents keep
                        	// their screen x. Example: offset -5, a 260-pixel bitmap and a
                        	// 40-pixel bullet give offset 295. The bullet is drawn at -295 and the
                        	// bitmap at -255, so the bitmap's right end sits at x=5.
                        	offset += bmp.getWidth() + bulletWidth;
                        }
                    }
        		}
        		bmpStart -= width;
        	}
        }
        
        // Once the viewport is a full screen width below zero, the strip has left the view.
        // Scrolling restarts at the right end and all bitmaps are released.
        if (bmpOffset < -measuredWidth) {
        	offset = 0;
        	bmpOffset = totalWidth;
        	clear();
        }
    }
    
    /**
     * Advances one frame for leftward scrolling. Slots run upwards from 0 in playlist order, and
     * the viewport moves up by scrollSpeed. Slots overlapping it are decoded and appended to the
     * back of the queue. Slots it has passed are removed from the front. After the loop, bmpStart
     * holds the strip's end.
     */
    protected void scrollLeft()
    {
        offset += scrollSpeed;
        bmpOffset += scrollSpeed;
        long bmpEnd = measuredWidth + bmpOffset;
        long bmpStart = 0;
        
        for (Source source : module.playlist.sources) {
        	if (source.file != null && source.file.isDownloaded && widths.containsKey(source.file)) {
        		long bmpNext = widths.get(source.file) + bulletWidth + bmpStart;
        		// bmpNext is the slot's right end; the slot is visible while it reaches bmpOffset
        		// and starts before bmpEnd. Example: measuredWidth 800 and bmpOffset -795 after
        		// the first frame give bmpEnd 5. The first slot at 0 loads and is drawn at x=795,
        		// since offset is -795.
        		if ((bmpNext >= bmpOffset) && (bmpStart <  bmpEnd)) {
        			// Load
                    if (!fileBmps.containsKey(source.file)) {
                        final Bitmap bmp = BitmapFactory.decodeFile(source.file.getMediaFile().getPath(), bounds);
                        if (bmp == null) {
                            totalWidth -= widths.remove(source.file) + bulletWidth;
                            continue;
                        }
                        synchronized (bmpQueue) {
                        	fileBmps.put(source.file, bmp);
                        	bmpQueue.addLast(bmp);
                            bmpQueue.addLast(bullet);
                        }
                    }
                } else {
                	// Unload
                	if (fileBmps.containsKey(source.file)) {
                		Bitmap bmp = null;
                		synchronized (bmpQueue) {
                			// Slots leave on the left in playlist order, so the pair to drop is at
                			// the front: bitmap first, then bullet. offset shrinks by both widths
                			// because drawing now starts at the next bitmap.
                			bmp = bmpQueue.removeFirst(); // Bmp
                			bmpQueue.removeFirst(); // Bullet
                            offset -= bmp.getWidth() + bulletWidth;
                			bmp = fileBmps.remove(source.file);
                			if (bmp != null && !bmp.isRecycled())
                				bmp.recycle();
                			bmp = null;
                		}
                	}
                }
        		bmpStart = bmpNext;
            }
        }
        
        // bmpStart now marks the end of the last slot, so once the viewport's left edge reaches it
        // nothing is visible. The strip restarts a full view width to the right and the bitmaps
        // are released.
        if (bmpOffset >= bmpStart) {
        	offset = -measuredWidth;
        	bmpOffset = -measuredWidth;
        	clear();
        }
    }

    /**
     * Selects earlier marquee temp files for this module in the Media folder; initialize() deletes
     * whatever it matches.
     */
    @Override
    public boolean accept(java.io.File dir, String filename) 
    {
        return filename.startsWith("0!" + module.id + "!marquee!");
    }

    /**
     * Called for each finished text render. Reading only the PNG header (inJustDecodeBounds) gives
     * the width without holding any pixels, and totalWidth grows by that width plus a bullet.
     * Returns early while any source with a non-null file is still not downloaded. Then it
     * positions the viewport at the start for the current direction and launches the draw thread
     * unless one is running.
     */
    @Override
    public void onDownloadFileCompleted(File file) 
    {
        if (file.isDownloaded) {
        	final BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getMediaFile().getPath(), options);
            widths.put(file, options.outWidth);
            totalWidth += options.outWidth + bulletWidth;
            
            // Check if all files are downloaded
            for (Source source : module.playlist.sources) {
                if (source.file != null && !source.file.isDownloaded) return;
            }
            
            isInitialized = true;
            
            // Reset offset
            if (ltr == 1) {
            	offset = -measuredWidth;
                bmpOffset = -measuredWidth;
            } else {
            	offset = 0;
                bmpOffset = totalWidth;
            }
            
            if (!running) {
                // Update the start state.
                running = true;
                drawThread = new Thread(this, TAG);
                drawThread.start();
            }
        }
    }

    /**
     * Expands a fetched feed into Text sources. The matching Url source (the last one with the
     * feed's id) gives the insert index. Each entry's HTML is reduced to plain text with Jsoup and
     * becomes a Text source sharing the parent's id, conditions and interval, which deleteSources
     * relies on. Every insert is at the same index, so entries end up in reverse feed order ahead
     * of the parent.
     */
    @Override
    public void onDownloadFeedCompleted(Feed feed) 
    {
        if (feed == null) 
            return;

        Source src = null;
        for (Source s : module.playlist.sources) {
            if ("Url".equals(s.type) && feed.getId().equals(s.id)) {
                src = s;
            }
        }
        
        int idx = module.playlist.sources.indexOf(src);
        int i = 0;
        for (Entry entry : feed) {
            
            // i is tested before it is incremented, so indexes 0 to 10 pass. That allows at most
            // eleven entries, counting those skipped for parse errors.
            if (i++ > 10) // limit the number of items
                break;
            
            String s;
            try {
                String html = entry.getContent();
                s = Jsoup.parse(html).text();
            } catch (java.lang.Exception ex) {
                // skip entries that can't be parsed
                continue;
            }
                
            Source ns = new Source();
            ns.id = src.id;
            ns.conditions = src.conditions;
            ns.name = s;
            ns.type = "Text";
            ns.interval = src.interval;
            ns.value = s;                
            // Locked because the draw thread iterates this list under the same monitor while
            // scrolling.
            synchronized (module.playlist.sources) {
                module.playlist.sources.add(idx, ns);
            }
            
            // Starts the render download; the strip grows in onDownloadFileCompleted once it
            // finishes.
            createSourceFile(ns);
        }
    }

    /**
     * Works like the feed case for a Twitter source: up to eleven statuses become Text sources
     * inserted before the parent. The displayed value is prefixed with the screen name, while name
     * holds the bare text.
     */
    @Override
    public void onDownloadTwitterCompleted(StatusData statusData) 
    {
        if (statusData == null) 
            return;

        Source src = null;
        for (Source s : module.playlist.sources) {
            if ("Twitter".equals(s.type) && statusData.getId().equals(s.id)) {
                src = s;
            }
        }
        
        int idx = module.playlist.sources.indexOf(src);        
        int i = 0;
        for (Status status : statusData.getStatuses()) {

            if (i++ > 10) // limit the number of items
                break;

            String s;
            try {
                String html = status.getText();
                s = Jsoup.parse(html).text();
            } catch (java.lang.Exception ex) {
                // skip statuses that can't be parsed
                continue;
            }
                
            Source ns = new Source();
            ns.id = src.id;
            ns.conditions = src.conditions;
            ns.name = s;
            ns.type = "Text";
            ns.interval = src.interval;
            ns.value = "@" + status.getScreenName() + ": " + s;
            synchronized (module.playlist.sources) {
                module.playlist.sources.add(idx, ns);
            }
            
            createSourceFile(ns);
        }
    }

    /**
     * Asks the render service for a PNG of the source's text at module height, using the current
     * font, foreground colour and shadow, with an empty background and width 0. The result is
     * downloaded into a new File. That File is attached to the source at once with isDownloaded
     * false, which holds back onDownloadFileCompleted's all-downloaded check until this render
     * arrives.
     */
    protected void createSourceFile(Source source)
    {
        final String text = Uri.encode(source.value);
        final String url = MainActivity.RevelServiceUrl 
                + "/Render/Text?text=" + text
                + "&h=" + module.height
                + "&w=0"
                + "&font=" + Uri.encode(font)
                + "&fg=" + foreColor                
                + "&bg="
                + "&shdw=" + Uri.encode(shadow);
             
        final UUID tmpFileId = UUID.randomUUID();
        final File f = new File();
        f.name = tmpFileId.toString();
        f.id = 0;
        // A random UUID gives each render a fresh name carrying the module id and marquee markers
        // that accept() looks for.
        f.fileName = module.id + "!marquee!" + tmpFileId + ".png";           
        f.isDownloaded = false;

        source.file = f;

        DownloadFileTask2 task = new DownloadFileTask2.Builder(this.getContext())
            .file(f)
            .onCompleted(this)
            .url(url)
            .build();        
        task.execute();
    }

    /**
     * Empties the queue and recycles every loaded text bitmap, leaving the shared bullet intact;
     * the scroll methods call it at the end of each pass. If running, and thirty minutes have
     * passed since the last initialize(), it also triggers update().
     */
    protected void clear()
    {
        synchronized (bmpQueue)
        {
            bmpQueue.clear();
            for (Bitmap bmp : fileBmps.values()) {
                if (!bmp.isRecycled())
                    bmp.recycle();
                bmp = null;
            }
            
            fileBmps.clear();
        } // end synchronized

        // Checked only at the end of a pass, so a refresh waits for the strip to finish scrolling
        // even after the half hour is up.
        if (running && lastUpdate.plusMinutes(30).isBefore(DateTime.now())) {
            // Reload the data once per half hour
            update();
        }
    }    

    /**
     * Rebuilds the strip. stop() makes the current draw thread quit on its next frame, measured
     * widths are reset, the Text children of Url and Twitter sources are removed, and initialize()
     * refetches and re-renders. The draw thread restarts from onDownloadFileCompleted once the new
     * files are all in, because running is false by then.
     */
    protected void update()
    {
        stop();
        isInitialized = false;
        widths.clear();
        totalWidth = 0;

        // remove existing text entries for feeds and twitter
        Set<Source> toRemove = new HashSet<Source>();
        for (Source source : module.playlist.sources) {
            if ("Url".equals(source.type)) { // reset rss feed entries
                toRemove.addAll(deleteSources(source.id));
            } else if ("Twitter".equals(source.type)) { // reset twitter feed entries
                toRemove.addAll(deleteSources(source.id));                
            }
        }

        // Removed after the loop so the list is not modified while it is being iterated.
        module.playlist.sources.removeAll(toRemove);        
        initialize(module);
    }

    /**
     * Collects the Text sources carrying parentId, which is how feed and Twitter entries are tied
     * to their parent.
     */
    protected Set<Source> deleteSources(String parentId)
    {
        Set<Source> toRemove = new HashSet<Source>();
        for (Source source : module.playlist.sources) {
            if (source.id.equals(parentId) && "Text".equals(source.type))
                toRemove.add(source);
        }

        return toRemove;
    }

    /**
     * Loads settings and starts all fetches. Leftover marquee temp files are deleted first, then
     * options set colours, speed, direction, font and shadow. Each source whose conditions pass is
     * dispatched by type: Url to the feed task, Text straight to rendering, Twitter to the Twitter
     * task. Results arrive in the OnCompleted callbacks; nothing is drawn here.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module m)
    {        
        final java.io.File dir = new java.io.File(MainActivity.RevelRoot, java.io.File.separator + "Media" + java.io.File.separator);
        if (dir.exists()) {
            // Delete temp files
            final java.io.File[] toDelete = dir.listFiles(this);            
            for (java.io.File f : toDelete)
                f.delete();            
        }

        for (Option option : module.options) {
            if ("ForeColor".equals(option.name)) {
                foreColor = option.value;
            } else if ("BackColor".equals(option.name)) {
                backColor = option.value;
            } else if ("ScrollSpeed".equals(option.name)) {
                // Maps the option's number to pixels per frame: 0 to 19 give 1, 50 gives 3, 100
                // gives 6. A non-numeric value throws NumberFormatException.
                scrollSpeed = (Integer.parseInt(option.value) / 20) + 1;
            } else if ("TickerType".equals(option.name)) {
                // Any TickerType other than exactly "Scroll Left" scrolls rightwards.
                ltr = "Scroll Left".equals(option.value) ? 1 : -1;
            } else if ("FontFamily".equals(option.name)) {
                font = option.value;
            } else if ("DropShadowEffect".equals(option.name)) {
                shadow = option.value;
            }
        }
        
        // An empty BackColor draws with CLEAR, so each frame starts fully transparent. Otherwise
        // the option is a hex colour given without its leading #.
        if ("".equals(backColor))
            mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            mPaintClear.setColor(Color.parseColor("#" + backColor));

        if (module.playlist != null) {            
            for (Source source : module.playlist.sources) {
                // Check conditions
                if (source.conditions != null && !ConditionEvaluator.eval(source.conditions))  
                    continue;
                
                if ("Url".equals(source.type)) {
                    com.soldavan.player.rss.DownloadFeedTask2 task = 
                    
                            new com.soldavan.player.rss.DownloadFeedTask2.Builder(this.getContext())
                            .onCompleted(this)                        
                            .source(source)
                            .build();
                    task.execute();
                } else if ("Text".equals(source.type)) {
                    createSourceFile(source);
                } else if ("Twitter".equals(source.type)) {
                    DownloadTwitterTask task = 
                            new com.soldavan.player.twitter.DownloadTwitterTask.Builder(this.getContext())
                            .serviceUrl(MainActivity.RevelServiceUrl)
                            .id(source.id)
                            .screenName(source.value)
                            .onCompleted(this)
                            .build();
                    task.execute();
                }
            }
            
        }
        
        // Stamps the load time used by clear()'s thirty-minute refresh.
        lastUpdate = DateTime.now();
    }

    /**
     * Does nothing until every file has downloaded; in that case onDownloadFileCompleted starts
     * the thread itself.
     */
    @Override
    public void start() 
    {
        if (isInitialized) {
            // Update the start state.
            running = true;
            drawThread = new Thread(this, TAG);
            drawThread.start();
        }
    }

    /**
     * Only clears the flag. The draw thread's next frame callback sees it and quits its Looper,
     * which ends run().
     */
    @Override
    public void stop() 
    {
        if (running) {
            running = false;
        }
    }


    /**
     * stop() comes before clear() so that clear() sees running false and does not start a refresh
     * during teardown. The bullet is recycled last because clear() never touches it.
     */
    @Override
    public void dispose() 
    {
        stop();
        clear();
        
        if (!bullet.isRecycled())
        	bullet.recycle();
    }

    /**
     * Body of the draw thread. It waits on mLock until surfaceCreated publishes a surface, and
     * returns if running is false when it wakes; an interrupt re-asserts the flag and ends the
     * thread. It then prepares a Looper, which Choreographer.getInstance() needs, posts the first
     * frame callback, and loops until doFrame quits.
     */
    @Override
    public void run()
    {
        synchronized (mLock) {
            while (running && mSurface == null) {
                try {
                    mLock.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (!running) {
                return;
            }
        }
        
        Looper.prepare();
        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(mFrameCallback);
        Looper.loop();
    }
    
    /**
     * Runs once per vsync on the draw thread: advances the scroll, draws if a surface exists, then
     * reposts itself.
     */
    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Quits when stopped, or when a newer draw thread has replaced this one, so older
            // threads wind down after a restart.
            if (!running || drawThread != Thread.currentThread()) {
                // Animation is stopped.  Wrap up the Looper.
                Looper.myLooper().quit();
                return;
            }

            // The scroll methods iterate the source list, which the feed and Twitter callbacks
            // insert into under this same monitor.
            synchronized (module.playlist.sources) {
                if (ltr == 1)
                    scrollLeft();
                else
                    scrollRight();
            }
            
            // Drawing under mLock means surfaceDestroyed cannot clear the surface mid-frame.
            // Without a surface, the frame still scrolls but skips drawing.
            synchronized (mLock) {
                Canvas canvas = mSurface != null ? mSurface.lockCanvas(null) : null;
                if (canvas != null) {
                    try {
                        drawIt(canvas);
                    } finally {
                        try {
                            mSurface.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException iae) {
                            Log.d(TAG, "unlockCanvasAndPost failed: " + iae.getMessage());
                        }
                    }
                }
            }

            // Reposting every frame ties the animation to vsync. The callback stops only through
            // the check above; each draw thread reposts on its own Choreographer.
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        }
    };

    /**
     * Stacking order comes from the module's sequence number.
     */
    @Override
    public int getZIndex() {
        return module.sequence;
    }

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

    /**
     * Always reports auto-start; setAutoStart below ignores its argument.
     */
    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        // no-op
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    /**
     * Reflects the running flag, so it turns false as soon as stop() is called, before the draw
     * thread has quit.
     */
    @Override
    public boolean isStarted() {
        return running;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable(" + width + "x" + height + ")");
        synchronized (mLock) {
            mSurfaceTexture = st;
            mLock.notify();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
    }

    /**
     * Returning false tells TextureView that the listener takes over releasing the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Publishes the holder's surface and wakes the draw thread blocked in run().
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurface = holder.getSurface();
            mLock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Waits for any frame in progress, since doFrame holds mLock while drawing, then withdraws the
     * surface so later frames skip drawing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurface = null;
        }
    }
}
