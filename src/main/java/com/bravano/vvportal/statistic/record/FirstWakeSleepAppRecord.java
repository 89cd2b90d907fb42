package com.bravano.vvportal.statistic.record;

/**
 * The first start of a version (first_wake_sleep_app table): open_or_close and the version it came from.
 */
public class FirstWakeSleepAppRecord extends StatisticRecord {

    public int originChannel;
    public String originVersion;

    public FirstWakeSleepAppRecord(String operationId, int userId, long actionTime, int originChannel,
                                   String originVersion) {
        super(operationId, userId, actionTime);
        this.originChannel = originChannel;
        this.originVersion = originVersion;
    }
}
