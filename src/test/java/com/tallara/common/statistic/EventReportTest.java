/*
 * Tests the event path in the running app: events reach the server with the public parameters,
 * stay queued through a server outage, and get a short retry delay.
 */
package com.tallara.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubs.StatServer;

public class EventReportTest extends AppTest {

    @Test
    public void eventsArriveWithPublicAndCustomParams() throws Exception {
        NDStatisticHelper.reportEvent("level_start");
        // Its data is not JSON, so the test expects no such event on the server while the other
        // two still arrive.
        NDStatisticHelper.reportEventWithData("broken", "not json");
        NDStatisticHelper.reportEventWithData("level_end", "{\"score\":42}");

        JSONObject plain = awaitEvent("level_start");
        JSONObject withData = awaitEvent("level_end");
        assertEquals(42, withData.getInt("score"));
        for (JSONObject event : new JSONObject[]{plain, withData}) {
            assertEquals("sample_umeng_key", event.getString("_dbt_id"));
            assertEquals("com.tallara.statistic", event.getString("_pkg"));
            assertEquals("1.0.0", event.getString("_app_ver"));
            assertTrue(event.getString("_date").matches("\\d{8}"));
            assertTrue(event.has("_day"));
        }
        assertTrue(events("broken").isEmpty());
    }

    @Test
    public void eventStaysQueuedWhileTheServerIsDown() throws Exception {
        server.stop();
        NDStatisticHelper.reportEvent("offline");
        // Send attempts fail against the stopped server during these 25 seconds; the event must
        // stay queued and reach the new server afterwards.
        runApp(25);
        server = new StatServer();
        awaitEvent("offline");
    }

    @Test
    public void aTimedOutReportIsRetriedWithinAMinute() throws Exception {
        List<Request<?>> requests = watchRequests();
        NDStatisticHelper.reportEvent("retry");
        awaitEvent("retry");
        // Checked after the event has arrived, so that the listener has already seen the /event
        // request.
        assertRetriedWithinAMinute(requests, "/event");
    }
}
