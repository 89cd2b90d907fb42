/*
 * Keeps app data in local tables reached through the PortalCache singleton: member rows, the
 * client-setting row, and timestamps kept per api_id and per page_id. A member row is marked
 * logged in with member_login_status 1 and logged out with 2. Rows with member_type 2 are read
 * back as the guest member, and both bulk logout updates leave them alone. putMember logs out the
 * other non-guest members before it inserts or updates the given one, and findLoggedInMember reads
 * the first non-guest row with status 1. The readers, putMember and saveSeriesChannelApiTime call
 * closeDatabase in a finally block.
 */
package com.bravano.vvportal.bookshelf.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.ThemePrefs;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;

/**
 * Holds no fields of its own; all data lives in the tables reached through
 * PortalCache.getInstance().
 */
public final class LocalDataStore {
    private LocalDataStore() {
    }

    public static LocalDataStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and Java class
     * initialization guarantees INSTANCE is created once even when threads race.
     */
    private static class InstanceHolder {
        private static final LocalDataStore INSTANCE = new LocalDataStore();
    }

    /**
     * The cursor must sit on a member row that has all fifteen columns; a missing name gives index
     * -1 and the getter throws. The argument order must match the DownloadItem constructor, and
     * memberToValues does the reverse mapping.
     */
    private DownloadItem cursorToMember(Cursor cursor) {
        return new DownloadItem(cursor.getInt(cursor.getColumnIndex("member_id")),
                cursor.getInt(cursor.getColumnIndex("member_type")),
                cursor.getInt(cursor.getColumnIndex("member_gender")),
                cursor.getLong(cursor.getColumnIndex("member_birthday")),
                cursor.getDouble(cursor.getColumnIndex("member_yue")),
                cursor.getString(cursor.getColumnIndex("member_identifier")),
                cursor.getString(cursor.getColumnIndex("member_login_token")),
                cursor.getString(cursor.getColumnIndex("member_nickname")),
                cursor.getString(cursor.getColumnIndex("member_account")),
                cursor.getString(cursor.getColumnIndex("member_mobile")),
                cursor.getString(cursor.getColumnIndex("member_mail")),
                cursor.getString(cursor.getColumnIndex("member_logo_url")),
                cursor.getInt(cursor.getColumnIndex("member_province")),
                cursor.getInt(cursor.getColumnIndex("member_login_status")),
                cursor.getLong(cursor.getColumnIndex("member_login_time")));
    }

    /**
     * 数据库中所有其他用户设置为退出
     *
     * @param member
     * @throws SQLException
     */
    private void logoutOtherMembers(DownloadItem member) throws SQLException {
        ContentValues value = new ContentValues();
        value.put("member_login_status", 2);
        // For memberId 7 this sets status 2 on every row whose member_id is not 7 and whose
        // member_type is not 2, so guest rows keep their status.
        PortalCache.getInstance().update("member", value,
                "member_id <> " + member.memberId + " and member_type <> 2", null);
    }

    /**
     * Writes the same columns as saveMember, except member_login_status is always 1, so putMember
     * stores the member as logged in whatever the item's own status field holds.
     */
    private ContentValues memberToValues(DownloadItem member) {
        ContentValues value = new ContentValues();
        value.put("member_id", member.memberId);
        value.put("member_type", member.userType);
        value.put("member_gender", member.memberGender);
        value.put("member_birthday", member.birthday);
        value.put("member_yue", member.memberYue);
        value.put("member_identifier", member.memberIdentifier);
        value.put("member_login_token", member.memberLoginToken);
        value.put("member_nickname", member.memberNickname);
        value.put("member_account", member.memberAccount);
        value.put("member_mobile", member.memberMobile);
        value.put("member_mail", member.memberMail);
        value.put("member_logo_url", member.memberLogoUrl);
        value.put("member_province", member.province);
        value.put("member_login_status", 1);
        value.put("member_login_time", member.memberLoginTime);
        return value;
    }

