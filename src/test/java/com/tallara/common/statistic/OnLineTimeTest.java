/*
 * Tests the online-time reports: an online_time event every 30 seconds with the running total,
 * with the phone or pad list of marks deciding which numbered events follow which totals.
 */
package com.tallara.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pdragon.common.UserApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

public class OnLineTimeTest extends AppTest {

    /**
     * Waits for the online_time event whose total equals the given seconds, so 30, 60 and 90 are
     * three successive ticks.
     */
    private static JSONObject awaitOnlineTime(final long seconds) throws Exception {
        return await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                for (JSONObject event : events("online_time")) {
                    if (event.getLong("time") == seconds) {
                        return event;
                    }
                }
                return null;
            }
        });
    }

    /** The event reported just before the given one. */
    private static JSONObject before(String eventId) throws Exception {
        List<JSONObject> events = events();
        // Starts at 1 because the first event has no predecessor; only the first match counts.
        for (int i = 1; i < events.size(); i++) {
            if (eventId.equals(events.get(i).getString("_event_id"))) {
                return events.get(i - 1);
            }
        }
        throw new AssertionError(eventId + " not reported");
    }

    @Test
    public void phoneReportsOnlineTimeAndEachItemOnce() throws Exception {
        assertEquals(30, awaitOnlineTime(30).getInt("threshold"));
        awaitOnlineTime(60);
        awaitOnlineTime(90);
        awaitOnlineTime(300);

        // The test expects 1001 right after the 60 s report, 1002 after the 150 s one, and 1003
        // straight after 1002.
        assertEquals(60, before("1001").getLong("time"));
        assertEquals(150, before("1002").getLong("time"));
        assertEquals("1002", before("1003").getString("_event_id"));
        for (String eventId : new String[]{"1001", "1002", "1003"}) {
            assertEquals(1, events(eventId).size());
        }
        assertTrue(events("2001").isEmpty());
        // The test expects "2" in the liveTimeUpedCount preference at this point.
        assertEquals("2", UserApp.curApp().getSharePrefParamValue("liveTimeUpedCount", "0"));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenUsesThePadList() throws Exception {
        awaitOnlineTime(150);
        assertEquals(60, before("2001").getLong("time"));
        assertTrue(events("1001").isEmpty());
    }
}
