package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watches the available views (the files of CJFileType.view) while someone listens: every few
 * seconds, and whenever the view files are said to have changed (CJFileHelper's file change
 * listeners), it compares the files and their times with what it saw last, and tells the
 * listeners when a view was added, removed or changed.
 */
public class ViewInfoCache {
    static final long POLL_SECONDS = 5;

    private static final List<ViewStructureChangeListener> listeners = new CopyOnWriteArrayList<ViewStructureChangeListener>();
    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> watch;
    private static Map<String, Long> seen;
    private static final com.callazo.green.core.ui.CJFileHelper.FileChangeListener fileListener = ViewInfoCache::check;

    private ViewInfoCache() {
    }

    public static synchronized void registerViewStructureChangeListener(ViewStructureChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (watch == null) {
            seen = snapshot();
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "ViewInfoCache");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            watch = executor.scheduleWithFixedDelay(ViewInfoCache::check, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
            CJFileType.view.getHelper().addFileChangeListener(fileListener);
        }
    }

    /** Stops the watch when the last listener leaves. */
    public static synchronized void unregisterViewStructureChangeListener(ViewStructureChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && watch != null) {
            watch.cancel(false);
            watch = null;
            CJFileType.view.getHelper().removeFileChangeListener(fileListener);
        }
    }

    /** Compares the views with those seen last and tells the listeners of a change. */
    static void check() {
        Map<String, Long> now = snapshot();
        synchronized (ViewInfoCache.class) {
            if (now.equals(seen))
                return;
            seen = now;
        }
        ViewStructureChangeEvent event = new ViewStructureChangeEvent(ViewInfoCache.class);
        for (ViewStructureChangeListener listener : listeners) {
            try {
                listener.viewStructureChanged(event);
            } catch (RuntimeException e) {
                CJProduct.logFault("A view listener failed", e);
            }
        }
    }

    private static Map<String, Long> snapshot() {
        Map<String, Long> files = new LinkedHashMap<String, Long>();
        for (File file : CJFileType.view.getHelper().findAvailable())
            files.put(file.getPath(), file.lastModified());
        return files;
    }
}
