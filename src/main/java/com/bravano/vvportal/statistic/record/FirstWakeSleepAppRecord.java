package com.bravano.vvportal.statistic.record;

/**
 * The first start of a version (first_wake_sleep_app table): open_or_close and the version it came from.
 */
public class FirstWakeSleepAppRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int originChannel;
    public String originVersion;

    public FirstWakeSleepAppRecord(String operationId, int userId, long actionTime, int originChannel,
                                   String originVersion) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.originChannel = originChannel;
        this.originVersion = originVersion;
    }
}
