/*
 * Reads milestone rules from the AppUserTimeConfig.json asset and reports the events set for each
 * milestone once accumulated online time reaches it. start picks the pad or phone rule list,
 * restores how many milestones were already reported from shared prefs, and registers a callback
 * with the online-time agent. On each tick, the callback forwards the time to OnLineEventReporter
 * and then handles at most one matching milestone, saving the new count.
 */
package com.tallara.common.statistic;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.Log;

import com.google.gson.Gson;
import com.pdragon.common.UserApp;
import com.pdragon.common.onlinetime.DBTOnlineTimeAgent;
import com.pdragon.common.onlinetime.TimeCallback;
import com.pdragon.common.utils.TypeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 用户在线时长统计
 */

public class OnLineTimeHelper {

    private static String TAG = "DBT-OnLineTimeHelper";


    /**
     * 开始在线时长统计
     */
    public void start(Context context) {
        OnLineTimeStatis onLineTimeStatis = loadConfig();

        ArrayList<OnLineTimeStatis.EventItem> configList = new ArrayList<OnLineTimeStatis.EventItem>();


        if (onLineTimeStatis != null) {
            //判度是否应用大屏幕的数据
            if (onLineTimeStatis.getPad() != null && !onLineTimeStatis.getPad().isEmpty() && isTablet(UserApp.curApp())) {
                logInfo("判断类型是平板，启用平板的配置数据");
                configList = onLineTimeStatis.getPad();
            } else {
                logInfo("判断类型是手机，启用手机的配置数据");
                configList = onLineTimeStatis.getPhone();
            }
        }

        logInfo("配置的的数据条数：" + configList.size());

        // The count is stored as a string, with "0" on first run, and parsed with Integer.valueOf.
        String uuc = UserApp.curApp().getSharePrefParamValue("liveTimeUpedCount", "0");
        logInfo("已上传的数据条数：" + uuc);
        int liveTimeUpedCount = Integer.valueOf(uuc);

        //开启在线时长统计
        DBTOnlineTimeAgent.instance().addTimeCallbck(new OnLineTimeCallback(configList,liveTimeUpedCount));
    }



    /**
     * Returns null when the asset cannot be read; start then keeps the empty list, and the
     * callback finds 0 == 0 and only reports online time.
     */
    private OnLineTimeStatis loadConfig() {
        //读取配置
        String json = "";
        try {
            AssetManager am = UserApp.curApp().getAssets();

            InputStream input = am.open("AppUserTimeConfig.json");
            InputStreamReader inputStreamReader = new InputStreamReader(input);

            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;

                while ((line = reader.readLine()) != null) {
                    json += line;
                }
            }

            logInfo("解析配置数据成功："+json);
            // 解析数据
            return new Gson().fromJson(json, OnLineTimeStatis.class);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }





    /**
     * 在线时长回调
     */
    private class OnLineTimeCallback implements TimeCallback {

        private ArrayList<OnLineTimeStatis.EventItem> eventItems;
        /**
         * Counts milestones reported across runs, not which ones, so completion is judged by the
         * count alone.
         */
        private int uploadedCount;

        private OnLineTimeCallback(ArrayList<OnLineTimeStatis.EventItem> eventItems,int uploadedCount) {
            this.uploadedCount = uploadedCount;
            this.eventItems = eventItems;
        }

        @Override
        public void onTime(Long onLineTime, int threshold) {
            OnLineEventReporter.reportOnlineTime(onLineTime, threshold);

            //判断数据是否都已经统计完
            if (eventItems.size() == uploadedCount) {
                logInfo("数据已上报完成");
                return;
            }

            //循环判断，是否有匹配的点需要上传。
            for (OnLineTimeStatis.EventItem item : eventItems) {
                // The threshold-wide window accepts minTime * 60 in (onLineTime - threshold,
                // onLineTime]. With minTime 5 and threshold 60, the value 300 matches any
                // onLineTime from 300 to 359.
                double itemT = item.getMinTime() * 60.0;
                if (itemT > onLineTime - threshold && itemT <= onLineTime) {
                    logInfo("捕获配置数据与当前在线时长一致开始统计");
                    //捕获，取出所有事件，开始统计
                    ArrayList<String> tags = item.getEvents();
                    for (String tag : tags) {
                        int eventTag = TypeUtils.parseInt(tag, 0);
                        OnLineEventReporter.reportEvent(eventTag);
                    }

                    //成功统计，退出循环，上传数据条数 +1
                    uploadedCount++;
                    UserApp.curApp().setSharePrefParamValue("liveTimeUpedCount", uploadedCount + "");
                    logInfo("总上报的数量："+uploadedCount);
                    logInfo("剩余报的数量："+(eventItems.size() - uploadedCount));
                    break;
                }
            }

        }
    }



    /**
     * True for the large and xlarge screen size buckets.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    protected static void logInfo(String msg) {
        Log.i(TAG,msg);
    }

}
