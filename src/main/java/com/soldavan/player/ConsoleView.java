/*
 * Shows the device's own logcat output in a half-transparent black list overlay. start() runs
 * logcat on a pooled thread, which reads lines, drops those that fail the current text or pattern
 * filter, and queues the rest in mLogCache. A one-thread scheduler runs catRunner every second; it
 * hands a snapshot of that queue to MyHandler, which appends the lines to LogEntryAdapter on the
 * thread that built the view. A session token lets a new start() end the previous reading loop,
 * and stop() ends both the loop and the scheduler. The adapter keeps a bounded window of lines and
 * can narrow what it shows with a case-insensitive substring filter.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleView extends RelativeLayout {

    private static final String TAG = ConsoleView.class.getSimpleName();
    /**
     * Size bound for the adapter's list: cat(String) drops the oldest entry only once the list is
     * already larger than this, so a size of 1001 becomes 1000 and then 1001 again after the add,
     * and the list settles at WINDOW_SIZE + 1 entries.
     */
    private static final int WINDOW_SIZE = 1000;
    /**
     * Shared by every ConsoleView; the cached pool gives each start() its own reader thread, and a
     * reader waiting in readLine holds its thread until logcat prints another line.
     */
    private static final Executor EX = Executors.newCachedThreadPool();

    private ListView mLogList;
    private String mFilter = null;
    private Pattern mFilterPattern = null;
    /**
     * Chooses which filter internalStart applies to each line: mFilterPattern when true, mFilter
     * when false; a null value in the chosen one lets every line through.
     */
    private boolean mIsFilterPattern;

    private Handler mHandler;
    private LogEntryAdapter mLogEntryAdapter;

    private boolean mRunning = false;
    private Process logcatProc;
    private BufferedReader mReader = null;
    /**
     * Token for the current reading run: internalStart stores a fresh object here, and its loop
     * ends once the field holds anything else; volatile so a reader thread sees a replacement made
     * by a later run.
     */
    private volatile Object mSession = null;

    /**
     * Lines that have been read but not yet shown; the reader thread adds to it and catRunner
     * drains it, both while holding the list's own lock.
     */
    private final ArrayList<String> mLogCache = new ArrayList<>();

    private ScheduledExecutorService mScheduler;

    /**
     * When false, catRunner skips its flush, so the display freezes while the reader keeps filling
     * mLogCache.
     */
    private boolean mPlay = true;
    private static final long CAT_DELAY = 1;

    /**
     * Message codes for MyHandler: CAT_WHAT carries a List<String> of lines to append, and
     * CLEAR_WHAT empties the adapter.
     */
    static final int CAT_WHAT = 0;
    static final int CLEAR_WHAT = 2;

    public ConsoleView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.console_view, this, true);

        // The list is synchronized because entries are added on the handler's thread while the
        // filter iterates over it on a worker thread; performFiltering locks this same list, which
        // is the mutex a synchronizedList uses for its own methods.
        mLogEntryAdapter = new LogEntryAdapter(context, inflater,
                Collections.synchronizedList(new ArrayList<LogEntry>(WINDOW_SIZE)));
        // A Handler built with no Looper argument binds to the constructing thread's looper, so
        // cat and clear run on the thread that created the view, which is allowed to touch the
        // adapter.
        mHandler = new MyHandler(this);

        mLogList = findViewById(R.id.listView1);
        mLogList.setAdapter(mLogEntryAdapter);
        mLogList.setTextFilterEnabled(true);
        mLogList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the user drags the list, transcript mode goes off, so new entries stop
                // pulling the view to the bottom while older lines are being read.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    mLogList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                }
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        setBackgroundColor(Color.BLACK);
        setAlpha(0.5f);
    }

    /**
     * Row adapter for log lines that shows filteredData rather than the list ArrayAdapter holds
     * internally.
     */
    public class LogEntryAdapter extends ArrayAdapter<LogEntry> {
        private LayoutInflater layoutInflater;
        private List<LogEntry> originalData;
        private List<LogEntry> filteredData;

        public LogEntryAdapter(Context context, LayoutInflater inflater, List<LogEntry> data) {
            super(context, R.layout.log_entry, data);
            this.layoutInflater = inflater;
            // Both fields start as the same list that was passed to ArrayAdapter, whose add,
            // remove and clear change that list. After a non-empty filter publishes, filteredData
            // is a separate list of matches, and the displayed rows change only when the filter
            // runs again.
            this.originalData = data;
            this.filteredData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogEntry entry = filteredData.get(position);

            TextView view;
            if (convertView == null) {
                view = (TextView) layoutInflater.inflate(R.layout.log_entry, null);
            } else {
                view = (TextView) convertView;
            }

            view.setText(entry.getText());
            return view;
        }

        /**
         * Looks the entry up by position in the unfiltered list and removes by equality, so the
         * first entry equal in text and level is the one removed.
         */
        public void remove(int position) {
            LogEntry entry = originalData.get(position);
            remove(entry);
        }

        @Override
        public int getCount() {
            return filteredData == null ? 0 : filteredData.size();
        }

        @Override
        public LogEntry getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so log lines cannot be clicked or selected.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        //Filters the entries by a case-insensitive substring match
        @Override
        public Filter getFilter() {
            return new Filter() {

                //This shall work on the item when the filter performs filtering by comparing the items in the list
                @Override
                protected FilterResults performFiltering(CharSequence filterSequence) {
                    FilterResults results = new FilterResults();

                    // A null or empty constraint shows the whole unfiltered list again.
                    if (filterSequence == null || filterSequence.length() == 0) {
                        results.count = originalData.size();
                        results.values = originalData;
                    } else {
                        List<LogEntry> matching = new ArrayList<>();
                        // Both the constraint and each entry's text are upper-cased, so "err"
                        // matches a line containing "Error" or "ERROR".
                        filterSequence = filterSequence.toString().toUpperCase();
                        // Iterating a synchronized list must hold its lock; otherwise an append
                        // from the handler thread during the loop could throw
                        // ConcurrentModificationException.
                        synchronized (originalData) {
                            for (LogEntry e : originalData) {
                                String t = e.text.toUpperCase();
                                if (t.contains(filterSequence))
                                    matching.add(e);
                            }
                        }

                        results.count = matching.size();
                        results.values = matching;
                    }

                    return results;
                }

                //This method shall trigger a change in the ListView data source
                //based on the search result found in the above method
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter delivers results on the UI thread; the reference is swapped first,
                    // and the notify then redraws the list from the new data.
                    filteredData = (List<LogEntry>) results.values;
                    notifyDataSetChanged();
                }

            };
        }
    }

    private void cat(List<String> lines) {
        for (String line : lines)
            cat(line);
    }

    private void cat(String line) {
        // Trims at most one entry per added line, taken from the front of the unfiltered list.
        if (mLogEntryAdapter.originalData.size() > WINDOW_SIZE)
            mLogEntryAdapter.remove(0);

        // Every line gets Level.ALL; no level is parsed from the logcat text.
        LogEntry entry = new LogEntry(line, Level.ALL);
        mLogEntryAdapter.add(entry);
    }

    private static class MyHandler extends Handler {
        private final WeakReference<ConsoleView> myClassWeakReference;

        public MyHandler(ConsoleView instance) {
            myClassWeakReference = new WeakReference<>(instance);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // The weak reference keeps queued messages from holding a discarded view in memory.
            ConsoleView log = myClassWeakReference.get();
            switch (msg.what) {
                case CAT_WHAT:
                    log.cat((List<String>) msg.obj);
                    break;

                case CLEAR_WHAT:
                    log.mLogEntryAdapter.clear();
                    break;
            }
        }
    };

    private long lastCat = -1;

    public void start() {
        // stop() shuts down any previous scheduler and clears mRunning before this run sets it
        // again; the old reader also quits because the new run replaces mSession.
        stop();
        this.mScheduler = Executors.newScheduledThreadPool(1);
        // Flushes queued lines once a second, starting one second after start().
        this.mScheduler.scheduleAtFixedRate(catRunner, CAT_DELAY, CAT_DELAY, TimeUnit.SECONDS);
        EX.execute(this::internalStart);
    }

    private void internalStart() {
        final Object session = new Object();
        mSession = session;
        this.mRunning = true;
        Process proc = null;
        BufferedReader reader = null;
        try {
            // Sent before this run reads anything, so the adapter is emptied on the handler's
            // thread before any line from this run reaches it.
            Message msg = Message.obtain(mHandler, CLEAR_WHAT);
            mHandler.sendMessage(msg);

            final List<String> args = new ArrayList<>();
            // Runs logcat with the "time" output format and a filter spec of every tag at verbose
            // level, so all messages reach the loop.
            args.add("logcat");
            args.add("-v");
            args.add("time");
            args.add("*:V");

            logcatProc = proc = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));

            mReader = reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 1024);
            String line = null;
            // The loop ends on stop(), on a newer session, or when logcat closes its output and
            // readLine returns null.
            while (mRunning && mSession == session && (line = reader.readLine()) != null) {
                // The flags are checked again after readLine returns, because stop() or a newer
                // start() may have happened while it was blocked waiting for output.
                if (!mRunning || mSession != session)
                    break;

                if (line.length() == 0)
                    continue;

                // Lines that fail this filter never enter mLogCache, so the adapter's own filter
                // can only narrow lines that have already passed this one.
                if (mIsFilterPattern) {
                    if (mFilterPattern != null) {
                        Matcher m = mFilterPattern.matcher(line);

                        if (m.find() == false) {
                            continue;
                        }
                    }
                } else {
                    if (mFilter != null) {
                        // Substring test with both sides lower-cased, so matching ignores case.
                        if (line.toLowerCase().contains(mFilter.toLowerCase()) == false) {
                            continue;
                        }
                    }
                }
                synchronized (mLogCache) {
                    mLogCache.add(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "error reading log", e);
        } finally {
            // Cleanup runs however the loop ended: the process is destroyed and the reader closed,
            // and the shared fields are cleared only if they still point at this run's objects, so
            // a newer run's process and reader are left alone.
            if (proc != null) {
                proc.destroy();
                if (logcatProc == proc)
                    logcatProc = null;
            }
            if (reader != null) {
                try {
                    reader.close();
                    if (mReader == reader)
                        mReader = null;
                } catch (IOException e) {
                    Log.e("alogcat", "error closing stream", e);
                }
            }
        }
    }

    private final Runnable catRunner = () -> {
        if (!mPlay)
            return;

        long now = System.currentTimeMillis();
        // lastCat starts at -1, so the first call always passes this check.
        if (now < lastCat + CAT_DELAY)
            return;

        lastCat = now;
        cat();
    };

    private void cat() {
        // The size is read once without the lock, which skips locking when nothing is queued, and
        // read again under the lock before draining.
        if (mLogCache.size() > 0) {
            synchronized (mLogCache) {
                if (mLogCache.size() > 0) {
                    Message msg = Message.obtain(mHandler, CAT_WHAT);
                    // The handler gets a copy, because the cache is cleared right after this and
                    // keeps filling from the reader thread.
                    msg.obj = mLogCache.clone();
                    mLogCache.clear();
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    public void stop() {
        // Only clears the flag: the reader notices it after its next line, and logcat itself is
        // destroyed when that loop exits.
        mRunning = false;

        if (this.mScheduler != null && !this.mScheduler.isShutdown()) {
            // shutdown() lets a flush that is already running finish but starts no new ones.
            this.mScheduler.shutdown();
            this.mScheduler = null;
        }
    }

    public boolean isRunning() {
        return this.mRunning;
    }

    public boolean isPlay() {
        return mPlay;
    }

    public void setPlay(boolean play) {
        mPlay = play;
    }

    /**
     * One displayed log line; equality and hashing cover both text and level, and remove(int)
     * relies on that equality.
     */
    public class LogEntry {
        private String text;
        private Level level = Level.ALL;
        private Integer hash = null;

        LogEntry(String text, Level level) {
            this.text = text;
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }

        public String getText() {
            return text;
        }

        @Override
        public int hashCode() {
            // The hash is computed once and cached; text and level are set only in the
            // constructor, so the cached value does not go stale.
            if (hash == null) {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((level == null) ? 0 : level.hashCode());
                result = prime * result + ((text == null) ? 0 : text.hashCode());
                hash = result;
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            LogEntry other = (LogEntry) obj;
            // Level objects are compared by identity, so two entries match only when they share
            // the same Level instance.
            if (level != other.level)
                return false;

            if (text == null) {
                return other.text == null;
            } else if (!text.equals(other.text))
                return false;

            return true;
        }
    }
}
