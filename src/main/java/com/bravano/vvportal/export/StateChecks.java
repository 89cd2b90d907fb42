/*
 * Small, stateless predicates that compare integer type and state codes against fixed values. None
 * of them keeps state, so they can be called from any thread in any order.
 */
package com.bravano.vvportal.export;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.Series;

/**
 * State-check predicates for item type codes.
 */
public final class StateChecks {

    public static boolean isCancelCode(int code) {
        return code == 13 || code == 7;
    }

    public static boolean isOnlineState(int onlineOffline, int val) {
        // Both conditions must hold: onlineOffline must be 1, and val must be 2, 3 or 4.
        return onlineOffline == 1 &&
                (val == 2 ||
                        val == 3 ||
                        val == 4);
    }

    public static boolean isDownloadableItem(PurchaseDetailItem item) {
        // Any item that is not a Book, including null, returns false.
        if (item instanceof Book) {
            int val = ((Book) item).type;
            return val == 2 ||
                    val == 3 ||
                    val == 4;
        }
        return false;
    }

    public static boolean hasExtraItems(Series series) {
        // A null or empty items list returns false, but the series itself must not be null.
        return series.items != null && !series.items.isEmpty();
    }

    public static boolean isPendingType(int type) {
        return type == 11;
    }

    public static boolean isClosedType(int type) {
        return type == 14;
    }

    public static boolean isMultiPageType(int type) {
        return type == 2 || type == 3;
    }

    public static boolean isReadyType(int type) {
        return type == 3;
    }

    public static boolean isTypeTwoToFour(int type) {
        return type == 2 || type == 3 || type == 4;
    }

    public static boolean isTypeZeroOrOne(int type) {
        return type == 1 || type == 0;
    }
}
