package com.bravano.vvportal.statistic.record;

/**
 * A book or series detail page viewed (browse_detail table).
 */
public class BrowseDetailRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCompanyId;
    public int targetId;
    public int targetType;

    public BrowseDetailRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                              int targetId, int targetType) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetType = targetType;
    }
}
