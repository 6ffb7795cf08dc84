package com.pdragon.common.onlinetime;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.pdragon.common.UserApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the app's online time in seconds, kept across starts in the app's preferences, and
 * hands the total to each callback on every tick.
 */
public class DBTOnlineTimeAgent {

    private static final int THRESHOLD = 30;

    private static DBTOnlineTimeAgent instance;

    private final UserApp app;
    private final List<TimeCallback> callbacks = new ArrayList<TimeCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Adds 30 seconds to the stored total on each tick, so 60 stored becomes 90. Time
            // counts only while the main looper runs.
            long total = Long.parseLong(app.getSharePrefParamValue("onLineTime", "0")) + THRESHOLD;
            app.setSharePrefParamValue("onLineTime", String.valueOf(total));
            for (TimeCallback callback : callbacks) {
                callback.onTime(total, THRESHOLD);
            }
            handler.postDelayed(this, THRESHOLD * DateUtils.SECOND_IN_MILLIS);
        }
    };

    private DBTOnlineTimeAgent(UserApp app) {
        this.app = app;
        // The first tick comes 30 s after creation, so a run shorter than that adds nothing.
        handler.postDelayed(tick, THRESHOLD * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * The agent of the running app; a new app in the same process gets a new agent.
     */
    public static synchronized DBTOnlineTimeAgent instance() {
        // An agent made for an earlier app is replaced but not stopped; its handler keeps ticking.
        if (instance == null || instance.app != UserApp.curApp()) {
            instance = new DBTOnlineTimeAgent(UserApp.curApp());
        }
        return instance;
    }

    public void addTimeCallbck(TimeCallback callback) {
        // Callbacks run on the main thread. The list is not locked, so add to it from the main
        // thread.
        callbacks.add(callback);
    }
}
