package com.pdragon.common.onlinetime;

/**
 * DBTOnlineTimeAgent calls this on the main thread, once per tick.
 */
public interface TimeCallback {

    /**
     * @param onLineTime the app's total online time in seconds
     * @param threshold  the seconds counted by this tick
     */
    void onTime(Long onLineTime, int threshold);
}
