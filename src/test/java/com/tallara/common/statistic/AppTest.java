package com.tallara.common.statistic;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StatServer;

/**
 * Each test runs the app that Robolectric starts from the manifest (UserApp) against the
 * statistics server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by every test class. Tests that stop it put a new server here, and later tests use
     * that one.
     */
    static StatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Created only when no earlier class made one, so all test classes talk to the same
        // server.
        if (server == null) {
            server = new StatServer();
        }
    }

    @After
    public void endApp() throws Exception {
        // NDStatisticHelper keeps the preferences of the process's first start; each test's app
        // has new ones.
        Field prefs = NDStatisticHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Only the bodies the server received are cleared. Events still queued in the app's agent
        // carry over to the next test.
        server.events.clear();
        server.userInfos.clear();
    }

    /** Runs the app's main looper while its clock advances by the given seconds. */
    static void runApp(int seconds) throws InterruptedException {
        // Two half-second steps per simulated second. The short sleep gives the send and report
        // threads time to run between steps.
        for (int i = 0; i < seconds * 2; i++) {
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Runs the app until the lookup finds something. */
    static <T> T await(Callable<T> lookup) throws Exception {
        // At most 400 rounds of one simulated second each before the test fails.
        for (int i = 0; i < 400; i++) {
            T found = lookup.call();
            if (found != null) {
                return found;
            }
            runApp(1);
        }
        throw new AssertionError("Not received in time");
    }

    /** The requests that the app's Volley queue takes from now on. */
    static List<Request<?>> watchRequests() throws Exception {
        // Reached by reflection, since VolleySingleton does not expose its queue.
        Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        final List<Request<?>> requests = new CopyOnWriteArrayList<Request<?>>();
        ((RequestQueue) queue.get(VolleySingleton.getInstance(RuntimeEnvironment.getApplication())))
                .addRequestEventListener(new RequestQueue.RequestEventListener() {
                    @Override
                    public void onRequestEvent(Request<?> request, int event) {
                        // Only newly queued requests are recorded; completions and other events
                        // are ignored.
                        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                            requests.add(request);
                        }
                    }
                });
        return requests;
    }

    /** After a timeout, the request to the path waits 55 s, not hours, for its next try. */
    static void assertRetriedWithinAMinute(List<Request<?>> requests, String path) throws Exception {
        for (Request<?> request : requests) {
            // Only the first request to the path is checked.
            if (request.getUrl().endsWith(path)) {
                RetryPolicy policy = request.getRetryPolicy();
                // retry changes the state of this request's own policy, and getCurrentTimeout then
                // reports the timeout of the next try.
                policy.retry(new TimeoutError());
                assertEquals(55000, policy.getCurrentTimeout());
                return;
            }
        }
        throw new AssertionError("No request to " + path);
    }

    /** The events the server received, in order. */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String body : server.events) {
            // Each body is one batch: the JSON array that StatisticAgent sends.
            JSONArray batch = new JSONArray(body);
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    static List<JSONObject> events(String eventId) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : events()) {
            if (eventId.equals(event.getString("_event_id"))) {
                found.add(event);
            }
        }
        return found;
    }

    static JSONObject awaitEvent(final String eventId) throws Exception {
        return await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                List<JSONObject> found = events(eventId);
                // A null result tells await to keep running the app; otherwise the first match is
                // returned.
                return found.isEmpty() ? null : found.get(0);
            }
        });
    }
}
