/*
 * Carries one add-to-shelf event. StatisticRecord keeps the operation id, user and action time,
 * and the three target fields say which company's item was added and of what type.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A book or series added to the shelf (add_to_shelf table).
 */
public class AddToShelfRecord extends StatisticRecord {

    public int targetCompanyId;
    public int targetId;
    public int targetType;

    public AddToShelfRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                            int targetId, int targetType) {
        super(operationId, userId, actionTime);
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetType = targetType;
    }
}
