/*
 * Carries one detail-page view. StatisticRecord keeps the operation id, user and action time, and
 * the three target fields say which company's item was viewed and of what type.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A book or series detail page viewed (browse_detail table).
 */
public class BrowseDetailRecord extends StatisticRecord {

    public int targetCompanyId;
    public int targetId;
    public int targetType;

    public BrowseDetailRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                              int targetId, int targetType) {
        super(operationId, userId, actionTime);
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetType = targetType;
    }
}
