/*
 * Tests the user-info upload. A first start reports with trigger type 1 and saves the app version
 * in the NSStatistics_StatisticHelper preferences, and an older saved version makes init report
 * type 5 until an upload succeeds. Explicit trigger types report with optional extra data, and a
 * timed-out upload gets a short retry.
 */
package com.tallara.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.StatServer;

public class UserInfoReportTest extends AppTest {

    private static SharedPreferences versionPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE);
    }

    /**
     * Polls the bodies the server received for the first report with the given _trigger_type.
     */
    private static JSONObject awaitUserInfo(final int triggerType) throws Exception {
        return await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                for (String body : server.userInfos) {
                    JSONObject report = new JSONObject(body);
                    if (report.getInt("_trigger_type") == triggerType) {
                        return report;
                    }
                }
                return null;
            }
        });
    }

    private static void awaitSavedVersion(final String version) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns null rather than false so that await keeps polling until the saved
                // version matches.
                return version.equals(versionPrefs().getString("Request_Version_Key", null)) ? true : null;
            }
        });
    }

    @Test
    public void firstStartReportsOnceAndSavesTheVersion() throws Exception {
        JSONObject report = awaitUserInfo(1);
        assertEquals("com.tallara.statistic", report.getString("_pkg"));
        assertEquals("1.0.0", report.getString("_app_version"));
        assertEquals("sample_umeng_key", report.getString("_dbt_id"));
        assertEquals(1, report.getInt("_os_type"));
        assertEquals("en", report.getString("lang"));
        assertEquals(android.os.Build.MANUFACTURER, report.getString("_manufacturer"));
        awaitSavedVersion("1.0.0");

        // A second init with the version already saved must not report again; five seconds of app
        // time give it the chance to.
        NDStatisticHelper.init(RuntimeEnvironment.getApplication());
        runApp(5);
        assertEquals(1, server.userInfos.size());
    }

    @Test
    public void versionChangeReportsAgainUntilAnUploadSucceeds() throws Exception {
        awaitSavedVersion("1.0.0");
        // commit writes synchronously, so the older version is in place before the next init reads
        // it.
        versionPrefs().edit().putString("Request_Version_Key", "0.9").commit();
        server.stop();
        NDStatisticHelper.init(RuntimeEnvironment.getApplication());
        runApp(5);
        // With the server stopped the upload fails, so the saved version stays at 0.9.
        assertEquals("0.9", versionPrefs().getString("Request_Version_Key", null));

        server = new StatServer();
        NDStatisticHelper.init(RuntimeEnvironment.getApplication());
        // Type 5 is the version-change report the test expects once the server is back.
        awaitUserInfo(5);
        awaitSavedVersion("1.0.0");
    }

    @Test
    public void triggerTypesAreReportedAndExtraDataGoesOnce() throws Exception {
        awaitUserInfo(1);
        NDStatisticHelper.setTriggerType(3);
        awaitUserInfo(3);
        NDStatisticHelper.setTriggerTypeWithData(4, "{\"stage\":\"boss\"}");
        assertEquals("boss", awaitUserInfo(4).getString("stage"));
        NDStatisticHelper.setTriggerTypeWithData(6, "not json");
        // The stage data sent with type 4 must not carry over into the type 7 report.
        NDStatisticHelper.setTriggerType(7);
        assertFalse(awaitUserInfo(7).has("stage"));
        // Reports 1, 3, 4 and 7: none for the text that is not a JSON object.
        assertEquals(4, server.userInfos.size());
    }

    @Test
    public void aTimedOutUploadIsRetriedWithinAMinute() throws Exception {
        awaitUserInfo(1);
        // Listening starts after the first report, so the watched requests include the type 3
        // upload.
        List<Request<?>> requests = watchRequests();
        NDStatisticHelper.setTriggerType(3);
        awaitUserInfo(3);
        assertRetriedWithinAMinute(requests, "/userinfo");
    }
}
