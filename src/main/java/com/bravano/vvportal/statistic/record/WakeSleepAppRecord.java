package com.bravano.vvportal.statistic.record;

/**
 * The app brought to the front or sent to the back (wake_sleep_app table).
 */
public class WakeSleepAppRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int openClose;

    public WakeSleepAppRecord(String operationId, int userId, long actionTime, int openClose) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.openClose = openClose;
    }
}
