package com.bravano.vvportal.statistic.record;

/**
 * The app brought to the front or sent to the back (wake_sleep_app table).
 */
public class WakeSleepAppRecord extends StatisticRecord {

    public int openClose;

    public WakeSleepAppRecord(String operationId, int userId, long actionTime, int openClose) {
        super(operationId, userId, actionTime);
        this.openClose = openClose;
    }
}
