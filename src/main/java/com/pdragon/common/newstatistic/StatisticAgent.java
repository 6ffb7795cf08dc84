/*
 * Collects tracked events in a memory queue and uploads them from a dedicated HandlerThread, one
 * JSON array per send interval, to the STAT_SERVER_URL meta-data plus "/event". trackEvent builds
 * each event from the public parameters, the caller's parameters, an id and a timestamp. send
 * copies the queue and removes those events only after performRequest returns without throwing, so
 * a refused or unreachable server leaves them for the next round. setIntervalProvider must be
 * called before init, which reads the interval at once, and init before trackEvent, which uses the
 * public-params provider.
 */
package com.pdragon.common.newstatistic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.pdragon.common.UserApp;
import com.pdragon.common.newstatistic.utils.JsonUtils;
import com.pdragon.common.newstatistic.utils.LogUtils;
import com.pdragon.common.newstatistic.utils.RemoteService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues events and sends them in batches, every send interval, from a thread of its own.
 */
public class StatisticAgent {

    private static final String TAG = "DBT-StatisticAgent";

    private static final StatisticAgent INSTANCE = new StatisticAgent();

    public interface IntervalProvider {
        /**
         * Milliseconds between two sends.
         */
        int getSendInterval();
    }

    public interface PublicParamsProvider {
        JSONObject getPublicParams();
    }

    /**
     * Guarded by its own monitor, because trackEvent adds from any thread while the send thread
     * copies and trims the list.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private IntervalProvider intervalProvider;
    private PublicParamsProvider publicParamsProvider;
    private RemoteService remoteService;
    private String url;
    private HandlerThread sendThread;

    public static StatisticAgent getInstance() {
        return INSTANCE;
    }

    public void setIntervalProvider(IntervalProvider intervalProvider) {
        this.intervalProvider = intervalProvider;
    }

    /**
     * Takes the providers and starts a new send thread; a thread of an earlier init stops.
     */
    public synchronized void init(Context context, PublicParamsProvider publicParamsProvider, RemoteService remoteService) {
        this.publicParamsProvider = publicParamsProvider;
        this.remoteService = remoteService;
        url = UserApp.getMetaData(context, "STAT_SERVER_URL") + "/event";
        if (sendThread != null) {
            // quit drops the old looper's pending tick, so only one send loop runs after a
            // re-init; events queued earlier stay in the shared list and go out with the new loop.
            sendThread.quit();
        }
        sendThread = new HandlerThread("StatisticAgent");
        sendThread.start();
        final Handler handler = new Handler(sendThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send();
                // Re-posts itself after each send and reads the interval anew each time, so a
                // changed interval applies from the next round; with 10000 ms the first send comes
                // about 10 s after init, and each later one about 10 s after the previous send
                // ends.
                handler.postDelayed(this, intervalProvider.getSendInterval());
            }
        }, intervalProvider.getSendInterval());
    }

    public void trackEvent(String eventId, JSONObject params) {
        JSONObject event = publicParamsProvider.getPublicParams();
        try {
            // The caller's keys go over the public ones, so a custom key with a public name
            // replaces it; _event_id and _time are put last and win over both.
            JsonUtils.merge(params, event);
            event.put("_event_id", eventId);
            event.put("_time", System.currentTimeMillis());
        } catch (JSONException e) {
            LogUtils.d(TAG, "Event not queued: " + e);
            return;
        }
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Sends all queued events as one array; they leave the queue only when the server took them.
     */
    private void send() {
        List<JSONObject> batch;
        synchronized (events) {
            batch = new ArrayList<JSONObject>(events);
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            remoteService.performRequest(url, new JSONArray(batch).toString(), false, null);
            synchronized (events) {
                // Only the first batch.size() entries are removed, because events that trackEvent
                // added during the upload sit after them and must stay: if 3 were copied and 2
                // arrived meanwhile, those 2 remain.
                events.subList(0, batch.size()).clear();
            }
            LogUtils.d(TAG, "Sent " + batch.size() + " events");
        } catch (Exception e) {
            LogUtils.d(TAG, "Send failed, " + batch.size() + " events kept: " + e);
        }
    }
}