    private DownloadItem findLoggedInMember() throws SQLException {
        String whereClause = "member_type <> 2 and member_login_status = 1";
        Cursor cursor = PortalCache.getInstance().query("member", null, whereClause, null, null, null, null);
        DownloadItem member = null;
        try {
            if (null != cursor) {
                // Only the first matching row is used; null is returned when nothing matches or
                // the cursor is null.
                if (cursor.moveToNext()) {
                    member = cursorToMember(cursor);
                }
            }
        } catch (Exception e) {
            // Cursor errors are wrapped in the checked SQLException, with the cause kept. The
            // finally block still closes the cursor and the database.
            throw new SQLException("fail to get last member", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            PortalCache.getInstance().closeDatabase();
        }
        return member;
    }


    /**
     * Failures are logged, not thrown, so 0 stands for no row, a null cursor and a read error
     * alike.
     */
    public long getApiLocalTime(int request) {
        Cursor cursor = PortalCache.getInstance()
                .query("api_request", null,
                        "api_id = " + request,
                        null, null, null, null);
        long lastTime = 0;
        try {
            if (null != cursor) {
                // Each pass overwrites lastTime, so if one api_id has several rows the last one
                // read is kept.
                while (cursor.moveToNext()) {
                    lastTime = cursor.getLong(cursor.getColumnIndex("local_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return lastTime;
    }

    public void saveClientSetting(int appType, String appIdentifier, int companyId,
                                  String companyIdentifier, String userCoinName,
                                  String requestAddress, String shareAddress) throws SQLException {

        ContentValues value = new ContentValues();
        value.put("app_type", appType);
        value.put("app_identifier", appIdentifier);
        value.put("company_id", companyId);
        value.put("company_identifier", companyIdentifier);
        value.put("coin_name", userCoinName);
        // requestAddress is stored as speed_url and shareAddress as share_url, and
        // loadClientSetting reads them back under the same names; app_type is written here but
        // never read there.
        value.put("share_url", shareAddress);
        value.put("speed_url", requestAddress);

        // The always-true clause deletes every row before the insert, so the table is left holding
        // just this setting, which is the row loadClientSetting reads first.
        PortalCache.getInstance().delete("client_setting", "1 = 1", (String[])null);

        PortalCache.getInstance().insert("client_setting", "app_type", value);
    }

    /**
     * A plain insert that keeps the item's own login status. Unlike putMember, it neither checks
     * for an existing row with this member_id nor logs out other members.
     */
    public void saveMember(DownloadItem targetMember) throws SQLException {
        ContentValues value = new ContentValues();
        value.put("member_id", targetMember.memberId);
        value.put("member_type", targetMember.userType);
        value.put("member_gender", targetMember.memberGender);
        value.put("member_birthday", targetMember.birthday);
        value.put("member_yue", targetMember.memberYue);
        value.put("member_identifier", targetMember.memberIdentifier);
        value.put("member_login_token", targetMember.memberLoginToken);
        value.put("member_nickname", targetMember.memberNickname);
        value.put("member_account", targetMember.memberAccount);
        value.put("member_mobile", targetMember.memberMobile);
        value.put("member_mail", targetMember.memberMail);
        value.put("member_logo_url", targetMember.memberLogoUrl);
        value.put("member_province", targetMember.province);
        value.put("member_login_status", targetMember.memberLoginStatus);
        value.put("member_login_time", targetMember.memberLoginTime);
        PortalCache.getInstance().insert("member", "member_id", value);
    }


    /**
     * Reads the stamp that saveSeriesChannelApiTime writes for this page_id, with the id passed as
     * a bound argument; 0 means nothing was saved or a logged read error, and with several rows
     * the last one wins.
     */
    public long getSeriesChannelApiTime(int moduleId) {
        Cursor cursor = PortalCache.getInstance()
                .query("series_channel_api_time",
                        new String[]{"time"},
                        "page_id=?",
                        new String[]{String.valueOf(moduleId)},
                        null, null, null);
        long time = 0;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    time = cursor.getLong(cursor.getColumnIndex("time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return time;
    }

    /**
     * Loads nothing and returns quietly when the table is empty. Any exception in the try,
     * including one from setBookDetails, restoreAppState or applyLoginCover, is rethrown as
     * SQLException.
     */
    public void loadClientSetting() throws SQLException {
        Cursor cursor = PortalCache.getInstance()
                .query("client_setting", null, null, null, null, null, null);
        try {
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    String appIdentifier = cursor.getString(cursor.getColumnIndex(
                            "app_identifier"));
                    int companyId = cursor.getInt(cursor.getColumnIndex(
                            "company_id"));
                    String companyIdentifier = cursor.getString(
                            cursor.getColumnIndex("company_identifier"));
                    String coinName = cursor.getString(cursor.getColumnIndex("coin_name"));
                    String requestAddress = cursor.getString(cursor.getColumnIndex("speed_url"));
                    String shareAddress = cursor.getString(cursor.getColumnIndex("share_url"));

                    // The arguments run in a different order from the reads above (companyId
                    // first, appIdentifier third), so check the signature before reordering.
                    MyApplication.instance.setBookDetails(companyId, companyIdentifier, appIdentifier, coinName,
                            requestAddress, shareAddress);
                    AppPrefs.restoreAppState();

                    ThemePrefs.applyLoginCover();
                }
            }
        } catch (Exception e) {
            throw new SQLException("fail to get client setting", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            PortalCache.getInstance().closeDatabase();
        }
    }

    /**
     * Upserts by member_id. For memberId 7 it logs out the other non-guest rows, then counts rows
     * with member_id 7: a count of 0 means insert, any other count means update, and both write
     * status 1.
     */
    public void putMember(DownloadItem targetMember) throws SQLException {
        // This call sits outside the try, so an SQLException from it passes through unwrapped and
        // the finally below is never entered.
        logoutOtherMembers(targetMember);
        Cursor cursor = PortalCache.getInstance().query("member", new String[]{"member_id"},
                "member_id = " + targetMember.memberId, null, null, null, null);
        try {
            int count = 0;
            if (null != cursor) {
                count = cursor.getCount();
                cursor.close();
            }

            ContentValues value = memberToValues(targetMember);

            // A null cursor leaves count at 0, so that case falls to the insert.
            if (count == 0) {
                PortalCache.getInstance().insert("member", "member_id", value);
            } else {
                PortalCache.getInstance().update("member", value,
                        "member_id = " + targetMember.memberId, null);
            }
        } catch (Exception e) {
            throw new SQLException("fail to put member", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }


    /**
     * Opens its own handle and uses it for both the check and the write. An existing page_id row
     * gets its time updated, otherwise a row is inserted, and both are stamped with the current
     * milliseconds. Errors are logged and swallowed, and closeDatabase runs in the finally block
     * either way.
     */
    public void saveSeriesChannelApiTime(int moduleId) {
        SQLiteDatabase db = PortalCache.getInstance().openDatabase();
        try {
            boolean contain;
            Cursor cursor = db.query("series_channel_api_time",
                    new String[]{"time"},
                    "page_id=?",
                    new String[]{String.valueOf(moduleId)}, null, null, null);
            if (cursor != null) {
                // Any row count other than 0 picks the update branch, which rewrites every row
                // that has this page_id.
                contain = cursor.getCount() != 0;
                cursor.close();
            } else {
                contain = false;
            }
            ContentValues value = new ContentValues();
            value.put("time", System.currentTimeMillis());
            value.put("page_id", moduleId);
            if (contain) {
                db.update("series_channel_api_time", value,
                        "page_id=?",
                        new String[]{String.valueOf(moduleId)});
            } else {
                db.insert("series_channel_api_time", "page_id", value);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }

    /**
     * Updates only these five profile columns and leaves login, contact and token fields as
     * stored; if no row has this member_id, nothing changes.
     */
    public void updateMemberProfile(DownloadItem targetMember) throws SQLException {
        ContentValues value = new ContentValues();
        value.put("member_nickname", targetMember.memberNickname);
        value.put("member_province", targetMember.province);
        value.put("member_birthday", targetMember.birthday);
        value.put("member_gender", targetMember.memberGender);
        value.put("member_logo_url", targetMember.memberLogoUrl);
        PortalCache.getInstance().update("member", value,
                "member_id = " + targetMember.memberId, null);
    }

    /**
     * Slot 0 holds the logged-in non-guest member and slot 1 the guest; either slot is null when
     * no row matches. The two lookups run one after the other, each closing the database itself.
     */
    public DownloadItem[] getMembers() throws SQLException {
        DownloadItem lastMember = findLoggedInMember();
        DownloadItem guestMember = getGuestMember();
        return new DownloadItem[]{lastMember, guestMember};
    }

    public DownloadItem getGuestMember() throws SQLException {
        Cursor cursor = PortalCache.getInstance()
                .query("member", null,
                        "member_type = 2",
                        null, null, null, null);
        DownloadItem member = null;
        try {
            if (null != cursor) {
                // If there are several guest rows, the last one read is returned.
                while (cursor.moveToNext()) {
                    member = cursorToMember(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get guest member", e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return member;
    }

    /**
     * Only updates an existing row: if no api_request row has this api_id, nothing is stored and
     * getApiLocalTime keeps returning 0 for it.
     */
    public void updateApiLocalTime(int request) throws SQLException {
        ContentValues value = new ContentValues();
        value.put("local_time", System.currentTimeMillis());
        PortalCache.getInstance().update("api_request", value,
                "api_id = " + request, null);
    }

    /**
     * Covers more than updateMemberProfile: it also refreshes mobile, mail, identifier, login
     * token and member_yue, but leaves member_type, account, login status and login time as
     * stored.
     */
    public void updateMemberDetails(DownloadItem m) throws SQLException {
        ContentValues value = new ContentValues();
        value.put("member_nickname", m.memberNickname);
        value.put("member_province", m.province);
        value.put("member_birthday", m.birthday);
        value.put("member_gender", m.memberGender);
        value.put("member_logo_url", m.memberLogoUrl);
        value.put("member_mobile", m.memberMobile);
        value.put("member_mail", m.memberMail);
        value.put("member_identifier", m.memberIdentifier);
        value.put("member_login_token", m.memberLoginToken);
        value.put("member_yue", m.memberYue);
        PortalCache.getInstance().update("member", value,
                "member_id = " + m.memberId, null);
    }

    /**
     * Sets status 2 on every non-guest row, so findLoggedInMember then returns null while the
     * guest row keeps its status.
     */
    public void logoutAllMembers() throws SQLException {
        ContentValues value = new ContentValues();
        value.put("member_login_status", 2);
        PortalCache.getInstance().update("member", value,
                "member_type <> 2", null);
    }
}
