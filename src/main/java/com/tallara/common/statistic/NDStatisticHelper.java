/*
 * Wires two agents from the statistics library to the app: an event tracker fed by reportEvent
 * calls, and a user-info uploader that only reports when the app version changes. init registers
 * both agents. Device fields are collected once, while date and ID fields are rebuilt for each
 * request in Asia/Shanghai time. Each agent gets a RemoteService that posts through Volley, blocks
 * for the reply, and turns it into either "{code:0}" or ServiceUnavailableException. The static
 * fields triggerType and extraData carry values from the public setter methods into the next
 * user-info payload, which then resets them; the last reported version is kept in private
 * SharedPreferences.
 */
package com.tallara.common.statistic;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.newstatistic.DeviceInfoCollector;
import com.pdragon.common.newstatistic.StatisticAgent;
import com.pdragon.common.newstatistic.UserInfoAgent;
import com.pdragon.common.newstatistic.utils.JsonUtils;
import com.pdragon.common.newstatistic.utils.LogUtils;
import com.pdragon.common.newstatistic.utils.RemoteService;
import com.pdragon.common.utils.CryptUtils;
import com.pdragon.common.utils.TypeUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class NDStatisticHelper {

    /**
     * Reason code sent as _trigger_type in the next user-info common params: 1 when no version was
     * saved, 5 when the saved version differs, or whatever setTriggerType passed; getCommonParams
     * resets it to 0 after reading it.
     */
    private static int triggerType;
    /**
     * Extra fields merged into the next user-info payload and then set to null; it starts as an
     * empty object, and the null-or-empty check in getUserInfo treats both states as nothing to
     * merge.
     */
    private static JSONObject extraData = new JSONObject();

    /**
     * Order matters here: the interval provider is set before the agent's init, device fields are
     * gathered once and reused by every getPublicParams call, and user-info reporting is started
     * last.
     */
    public static void init(final Context context) {
        logDebug("初始化SDK");

        //开关日志
        LogUtils.setLogEnabled(UserApp.isShowLog());

        //设置在线参数
        StatisticAgent.getInstance().setIntervalProvider(new StatisticAgent.IntervalProvider() {
            @Override
            public int getSendInterval() {
                // The online config value is read again on each call, so a new remote value
                // applies without re-running init; 20000 is the default handed to
                // TypeUtils.parseInt.
                return TypeUtils.parseInt(BaseActivityHelper.getOnlineConfigParams("ndstatistics_send_interval"),
                        20000);
            }
        });

        //构建公共参数，尽早获取。
        final JSONObject deviceParams = buildDeviceParams(context);

        //初始化sdk
        StatisticAgent.getInstance().init(context, new StatisticAgent.PublicParamsProvider() {
            @Override
            public JSONObject getPublicParams() {
                // 以下代码实现在国内手机都是北京时间
                TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
                // The day string follows Shanghai time (UTC+8) whatever the device zone is, so an
                // event at 17:00 UTC is already stamped with the next calendar day.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                df.setTimeZone(tz);
                String date = df.format(new Date());

                // A new formatter is created to add the time of day, so the zone has to be set on
                // it again below.
                df = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
                long firstTime = UserApp.getFirstInstallTime();
                df.setTimeZone(tz);
                String firstInstallTime = df.format(new Date(firstTime));

                String oaid = BaseActivityHelper.getOAID();
                // A null OAID is sent as an empty string so that the _oaid key is still present.
                if (oaid == null) {
                    oaid = "";
                }

                // Built fresh for each call so that _date reflects the moment of the request
                // rather than the moment of init.
                JSONObject publicParams = new JSONObject();
                try {
                    JsonUtils.merge(deviceParams, publicParams);
                    publicParams.put("_date", date);
                    publicParams.put("_oaid", oaid);
                    publicParams.put("_inst_ver", BaseActivityHelper.getInstallVersion(context));
                    publicParams.put("_fst_time", firstInstallTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return publicParams;
            }
        }, new RemoteService() {
            @Override
            public String performRequest(String url, String data, boolean unUsed, SSLSocketFactory sslSocketFactory) throws IOException, JSONException, ServiceUnavailableException {
                // Only reply codes 0, -1, -2 and -3 count as delivered and are reported to the
                // agent as "{code:0}"; every other code, and a null result from postSync, throws
                // ServiceUnavailableException.
                logDebug("Current request url is ==" + url + ",param is ==" + data);
                Object result = postSync(context, url, data);
                if (result != null) {
                    if (result instanceof String) {
                        int resCode = TypeUtils.parseInt(result, 10);
                        switch (resCode) {
                            case 0:
                            case -1:
                            case -2:
                            case -3:
                                logDebug("Request successful res code is==" + resCode);
                                return "{code:0}";
                            default:
                                logDebug("request successful，but code is not valid");
                                throw new ServiceUnavailableException("Service unavailable");
                        }
                    } else {
                        logDebug("Request successful but res fail");
                        throw new ServiceUnavailableException("Service unavailable");
                    }
                } else {
                    logDebug("Bad Request");
                    throw new ServiceUnavailableException("Service unavailable");
                }
            }
        });

        //开启用户信息上报
        reportUserInfo(context);

    }

    /**
     * Collects identifiers that do not change while the process runs; init calls it once and
     * captures the result for every public-params call.
     */
    private static JSONObject buildDeviceParams(Context context) {
        Map<String, Object> deviceInfos = DeviceInfoCollector.getInstance(context).getDeviceInfo();

        String macAddress = UserApp.getLocalMacAddress(context);
        String androidId = UserApp.getAndroidId();
        String imei = UserApp.getIMEI();
        String imsi = UserApp.getIMSI();
        String deviceSn = UserApp.getCpuId();

        JSONObject publicParams = new JSONObject();
        try {
            publicParams.put("_dbt_id", UserApp.curApp().getUmengAppKey());
            publicParams.put("_dev_id", UserApp.getDeviceId(false));
            publicParams.put("_user_id", "");
            publicParams.put("_mfr", deviceInfos.get("_mfr"));
            publicParams.put("_brand", deviceInfos.get("_brand"));
            publicParams.put("_ori_chnl", UserApp.curApp().getUmengChannel());
            publicParams.put("_chnl", UserApp.getAppChannelStatic());   //二次渠道号
            publicParams.put("_pkg", UserApp.getAppPkgName(context));
            publicParams.put("_mac", macAddress);
            publicParams.put("_ad_id", BaseActivityHelper.getAdzConfigAppId());
            publicParams.put("_imei", imei);
            publicParams.put("_imsi", imsi);
            publicParams.put("_devsn", deviceSn);
            publicParams.put("_andr_id", androidId);
            // In org.json, putting null removes the key, so _idfa and _idfv never appear;
            // likewise, any identifier above that comes back null is left out of the object.
            publicParams.put("_idfa", null);
            publicParams.put("_idfv", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return publicParams;
    }

    /**
     * Per-event fields: the launch-day count and version name, plus the caller's custom fields
     * when customParams is not null.
     */
    private static JSONObject buildEventParams(Context context, JSONObject customParams) {

        int day = BaseActivityHelper.getLauncherDays(context);
        JSONObject publicParams = new JSONObject();
        try {
            publicParams.put("_day", day);
            publicParams.put("_app_ver", UserApp.getVersionName(context));
            if (customParams != null) {
                JsonUtils.merge(customParams, publicParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return publicParams;
    }

    /**
     * Uses UserApp.curApp() as the context, so callers need no Context of their own.
     */
    public static void reportEvent(String eventId) {
        //构建公共参数
        JSONObject params = buildEventParams(UserApp.curApp(), null);
        //上报事件
        StatisticAgent.getInstance().trackEvent(eventId, params);
    }

    /**
     * If customParams is not valid JSON, the event is dropped entirely rather than sent without
     * its data; only a log line records it.
     */
    public static void reportEventWithData(String eventId, String customParams) {

        JSONObject paramsObj;
        try {
            paramsObj = new JSONObject(customParams);
            //构建公共参数
            JSONObject params = buildEventParams(UserApp.curApp(), paramsObj);
            //上报事件
            StatisticAgent.getInstance().trackEvent(eventId, params);

        } catch (JSONException e) {
            e.printStackTrace();
            logDebug("Json Format Error!");
        }
    }


    /**
     * Blocks the calling thread on RequestFuture.get until Volley delivers a response or an error;
     * calling it on the main thread would block the thread that Volley delivers results to.
     */
    private static Object postSync(Context context, String url, final String params) {

        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                future,
                future
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body, so the payload travels encoded in
                // ENCODE_DATA together with a signature computed over the raw string.
                return buildSignedParams(params);
            }
        };

        // Volley grows the timeout by timeout times 10 on each retry: 5000, then 55000, 605000 and
        // 6655000 ms. Across the four attempts, a failing post can therefore block for about 7.3
        // million ms, roughly two hours.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 10.0f));
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);

        try {
            // get has no timeout, and any failure, whether an interrupt or a wrapped Volley error,
            // becomes null, which performRequest reports as "Bad Request".
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Event-API form fields with apiVer 2.2; if signing throws, the map is still returned, just
     * without a sign entry.
     */
    private static Map<String, String> buildSignedParams(String in_params) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVer", "2.2");
        params.put("ENCODE_DATA", CryptUtils.encode(in_params));
        try {
            params.put("sign", CryptUtils.sign(in_params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    static void logDebug(String msg) {
        UserApp.LogD("DBT-" + NDStatisticHelper.class.getSimpleName(), msg);
    }

    /**
     * Adds a suffix to the logDebug tag so that user-info traffic can be told apart in the log.
     */
    static void logUserInfo(String msg) {
        UserApp.LogD("DBT-"+NDStatisticHelper.class.getSimpleName() + "【User Info】", msg);
    }


    /**
     * Enables the uploader and then registers four callbacks with it: common params, the user-info
     * body, the version-based report condition, and the transport.
     */
    static void reportUserInfo(final Context context) {

        //开启用户信息上传功能
        UserInfoAgent.getInstance().setEnabled(true);

        UserInfoAgent.getInstance().init(context, new UserInfoAgent.CommonParamsProvider() {
            @Override
            public JSONObject getCommonParams() {
                JSONObject publicParams = new JSONObject();
                try {
                    publicParams.put("_dev_id", UserApp.getDeviceId(false));
                    publicParams.put("_dbt_id", UserApp.curApp().getUmengAppKey());
                    publicParams.put("apiver", "3.1");
                    // triggerType is read and then reset in the same call, so each reason code is
                    // attached to at most one payload.
                    publicParams.put("_trigger_type", triggerType);
                    resetTriggerType();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return publicParams;
            }
        }, new UserInfoAgent.UserInfoProvider() {
            @Override
            public JSONObject getUserInfo() {
                JSONObject userInfo = new JSONObject();

                // emptyToNull turns empty strings into null, and putting null drops the key, so
                // empty identifiers are left out instead of being sent as "".
                String macAddress = emptyToNull(UserApp.getLocalMacAddress(context));
                String imei = emptyToNull(UserApp.getIMEI());
                String imsi = emptyToNull(UserApp.getIMSI());
                String afid = emptyToNull(UserApp.getAppsflyerId());
                String afsource = emptyToNull(UserApp.getAppsflyerMedia());
                String afcampaign = emptyToNull(UserApp.getAppsflyerCamp());

                // 以下代码实现在国内手机都是北京时间
                TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
                // This install time uses the dashed format, unlike the compact yyyyMMdd HH:mm:ss
                // form in the event public params.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                long firstTime = UserApp.getFirstInstallTime();
                df.setTimeZone(tz);
                String firstInstallTime = df.format(new Date(firstTime));

                Map<String, Object> deviceInfos = DeviceInfoCollector.getInstance(context).getDeviceInfo();

                try {
                    userInfo.put("_pkg", UserApp.getAppPkgName(context));
                    userInfo.put("_app_version", UserApp.getVersionName(context));
                    userInfo.put("_chnl", UserApp.getAppChannelStatic());
                    userInfo.put("_manufacturer", deviceInfos.get("_mfr"));
                    userInfo.put("afid", afid);
                    userInfo.put("afsource", afsource);
                    userInfo.put("afcampaign", afcampaign);
                    userInfo.put("lang", UserApp.getOsLanguage(context));
                    userInfo.put("zone", UserApp.getOsTimeZone(context)); //系统UTC时区 tz
                    userInfo.put("_ad_id", BaseActivityHelper.getAdzConfigAppId());
                    userInfo.put("_andr_id", UserApp.getAndroidId()); //android ID
                    userInfo.put("_dev_model", deviceInfos.get("_dev_model")); //手机型号
                    userInfo.put("_imei", imei);
                    userInfo.put("_imsi", imsi);
                    userInfo.put("_inst_time", firstInstallTime);
                    userInfo.put("_inst_ver", BaseActivityHelper.getInstallVersion(context));
                    userInfo.put("_mac", macAddress);
                    userInfo.put("_ori_chnl", UserApp.curApp().getUmengChannel());
                    userInfo.put("_os_type", 1);
                    userInfo.put("_dev_type", 1);
                    userInfo.put("_os_version", deviceInfos.get("_os_ver"));
                    userInfo.put("_region", UserApp.getOsCountryCode(context));
                    // extraData is merged once and then nulled; a later setTriggerTypeWithData
                    // call creates a new object.
                    if (extraData != null && extraData.length() > 0) {
                        JsonUtils.merge(extraData, userInfo);

                        clearExtraData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return userInfo;
            }
        }, new UserInfoAgent.ReportCondition() {
            @Override
            public boolean shouldReport() {
                // isVersionChanged also sets triggerType, which getCommonParams reads and resets,
                // so the 1 or 5 only reaches a payload if common params are built after this
                // check.
                return isVersionChanged(context);
            }

            @Override
            public void onReported() {
                // Saving the current version makes shouldReport return false until the version
                // name changes again.
                updateSavedVersion(context);
            }
        }, new RemoteService() {
            @Override
            public String performRequest(String url, String data, boolean unUsed, SSLSocketFactory sslSocketFactory) throws IOException, JSONException, ServiceUnavailableException {
                logUserInfo("Current request url is ==" + url + ",param is ==" + data);
                Object result = postUserInfo(context, url, data);
                // The reply must be a JSON object with a "code" field. getString turns numbers
                // into strings, so {"code":3001} is accepted like {"code":"3001"}, while
                // {"code":0} gives "0" and throws. A missing code field raises JSONException from
                // getString rather than ServiceUnavailableException.
                if (result != null) {
                    if (result instanceof String) {
                        JSONObject respJson = null;
                        try {
                            respJson = new JSONObject((String) result);
                        } catch (JSONException e) {
                            logUserInfo("request successful，but response is not valid date format.");
                            throw new ServiceUnavailableException("Service unavailable");
                        }
                        String resCode = respJson.getString("code");
                        switch (resCode) {
                            case "0000":
                            case "3001":
                            case "3009":
                            case "9999":
                                logUserInfo("Request successful res code is==" + resCode);
                                return "{code:0}";
                            default:
                                logUserInfo("request successful，but code is not valid");
                                throw new ServiceUnavailableException("Service unavailable");
                        }
                    } else {
                        logUserInfo("Request successful but res fail");
                        throw new ServiceUnavailableException("Service unavailable");
                    }
                } else {
                    logUserInfo("Bad Request");
                    throw new ServiceUnavailableException("Service unavailable");
                }
            }
        });
    }

    /**
     * Maps both null and "" to null.
     */
    private static String emptyToNull(String text) {
        if (text == null || text.equals(""))
            return null;
        return text;
    }

    /**
     * Opened lazily by whichever accessor runs first, then cached for the life of the process.
     */
    private static SharedPreferences prefs;

    private static void saveRequestVersion(Context context, String version) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE);
        }
        prefs.edit().putString("Request_Version_Key", version).apply();
    }

    private static String loadRequestVersion(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE);
        }
        return prefs.getString("Request_Version_Key", null);
    }

    /**
     * Traced cases: with nothing saved, it sets triggerType to 1 and returns true; with "1.2.0"
     * saved and "1.3.0" current, it sets 5 and returns true; with equal names, it returns false
     * and leaves triggerType unchanged.
     */
    private static boolean isVersionChanged(Context context) {
        String saved_version = loadRequestVersion(context);
        String current_version = UserApp.getVersionName(context);
        if (saved_version == null) {
            triggerType = 1;
            return true;
        }
        if (!saved_version.equals(current_version)) {
            triggerType = 5;
            return true;
        }
        return false;
    }

    /**
     * Writes only when the stored version is missing or differs; apply() persists the change
     * asynchronously.
     */
    private static void updateSavedVersion(Context context) {
        String saved_version = loadRequestVersion(context);
        String current_version = UserApp.getVersionName(context);
        if (saved_version == null || !saved_version.equals(current_version)) {
            saveRequestVersion(context, current_version);
        }
    }

    private static void resetTriggerType() {
        triggerType = 0;
    }

    private static void clearExtraData() {
        extraData = null;
    }

    /**
     * Same blocking post and retry behaviour as postSync, but it builds its form with
     * buildUserInfoParams, which has no apiVer field; the user-info API version travels inside the
     * payload as apiver 3.1.
     */
    private static Object postUserInfo(Context context, String url, final String params) {

        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                future,
                future
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildUserInfoParams(params);
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 10.0f));
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);

        try {
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Map<String, String> buildUserInfoParams(String in_params) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ENCODE_DATA", CryptUtils.encode(in_params));
        try {
            params.put("sign", CryptUtils.sign(in_params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The reason code stays in triggerType until the agent next builds common params.
     */
    public static void setTriggerType(int t) {
        triggerType = t;
        UserInfoAgent.getInstance().requestReport();
    }

    /**
     * If data is not valid JSON, both fields are reset and no report is requested; valid data is
     * sent once and then cleared by getUserInfo.
     */
    public static void setTriggerTypeWithData(int t, String data) {
        triggerType = t;
        try {
            extraData = new JSONObject(data);

            UserInfoAgent.getInstance().requestReport();

        } catch (JSONException e) {
            resetTriggerType();
            clearExtraData();
            e.printStackTrace();
        }
    }
}
