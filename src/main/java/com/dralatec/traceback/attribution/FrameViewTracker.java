package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Tells its listeners when views are added to or removed from an activity's window: it reports the
 * window's root view when the activity resumes and whenever the window's layout changes (views may
 * have been added), and again as removed when the activity is destroyed. Runs on the main thread.
 */
public final class FrameViewTracker {

    private static FrameViewTracker instance;

    private final List<ViewListener> listeners = new ArrayList<ViewListener>();

    private final WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener> windows =
            new WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener>();

    /** Told of each window root view that is added (or laid out again) and removed. */
    public interface ViewListener {
        void onViewAdded(View view);

        void onViewRemoved(View view);
    }

    /** Adds a listener; it hears at once of the windows already watched. */
    static final class AddListenerTask implements Runnable {
        private final FrameViewTracker tracker;
        private final ViewListener listener;

        AddListenerTask(FrameViewTracker tracker, ViewListener listener) {
            this.tracker = tracker;
            this.listener = listener;
        }

        @Override
        public void run() {
            tracker.listeners.add(listener);
            for (View window : new ArrayList<View>(tracker.windows.keySet())) {
                listener.onViewAdded(window);
            }
        }
    }

    static synchronized FrameViewTracker getInstance() {
        if (instance == null) {
            instance = new FrameViewTracker();
        }
        return instance;
    }

    private FrameViewTracker() {
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... params) {
                Activity activity = (Activity) getParam(0, params);
                if (activity != null) {
                    watchWindow(activity.getWindow().getDecorView());
                }
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... params) {
                Activity activity = (Activity) getParam(0, params);
                if (activity != null) {
                    forgetWindow(activity.getWindow().getDecorView());
                }
            }
        });
    }

    private void watchWindow(final View window) {
        if (!windows.containsKey(window)) {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    notifyAdded(window);
                }
            };
            window.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            windows.put(window, layoutListener);
        }
        notifyAdded(window);
    }

    private void forgetWindow(View window) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = windows.remove(window);
        if (layoutListener != null) {
            window.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            for (ViewListener listener : new ArrayList<ViewListener>(listeners)) {
                listener.onViewRemoved(window);
            }
        }
    }

    private void notifyAdded(View window) {
        for (ViewListener listener : new ArrayList<ViewListener>(listeners)) {
            listener.onViewAdded(window);
        }
    }
}
