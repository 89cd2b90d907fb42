package com.bravano.vvportal.statistic.record;

/**
 * What every statistics record holds: the app identity, the user and the time of the action.
 */
public abstract class StatisticRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;

    protected StatisticRecord(String operationId, int userId, long actionTime) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
    }
}
