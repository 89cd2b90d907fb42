/*
 * Keeps a local record of purchases and payment orders in the PortalCache database. It uses two
 * tables: buy_record holds bought books (type 1) and series (type 2) per member and buying
 * company, and alipay holds payment orders with a pay_status. Purchases come from server lists,
 * message lists or single book info; each path fills a ContentValues and then updates the row if
 * isPurchased finds it, or inserts it if not, deriving expiration_time from valid_period in days
 * when none is given. Readability checks and the history list read buy_record back, comparing
 * expiration_time with the current time in seconds. Every method that reads a cursor closes the
 * database in a finally block, or directly when the cursor is null.
 */
package com.bravano.vvportal.bookshelf.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class PurchaseDataManager {
    private PurchaseDataManager() {
    }

    /**
     * Returns the one shared instance; the holder class is only initialised on the first call, and
     * JVM class initialisation makes that creation thread-safe without locking.
     */
    public static PurchaseDataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final PurchaseDataManager INSTANCE = new PurchaseDataManager();
    }

    /**
     * For a book (type 1) the total is totalPageNo from BookManager's page size; for any other
     * type it loads the series and takes element 0 of computeSeriesProgress.
     */
    private int getPurchaseCount(int id, int type) throws SQLException {
        int count;
        if (type == 1) {
            count = BookManager.getInstance().getPageSize(id).totalPageNo;
        } else {
            Series series = BookDao.getInstance().getSeriesById(id, 1, false, "", true, -1);
            int[] ints = ShelfQuery.getInstance().computeSeriesProgress(series, -1);
            count = ints[0];
        }
        return count;
    }

    //buy history
    //购买记录，根据不同的类型，查找书籍的数据
    private PurchaseDetailItem getPurchaseItem(int id, int type, String ids) throws SQLException {
        // Types other than 1 and 2 return null, and getPurchaseRecords then keeps the values
        // stored in the row instead of overriding them from the detail.
        PurchaseDetailItem item = null;
        if (type == 1) {
            item = BookDao.getInstance().getBookById(id, true, 2, ids, false, false);
        } else if (type == 2) {
            item = BookDao.getInstance().getSeriesById(id, 2, true, ids, false, 0);
        }

        return item;
    }

    // from msg list
    private void savePurchaseFromOrder(int memberId, ContentValues cv, MessageItem item, int purchaseType, String author, String category, int goodsType) throws SQLException {
        // The record is stamped with server time, and the buying company is always this app's own
        // companyId. Passing -1 as the expiration lets savePurchaseRecord derive it from the
        // item's validPeriod.
        long serverTime = AppPrefs.getServerTime();
        fillBuyRecordValues(memberId, cv, MyApplication.instance.appInfo.companyId, item.item.companyId, item.item.companyIdentifier, item.item.identifier, serverTime, item.item.name, item.item.id, purchaseType, author, item.item.cover, category, goodsType, item.item.validPeriod, -1);
        savePurchaseRecord(memberId, cv, item.item.id, purchaseType, -1);
    }

    //购买记录
    //一系列的添加
    private void putPurchaseValues(ContentValues cv, int buyCompanyId, int companyId, String companyIdentifier, String identifier, long time, String name, long validPeriod, long expirationTime, int goodsType) {
        // -1 means no explicit expiration, so the key is left out and a caller may compute one
        // from valid_period; any other value, for example 1700000000, is stored as given.
        if (expirationTime != -1) cv.put("expiration_time", expirationTime);
        cv.put("valid_period", validPeriod);
        cv.put("company_id", companyId);
        cv.put("buy_company_id", buyCompanyId);
        cv.put("company_identifier", companyIdentifier);
        cv.put("identifier", identifier);
        cv.put("time", time);
        cv.put("name", name);
        cv.put("goods_type", goodsType);
    }

    //insert alipay order
    private void insertAlipayOrder(AlipayOrder order) throws SQLException {
        // New orders start with pay_status 0, which is one of the two statuses checkFailedAlipay
        // counts as still open; status 2 is what getAlipaySuccessOrders reads as paid.
        ContentValues cv = new ContentValues();
        cv.put("id", order.itemId);
        cv.put("type", order.itemType);
        cv.put("company_id", order.companyId);
        cv.put("company_identifier", order.companyIdentifier);
        cv.put("identifier", order.identifier);
        cv.put("member_id", order.memberId);
        cv.put("pay_status", 0);
        cv.put("price", order.totalFee);
        cv.put("order_no", order.outTradeNo);
        cv.put("time", order.time);
        cv.put("name", order.subject);

        PortalCache.getInstance().insert("alipay", "id", cv);
    }

    //delete alipay order by id type and mem id
    private void deleteAlipayOrder(int id, int type, int memberId) throws SQLException {
        // The argument order id, type, member matches the three placeholders in the where clause.
        String[] whereArgs = {String.valueOf(id), String.valueOf(type), String.valueOf(memberId)};
        PortalCache.getInstance().delete("alipay", "id = ? and type = ? and member_id = ?", whereArgs);
    }

    //delete every alipay order of a member
    private void deleteAlipayById(int id) throws SQLException {
        // The parameter is a member id, so this removes all of that member's orders regardless of
        // item or status.
        String[] whereArgs = {String.valueOf(id)};
        PortalCache.getInstance().delete("alipay", "member_id = ?", whereArgs);
    }

    //check duplicate purchase by id type and mem id
    private boolean isPurchased(int id, int type, int memberId) throws SQLException {
        boolean isDuplicate = false;

        String[] columns = {"id"};
        // Expiration is not checked here, so an expired record still counts as existing and saving
        // it again becomes an update. Only rows bought under this app's companyId match.
        String selection = "id = ? AND type = ? AND member_id = ? AND buy_company_id =?";
        String[] selectionArgs = {
                String.valueOf(id),
                String.valueOf(type),
                String.valueOf(memberId),
                String.valueOf(MyApplication.instance.appInfo.companyId)
        };
        // Only the row count matters, so just the id column is read.
        Cursor cursor = PortalCache.getInstance().query("buy_record", columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                isDuplicate = cursor.getCount() != 0;
                cursor.close();
            } catch (Exception e) {
                // Cursor failures are rethrown as SQLException with the cause kept; the finally
                // block still closes the database.
                throw new SQLException("fail purchase is exist", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        } else {
            PortalCache.getInstance().closeDatabase();
        }
        return isDuplicate;
    }

    // check single or series payed
    //检测b,s可阅读性
    public int checkPurchaseState(int memberId, int id, int type, String payedSeriesNotNotice) throws SQLException {
        // Returns 2 when the item is readable and 1 when it is not. payedSeriesNotNotice is the
        // comma list from getPayedSeriesBookIds. For a book, being in that list returns 2 without
        // any query; for example list "12,15,40" and id 15 gives 2. Matching is on whole entries,
        // so id 15 does not match "150".
        boolean shouldNotShow = false;
        if (type == 1 && !TextUtils.isEmpty(payedSeriesNotNotice)) {
            String[] array = payedSeriesNotNotice.split(",");
            ArrayList<String> bookIds = new ArrayList<>();
            Collections.addAll(bookIds, array);
            if (!bookIds.isEmpty() && bookIds.contains(String.valueOf(id))) {
                shouldNotShow = true;
            }
        }
        if (shouldNotShow)
            return 2;

        boolean isPayed = false;
        // Seconds, to match expiration_time, which is stored as server time plus days times 86400.
        // In SQL a row whose expiration_time is null fails the comparison, so it is not counted as
        // paid.
        long time = System.currentTimeMillis() / 1000;

        String[] columns = {"id"};
        // Unlike isPurchased, this filter also requires expiration_time to be in the future, so an
        // expired record leads to the result 1.
        String selection = "type = ? AND id = ? AND member_id = ? AND buy_company_id = ? AND expiration_time > ?";
        String[] selectionArgs = {
                String.valueOf(type),
                String.valueOf(id),
                String.valueOf(memberId),
                String.valueOf(MyApplication.instance.appInfo.companyId),
                String.valueOf(time)
        };
        Cursor cursor = PortalCache.getInstance().query("buy_record", columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                isPayed = cursor.getCount() != 0;
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get bs payed", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        } else {
            PortalCache.getInstance().closeDatabase();
        }
        if (isPayed)
            return 2;
        return 1;
    }

    //创建购买数据总列表
    //只获取PurchaseDetailItem
    public ArrayList<PurchaseDetailItem> buildPurchaseItems(ArrayList<PurchaseItem> purchaseItems) throws SQLException {
        // Series entries (type 2) are loaded in full, and the paid-book list is fetched again for
        // each one, which is one extra query per series. Every other entry gets a new Book
        // instance, so the output list has the same length and order as the input.
        ArrayList<PurchaseDetailItem> mPurchaseDetailItems = new ArrayList<>();
        for (PurchaseItem purchaseItem : purchaseItems) {
            if (purchaseItem.type == 2) {
                String payedSeriesNotNotice = PurchaseDataManager.getInstance().getPayedSeriesBookIds();
                PurchaseDetailItem pdi = BookDao.getInstance().getSeriesById(purchaseItem.itemId, 1, false, payedSeriesNotNotice, true, -1);
                mPurchaseDetailItems.add(pdi);
            } else {
                mPurchaseDetailItems.add(new Book());
            }
        }
        return mPurchaseDetailItems;
    }

    /**
     * Sets pay_status 2, the value getAlipaySuccessOrders selects. The argument order type,
     * member, id follows the placeholders, which differ in order from the other order updates.
     */
    public void updateAlipayStatus(int type, int id, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        String[] whereArgs = {String.valueOf(type), String.valueOf(memberId), String.valueOf(id)};
        cv.put("pay_status", 2);
        PortalCache.getInstance().update("alipay", cv, "type = ? and member_id = ? and id = ?", whereArgs);
    }

    //重新保存购买记录
    public void savePurchase(int type, int id, int memberId, int companyId, String companyIdentifier, String identifier, String name, long time, double price, String author, String category, String cover, long validPeriod, long expirationTime, int goodsType) throws SQLException {
        // On the update path only the columns set by putPurchaseValues, plus price, are written,
        // so an existing row keeps its author, cover and category. Those, and the key columns, are
        // only set when inserting.
        ContentValues cv = new ContentValues();
        putPurchaseValues(cv, MyApplication.instance.appInfo.companyId, companyId, companyIdentifier, identifier, time, name, validPeriod, expirationTime, goodsType);
        cv.put("price", price);
        // An expiration is only derived when none was passed and the period is non-zero. For
        // example, a server time of 1000 and a validPeriod of 30 days give 1000 + 30 * 86400 =
        // 2593000. A zero period leaves expiration_time out of the values.
        if (expirationTime == -1 && validPeriod != 0) {
            long serverTime = AppPrefs.getServerTime();
            expirationTime = serverTime + validPeriod * 24 * 3600;
            cv.put("expiration_time", expirationTime);
        }
        //已存在则更新，否则插入
        if (isPurchased(id, type, memberId)) {
            // The where clause uses the same four columns as isPurchased, so the row that was
            // found is the row that is updated.
            String whereClause = "id = ? AND type = ? AND member_id = ? AND buy_company_id = ?";
            String[] whereArgs = {String.valueOf(id), String.valueOf(type), String.valueOf(memberId), String.valueOf(MyApplication.instance.appInfo.companyId)};
            PortalCache.getInstance().update("buy_record", cv, whereClause, whereArgs);
        } else {
            cv.put("id", id);
            cv.put("member_id", memberId);
            cv.put("type", type);
            if (!TextUtils.isEmpty(author))
                cv.put("author", author);
            if (!TextUtils.isEmpty(cover))
                cv.put("cover", cover);
            if (!TextUtils.isEmpty(category))
                cv.put("category_name", category);

            PortalCache.getInstance().insert("buy_record", "id", cv);
        }
    }

    //update or insert purchase;
    public void savePurchaseRecord(int memberId, ContentValues cv, int id, int type, long expirationTime) throws SQLException {
        // cv must already be complete for an insert, including id, member_id and type, as
        // fillBuyRecordValues makes it. The existence check runs first and closes the database
        // before the write.
        boolean isExist = isPurchased(id, type, memberId);
        //未指定过期时间时，按有效期（天）计算
        if (expirationTime == -1) {
            // A missing or zero valid_period leaves expiration_time as the caller set it. When the
            // caller passed a value other than -1, it is expected to be in cv already, since
            // putPurchaseValues stores it.
            Long validPeriod = cv.getAsLong("valid_period");
            if (validPeriod != null) {
                if (validPeriod != 0) {
                    expirationTime = AppPrefs.getServerTime() + validPeriod * 24 * 3600;
                    cv.put("expiration_time", expirationTime);
                }
            }
        }

        if (isExist) {
            String whereClause = "id = ? AND type = ? AND member_id = ? AND buy_company_id = ?";
            String[] whereArgs = {String.valueOf(id), String.valueOf(type), String.valueOf(memberId), String.valueOf(MyApplication.instance.appInfo.companyId)};
            // An update writes every key in cv, including id, member_id and type, with the same
            // values they are matched on.
            PortalCache.getInstance().update("buy_record", cv, whereClause, whereArgs);
        } else {
            PortalCache.getInstance().insert("buy_record", "id", cv);
        }
    }

    /**
     * cv is cleared first because callers such as savePurchaseList and syncPurchaseMessages reuse
     * one ContentValues across items. Without the clear, the author, cover or expiration of an
     * earlier item would leak into a later one whose fields are empty.
     */
    public void fillBuyRecordValues(int memberId, ContentValues cv, int buyCompanyId, int companyId, String companyIdentifier, String identifier, long time, String name, int id, int type, String author, String cover, String category, int goodsType, long validPeriod, long expirationTime) {
        //放入数据库的值
        cv.clear();

        putPurchaseValues(cv, buyCompanyId, companyId, companyIdentifier, identifier, time, name, validPeriod, expirationTime, goodsType);

        cv.put("id", id);
        cv.put("member_id", memberId);
        cv.put("type", type);

        if (!TextUtils.isEmpty(author))
            cv.put("author", author);
        if (!TextUtils.isEmpty(cover))
            cv.put("cover", cover);
        if (!TextUtils.isEmpty(category))
            cv.put("category_name", category);
    }

    // insert or update single alipay order
    public void recordAlipayPurchase(AlipayOrder alipayOrder) throws SQLException {
        // Deleting before inserting means a repeated order for the same item, type and member
        // replaces the old row instead of sitting beside it.
        deleteAlipayOrder(alipayOrder.itemId, alipayOrder.itemType, alipayOrder.memberId);
        insertAlipayOrder(alipayOrder);
    }

    // update alipay order pay_status
    public void updateAlipayPayStatus(AlipayOrder alipayOrder, int status) throws SQLException {
        // The argument order member, id, type matches this where clause, which lists the columns
        // in a different order from updateAlipayStatus.
        String[] whereArgs = {String.valueOf(alipayOrder.memberId), String.valueOf(alipayOrder.itemId), String.valueOf(alipayOrder.itemType)};
        ContentValues cv = new ContentValues();
        cv.put("pay_status", status);
        PortalCache.getInstance().update("alipay", cv, "member_id = ? and id = ? and type = ? ", whereArgs);
    }

    //get bookinfo and save
    public void savePurchaseFromRequest(BookInfo bookInfo, int goodsType, String author, String imgUrl, long vp) throws SQLException {
        // vp is a period in days, and the category is passed empty, so fillBuyRecordValues leaves
        // category_name unset.
        ContentValues cv = new ContentValues();
        long serverTime = AppPrefs.getServerTime();
        // The buying company is this app's own company id, as in the other purchase records, and the
        // name is stored empty.
        fillBuyRecordValues(bookInfo.memberId, cv, MyApplication.instance.appInfo.companyId, bookInfo.companyId, bookInfo.companyIdentifier, bookInfo.itemIdentifier, serverTime, "", bookInfo.itemId, bookInfo.itemType, author, imgUrl, "", goodsType, vp, -1);
        savePurchaseRecord(bookInfo.memberId, cv, bookInfo.itemId, bookInfo.itemType, -1);
    }

    //sync payed detail
    //保存msg中购买过的数据
    void syncPurchaseMessages(ArrayList<MessageItem> msgList, int memberType) throws SQLException {
        // The database is opened once for the whole loop and closed in the finally block. The
        // paid-book list is read once up front, so purchases saved during the loop do not change
        // it. Messages with a null item are skipped.
        boolean isExchangeNew = false;
        ContentValues cv = new ContentValues();

        PortalCache.getInstance().openDatabase();

        String payedSeriesNotNotice = PurchaseDataManager.getInstance().getPayedSeriesBookIds();
        try {
            for (MessageItem item : msgList) {
                if (item.item != null) {
                    if (item.item instanceof Book) {
                        // Only books of charge type 2 and series of type 2 are saved, and only while
                        // not yet readable. A Book is recorded as purchase type 1 and a Series as type 2.
                        if (((Book) item.item).chargeType == 2 && PurchaseDataManager.getInstance().checkPurchaseState(item.memberId, item.item.id, 1, payedSeriesNotNotice) == 1) {
                            // savePurchaseFromOrder passes the shared cv, and fillBuyRecordValues
                            // clears it for each item.
                            savePurchaseFromOrder(item.memberId, cv, item, 1, ((Book) item.item).author, "", ((Book) item.item).type);
                            isExchangeNew = true;
                        }
                    } else if (item.item instanceof Series) {
                        if (item.item.type == 2 && PurchaseDataManager.getInstance().checkPurchaseState(item.memberId, item.item.id, 2, payedSeriesNotNotice) == 1) {
                            savePurchaseFromOrder(item.memberId, cv, item, 2, "", "", -1);
                            isExchangeNew = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure inside the loop, including SQLException from the save calls, is wrapped
            // with its cause, and the database is still closed.
            throw new SQLException("insert or update purchase by msg list error", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        // Pending orders are only synced when at least one new purchase was saved, and only after
        // the database has been closed.
        if (isExchangeNew)
            AlipayHelper.syncPendingOrders(memberType);
    }

    //delete alipay orders with pay_status 1 and return whether orders with pay_status 3 or 0 remain
    public boolean checkFailedAlipay(int memberId) throws SQLException {
        boolean hasFailAlipay = false;
        // This delete has no member filter, so it removes pay_status 1 rows for every member, not
        // just memberId.
        PortalCache.getInstance().delete("alipay", "pay_status = 1", null);
        String[] columns = {"id"};
        // The member's remaining orders with status 3 or 0 decide the result; any one of them
        // makes it true.
        String selection = "member_id = ? and (pay_status = ? or pay_status = ?)";
        String[] selectionArgs = {String.valueOf(memberId), String.valueOf(3), String.valueOf(0)};
        Cursor cursor = PortalCache.getInstance().query("alipay", columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                hasFailAlipay = cursor.getCount() != 0;
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to delete fail alipay", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        } else {
            PortalCache.getInstance().closeDatabase();
        }
        return hasFailAlipay;
    }

    //get payed series book ids
    //获取已经购买过的S里面的B的ID
    public String getPayedSeriesBookIds() throws SQLException {
        // Returns an empty string when there is no pushSetting. Otherwise it joins series to the
        // current member's unexpired series purchases (type 2) and concatenates each non-empty
        // series_book_id with commas. For example, rows "12" and "15" build "12,15," and the
        // trailing comma is then removed, giving "12,15".
        StringBuilder payedId = new StringBuilder();
        if (MyApplication.instance.pushSetting != null) {
            long time = System.currentTimeMillis() / 1000;
            String selectSQL = " SELECT s.series_book_id FROM series AS s  INNER JOIN buy_record AS b ON b.member_id = ? AND b.type = ?  AND s.series_id = b.id AND b.expiration_time > ?";
            String[] selectionArgs = {String.valueOf(MyApplication.instance.pushSetting.memberId), String.valueOf(2), String.valueOf(time)};
            Cursor cursor = PortalCache.getInstance().rawQuery(selectSQL, selectionArgs);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String books = cursor.getString(cursor.getColumnIndex("series_book_id"));
                        if (!TextUtils.isEmpty(books)) {
                            payedId.append(books).append(",");
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    throw new SQLException("fail to get payed series book id str", e);
                } finally {
                    PortalCache.getInstance().closeDatabase();
                }
            } else {
                PortalCache.getInstance().closeDatabase();
            }
            // This check keeps deleteCharAt off an empty builder when no rows matched.
            if (payedId.length() != 0)
                payedId.deleteCharAt(payedId.length() - 1);
        }
        return payedId.toString();
    }

    // 根据memberId获得已经阿里支付成功的支付订单
    public ArrayList<AlipayOrder> getAlipaySuccessOrders(int memberId) throws SQLException {
        // Only type, id and order_no are read, so every other constructor field is filled with
        // zero or an empty string and only those three, plus memberId, carry data.
        ArrayList<AlipayOrder> orderArrayList = new ArrayList<>();
        String[] columns = {"type", "id", "order_no"};
        String selection = "member_id = ? AND pay_status = ?";
        String[] selectionArgs = {String.valueOf(memberId), String.valueOf(2)};
        Cursor cursor = PortalCache.getInstance().query("alipay", columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String orderNo = cursor.getString(cursor.getColumnIndex("order_no"));
                    orderArrayList.add(new AlipayOrder(0, "", "", "", orderNo, "", 0, memberId, id, type, 0, 0, "", "", "", "", "", "", "", 0));
                }
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get alipay alipaySuccess list", e);
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        } else {
            PortalCache.getInstance().closeDatabase();
        }
        return orderArrayList;
    }

    // remove alipay order by id type and mem id
    public void removeAlipayOrder(int id, int type, int memberId) throws SQLException {
        // This does the same delete as deleteAlipayOrder, but it is reachable from outside the
        // class.
        String[] whereArgs = {String.valueOf(id), String.valueOf(type), String.valueOf(memberId)};
        PortalCache.getInstance().delete("alipay", "id = ? and type = ? and member_id = ?", whereArgs);
    }

    // bulk update or insert purchase
    public void savePurchaseList(ArrayList<PurchaseItem> purchaseList, int memberId) throws SQLException {
        // item.validTime is passed as the expiration time. A value of -1 makes savePurchaseRecord
        // derive one from validPeriod, and any other value is stored as is.
        ContentValues cv = new ContentValues();
        for (PurchaseItem item : purchaseList) {
            fillBuyRecordValues(memberId, cv, item.buyCompanyId, item.companyId, item.companyIdentifier, item.identifier, item.time, item.name, item.itemId, item.type, item.author, item.cover, item.category, item.goodsType, item.validPeriod, item.validTime);
            savePurchaseRecord(memberId, cv, item.itemId, item.type, item.validTime);
        }
    }

    //获取购买情况
    public ArrayList<PurchaseItem> getPurchaseRecords() throws SQLException {
        // Returns an empty list when there is no pushSetting. Rows are those of the current member
        // bought under this app's companyId, newest first. The paid-book list is computed once and
        // reused for every series detail.
        ArrayList<PurchaseItem> historyArrayList = new ArrayList<>();
        if (MyApplication.instance.pushSetting != null) {
            String payedSeriesNotNotice = getPayedSeriesBookIds();

            String[] selectionArgs = {String.valueOf(MyApplication.instance.pushSetting.memberId),
                    String.valueOf(MyApplication.instance.appInfo.companyId)};
            String selection = "member_id = ? AND buy_company_id = ?";
            String orderBy = "time DESC";
            Cursor cursor = PortalCache.getInstance().query("buy_record", null, selection, selectionArgs, null, null, orderBy);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        double price = cursor.getDouble(cursor.getColumnIndex("price"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String category = cursor.getString(cursor.getColumnIndex("category_name"));
                        String cover = cursor.getString(cursor.getColumnIndex("cover"));
                        String author = cursor.getString(cursor.getColumnIndex("author"));
                        long time = cursor.getLong(cursor.getColumnIndex("time"));
                        int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
                        String companyIdentifier = cursor.getString(cursor.getColumnIndex("company_identifier"));
                        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        int buyCompanyId = cursor.getInt(cursor.getColumnIndex("buy_company_id"));
                        long validPeriod = cursor.getLong(cursor.getColumnIndex("valid_period"));
                        long expirationTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));
                        int goodsType = cursor.getInt(cursor.getColumnIndex("goods_type"));

                        //按照type 获取总数
                        int total = getPurchaseCount(id, type);

                        //按照type 获取详情
                        PurchaseDetailItem detailItem = getPurchaseItem(id, type, payedSeriesNotNotice);

                        PurchaseItem purchaseItem = new PurchaseItem(id, identifier, companyId, companyIdentifier, buyCompanyId, type, time, name, cover, author, category, price, total, goodsType, validPeriod, expirationTime, detailItem);

                        boolean isBook = (type == 1);
                        // When detail is found, its name, cover and validPeriod replace the stored
                        // values. Series always get an empty author, and only books take their
                        // goodsType from the detail.
                        if (detailItem != null) {
                            purchaseItem.name = detailItem.name;
                            purchaseItem.cover = isBook ? detailItem.cover : ((Series) detailItem).cover;
                            purchaseItem.author = isBook ? ((Book) detailItem).author : "";
                            purchaseItem.validPeriod = detailItem.validPeriod;
                            if (isBook) {
                                purchaseItem.goodsType = ((Book) detailItem).type;
                            }
                        }

                        historyArrayList.add(purchaseItem);
                    }
                    cursor.close();
                } catch (Exception e) {
                    throw new SQLException("fail to get purchase", e);
                } finally {
                    PortalCache.getInstance().closeDatabase();
                }
            } else {
                PortalCache.getInstance().closeDatabase();
            }
        }
        return historyArrayList;
    }

    //删除游客(member_type 2)的购买记录
    public void transferGuestPurchase(int memberId) throws SQLException {
        int guestMemberId = -1;
        // The first member with member_type 2 is taken as the guest; if there is none,
        // guestMemberId stays -1 and nothing is deleted.
        Cursor cursor = PortalCache.getInstance().query("member", new String[]{"member_id"}, "member_type = ?", new String[]{String.valueOf(2)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext())
                    guestMemberId = cursor.getInt(cursor.getColumnIndex("member_id"));
                cursor.close();
            } catch (Exception e) {
                ErrorLogger.logError(e);
                // The original exception is only logged; the thrown SQLException has no cause
                // attached.
                throw new SQLException("delete guest purchase error");
            } finally {
                PortalCache.getInstance().closeDatabase();
            }
        } else {
            PortalCache.getInstance().closeDatabase();
        }
        if (guestMemberId != -1) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", memberId);
            // The guest's buy_record rows are deleted first, then all of the guest's alipay orders
            // through deleteAlipayById.
            PortalCache.getInstance().delete("buy_record",
                    "member_id = ?", new String[]{String.valueOf(guestMemberId)});

            deleteAlipayById(guestMemberId);
        }
    }
}
