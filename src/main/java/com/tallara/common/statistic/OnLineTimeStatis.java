package com.tallara.common.statistic;

import java.util.ArrayList;

/**
 * The asset AppUserTimeConfig.json: the online-time marks of phones and of pads, read by Gson.
 */
public class OnLineTimeStatis {

    /**
     * Gson fills these by field name, so they must match the JSON keys. A list missing from the
     * file stays null.
     */
    private ArrayList<EventItem> phone;
    private ArrayList<EventItem> pad;

    public ArrayList<EventItem> getPhone() {
        return phone;
    }

    public ArrayList<EventItem> getPad() {
        return pad;
    }

    public static class EventItem {

        /**
         * Minutes, may be fractional.
         */
        private double minTime;
        private ArrayList<String> events;

        public double getMinTime() {
            return minTime;
        }

        public ArrayList<String> getEvents() {
            return events;
        }
    }
}
