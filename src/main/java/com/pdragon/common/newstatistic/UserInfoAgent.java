/*
 * Builds the user-info report from the common parameters overlaid with the user info, and posts it
 * to STAT_SERVER_URL plus "/userinfo" on a single worker thread. setEnabled(true) must come before
 * init; otherwise init and requestReport do nothing. init reports at once when the condition says
 * so, and requestReport queues another report. onReported is called only after an upload returns
 * without throwing, so after a failed upload the condition can ask again at a later init.
 */
package com.pdragon.common.newstatistic;

import android.content.Context;

import com.pdragon.common.UserApp;
import com.pdragon.common.newstatistic.utils.JsonUtils;
import com.pdragon.common.newstatistic.utils.LogUtils;
import com.pdragon.common.newstatistic.utils.RemoteService;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the user-info report when its condition holds at init, or when one is requested.
 */
public class UserInfoAgent {

    private static final String TAG = "DBT-UserInfoAgent";

    private static final UserInfoAgent INSTANCE = new UserInfoAgent();

    public interface CommonParamsProvider {
        JSONObject getCommonParams();
    }

    public interface UserInfoProvider {
        JSONObject getUserInfo();
    }

    public interface ReportCondition {
        boolean shouldReport();

        void onReported();
    }

    private boolean enabled;
    private CommonParamsProvider commonParamsProvider;
    private UserInfoProvider userInfoProvider;
    private ReportCondition reportCondition;
    private RemoteService remoteService;
    private String url;
    private ExecutorService executor;

    public static UserInfoAgent getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Takes the providers and a new report thread, then reports when the condition holds.
     */
    public synchronized void init(Context context, CommonParamsProvider commonParamsProvider, UserInfoProvider userInfoProvider,
                                  ReportCondition reportCondition, RemoteService remoteService) {
        if (!enabled) {
            return;
        }
        this.commonParamsProvider = commonParamsProvider;
        this.userInfoProvider = userInfoProvider;
        this.reportCondition = reportCondition;
        this.remoteService = remoteService;
        url = UserApp.getMetaData(context, "STAT_SERVER_URL") + "/userinfo";
        if (executor != null) {
            // The old executor still runs any report already queued on it; that task reads the
            // fields when it runs, so it uses the providers set by this init.
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        if (reportCondition.shouldReport()) {
            report();
        }
    }

    public synchronized void requestReport() {
        // executor stays null until an enabled init has run, so a request made before that is
        // dropped, not queued.
        if (enabled && executor != null) {
            report();
        }
    }

    /**
     * Runs off the caller's thread: performRequest blocks until the answer is delivered.
     */
    private void report() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = commonParamsProvider.getCommonParams();
                    // User-info keys replace common keys of the same name.
                    JsonUtils.merge(userInfoProvider.getUserInfo(), data);
                    remoteService.performRequest(url, data.toString(), false, null);
                    // This is skipped when performRequest throws, so the condition is not told of
                    // an upload that failed.
                    reportCondition.onReported();
                } catch (Exception e) {
                    LogUtils.d(TAG, "User info not reported: " + e);
                }
            }
        });
    }
}
