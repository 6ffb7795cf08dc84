/*
 * Turns online-time ticks and numeric event tags into statistics events through NDStatisticHelper;
 * the time event carries its total and tick length as JSON text.
 */
package com.tallara.common.statistic;

/**
 * Reports the online-time events through NDStatisticHelper.
 */
public class OnLineEventReporter {

    public static void reportOnlineTime(Long onLineTime, int threshold) {
        NDStatisticHelper.reportEventWithData("online_time",
                "{\"time\":" + onLineTime + ",\"threshold\":" + threshold + "}");
    }

    public static void reportEvent(int eventTag) {
        NDStatisticHelper.reportEvent(String.valueOf(eventTag));
    }
}
