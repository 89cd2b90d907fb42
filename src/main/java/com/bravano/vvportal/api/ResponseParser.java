/*
 * Converts JSON replies from the portal API into books, series, channels, users, messages and
 * orders, writes them to the local stores and announces changes by broadcast. Most entry points
 * parse the text with parseResponseObject, which also records any server time. They then pass it
 * through checkStatus, which reacts to the session and item codes, and do their work only when the
 * status is 1. On failure several return the first code under errorMessage instead. Login and
 * app-config replies first go through buildSocialRequest, using the request headers. Current-user
 * state lives on MyApplication.instance and is read and replaced here.
 */
package com.bravano.vvportal.api;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.export.AppInit;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.export.ThemePrefs;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.control.ThirdLoginWorker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.entity.ServiceItem;
import com.bravano.vvportal.alipay.AlipayHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields of its own. All shared state goes through
 * MyApplication.instance, the DAO singletons and the preference helpers.
 */
public final class ResponseParser {

    /**
     * Handles the purchase-record reply and returns its status code. On status 1 it stamps API
     * slot 5 in LocalDataStore before merging the "record" array. A missing array still leaves
     * that stamp written.
     */
    public static int handleRecordResponse(String response, int userId) throws SQLException, JSONException {
        JSONObject json = parseResponseObject(response);
        int statusCode = checkStatus(json, true);
        if (statusCode == 1) {
            LocalDataStore.getInstance().updateApiLocalTime(5);
            JSONArray items = json.optJSONArray("record");
            if (items != null) {
                // saveAndNotifyItems deduplicates the records, stores them and ends with the
                // purchase broadcast. That broadcast therefore fires only when the "record" array
                // exists.
                saveAndNotifyItems(items, userId);
            }
        }
        return statusCode;
    }

    /**
     * pageType picks how the refresh time is stored. -1 stores no time, and -2 stores it per
     * channel template. Any other value is an API-time slot in LocalDataStore.
     */
    public static int handleChannelResponse(String response, int pageType, int channelTemplateId)
            throws SQLException, JSONException {
        JSONObject json = parseResponseObject(response);
        int statusCode = checkStatus(json, true);
        if (statusCode == 1) {
            if (pageType != -1) {
                if (pageType == -2) {
                    LocalDataStore.getInstance().saveSeriesChannelApiTime(channelTemplateId);
                } else {
                    LocalDataStore.getInstance().updateApiLocalTime(pageType);
                }
            }
            JSONArray channelArray = json.optJSONArray("channel");
            // The page name is saved even when the "channel" array is absent. In that case
            // parseChannels returns an empty list and saves nothing.
            ThemePrefs.setPageName(json.optString("page_name"), channelTemplateId);
            parseChannels(channelArray, channelTemplateId);
        }
        return statusCode;
    }

    /**
     * Runs the body through buildSocialRequest with the header values, then handles the result
     * exactly as a plain login reply.
     */
    public static int parseLoginResponse(HashMap<String, String> headers, String json)
            throws SQLException, JSONException {
        return handleLoginUser(buildSocialRequest(headers, json));
    }

    /**
     * Needs the headers because the body is transformed by buildSocialRequest before it is parsed.
     * Returns Integer.MIN_VALUE when status 1 arrives without all seven required settings. It
     * passes false to checkStatus, so status 1215 here causes no shelf reload or kick broadcast.
     */
    public static int handleAppConfigResponse(HashMap<String, String> headers, String json,
                                              String portalAppId, String scene, String appKey)
            throws IOException, SQLException, JSONException {
        JSONObject json_original = parseResponseObject(buildSocialRequest(headers, json));
        int statusCode = checkStatus(json_original, false);
        if (statusCode == 1) {
            int appType = json_original.optInt("appType", -1);
            int companyId = json_original.optInt("companyId", -1);
            String companyName = json_original.optString("companyIdentifier", "");
            String appId = json_original.optString("appIdentifier", "");
            // pageShowType has no -1 default and is not part of the required-field check.
            // AppInit.resolveType receives 0 when the field is absent.
            int pageShowType = json_original.optInt("pageShowType");

            String coinName = json_original.optString("coinName", "");
            JSONObject config = json_original.optJSONObject("config");
            String speedUrl = "";
            String shareUrl = "";
            // speedUrl and shareUrl stay empty when "config" is absent. The required-field check
            // below then fails, so a reply without "config" is always rejected.
            if (config!=null) {
                speedUrl = config.optString("speedUrl", "");
                shareUrl = config.optString("shareUrl", "");
            }

            if (appType != -1 && companyId != -1 && !TextUtils.isEmpty(companyName)
                    && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(coinName)
                    && !TextUtils.isEmpty(speedUrl) && !TextUtils.isEmpty(shareUrl)) {
                // The steps run in a fixed order. The client setting is stored first, then the
                // local files are made, then the DemoTool call, the saved identity and the
                // application's book details, and the app type last. An IOException from
                // initLocalFiles stops the method after the client setting is already saved.
                updateLocalChannel(appType, companyId, companyName, appId, coinName, speedUrl, shareUrl);

                initLocalFiles();

                DemoTool.socialERiven(MyApplication.instance, portalAppId, scene, appKey);
                AppPrefs.saveAppIdentity(portalAppId, scene);

                MyApplication.instance.setBookDetails(companyId, companyName, appId, coinName, speedUrl, shareUrl);

                int type = AppInit.resolveType(appType, pageShowType);
                AppPrefs.applyAppType(type);
            } else {
                // a required field is missing from the response
                statusCode = Integer.MIN_VALUE;
            }
        }
        return statusCode;
    }

    /**
     * Fills the caller's groups list from the "category" array and returns the display_style
     * value. That value is 0 when it is absent. The category_cover string is stored on every group
     * as its group name.
     */
    private static int parseCategories(JSONObject json, ArrayList<BookGroup> groups, int channelId)
            throws SQLException, JSONException {
        int categoryType = json.optInt("display_style");
        String groupName = json.optString("category_cover");
        JSONArray groupArray = json.optJSONArray("category");
        if (groupArray != null) {
            int groupCount = groupArray.length();
            if (groupCount > 0) {
                // getJSONObject throws JSONException for an element that is not an object, so one
                // bad entry aborts the whole category parse.
                for (int i = 0; i < groupCount; i++) {
                    JSONObject groupObj = groupArray.getJSONObject(i);
                    if (groupObj != null) {
                        int totalCount = groupObj.optInt("book_count");
                        int localCount = groupObj.optInt("open_book_count");
                        int groupId = groupObj.optInt("category_id");
                        String name = groupObj.optString("category_text");
                        int order = groupObj.optInt("category_order");

                        JSONArray childArray = groupObj.optJSONArray("child");
                        ArrayList<CategoryChild> childGroups = null;
                        if (childArray != null && childArray.length() != 0) {
                            childGroups = parseChildCategories(childArray, groupId, channelId);
                        }
                        // parseChildCategories keeps only children with a non-zero
                        // open_book_count. An empty or absent child array therefore yields an
                        // empty list here.
                        if (childGroups == null) {
                            childGroups = new ArrayList<>();
                        }

                        // A group is kept when it has open books of its own or at least one kept
                        // child. For example, open_book_count 0 with two children that both have
                        // count 0 drops the group.
                        if (localCount != 0 || !childGroups.isEmpty()) {
                            BookGroup group = new BookGroup(groupId, name, totalCount,
                                    childGroups, order, localCount, groupName, channelId);
                            groups.add(group);
                        }
                    }
                }
                // Saves only when the category array has at least one element. The saved list
                // holds just the groups that passed the filter above.
                BookDao.getInstance().saveCategoryList(groups, channelId);
            }
        }
        return categoryType;
    }

    /**
     * Returns the "status" value unchanged, 0 when absent. Along the way it fires side effects:
     * 1215 reloads the guest shelf and broadcasts a kick, but only when checkKick is true. 4012
     * sends the "book_invalid" intent.
     */
    private static int checkStatus(JSONObject json, boolean checkKick) {
        int statusCode = json.optInt("status");
        if (checkKick && statusCode == 1215) {
            refreshLocalData();
        } else if (statusCode == 4012) {
            BroadcastUtil.sendBroadcast(new Intent("book_invalid"));
        }
        return statusCode;
    }

    /**
     * Builds an AlipayOrder from a buy reply. Returns null when no current user is set
     * (pushSetting null) or the status is not 1. coverStyle, coverUrl, the aliases and payType
     * come from the caller, not from the reply.
     */
    public static AlipayOrder parseBuyInfo(String json, int itemId, int itemType,
                                           String itemAlias, String companyAlias, int coverStyle,
                                           String coverUrl, int payType) throws JSONException {
        AlipayOrder order = null;
        if (MyApplication.instance.pushSetting != null) {
            JSONObject json_original = parseResponseObject(json);
            if (checkStatus(json_original, true) == 1) {
                long time = json_original.optLong("buy_time");
                // A missing or zero buy_time falls back to the reply's top-level "time". That is
                // the same value parseResponseObject has already saved as server time.
                if (time == 0L) {
                    time = json_original.optLong("time");
                }
                long buyPeriod = json_original.optLong("buy_period");
                // A zero or missing buy_period is stored as -1 rather than 0.
                if (buyPeriod == 0L) {
                    buyPeriod = -1L;
                }
                String file_key_pkcs8 = json_original.optString("file_key_pkcs8");
                String alipay_partner_id = json_original.optString("alipay_partner_id");
                String alipay_account = json_original.optString("alipay_account");
                String orderNo = json_original.optString("orderNo");
                String notify = json_original.optString("notify");

                // optDouble yields NaN when "price" is absent, and the value is boxed into the
                // order as is.
                Double price = json_original.optDouble("price");

                String bookName = json_original.optString("name");
                String intr = json_original.optString("intr");
                String category = json_original.optString("category_text");
                String author = json_original.optString("author");
                int status = json_original.optInt("payed");

                order = new AlipayOrder(time, file_key_pkcs8, alipay_partner_id, alipay_account,
                        orderNo, notify, price,
                        MyApplication.instance.pushSetting.memberId, itemId, itemType, status, coverStyle,
                        itemAlias, companyAlias, bookName, intr, author, coverUrl, category,
                        buyPeriod);

                order.payType = payType;
            }
        }
        return order;
    }

    /**
     * Maps one book JSON object onto a Book with no database access. Missing numeric fields become
     * 0 and missing prices become NaN through optDouble. The literal arguments 1, 1, 0, 0 and 1.0F
     * are fixed for every book parsed here.
     */
    public static Book parseBook(JSONObject json) {
        int id = json.optInt("book_id");
        String code = json.optString("book_identifier");
        int companyId = json.optInt("company_id");
        String companyAlias = json.optString("company_identifier");
        String bookName = json.optString("book_name");
        String bookAuthor = json.optString("book_author");
        String bookCopyright = json.optString("book_copyright");
        int coverStyle = json.optInt("book_charge");
        String coverUrl = json.optString("book_cover_url");
        double realPrice = json.optDouble("book_real_price");
        double basePrice = json.optDouble("book_base_price");
        String intr = json.optString("book_intr");
        long updateTime = json.optLong("update_time");
        int pageCount = json.optInt("book_page");
        long discountStart = json.optLong("book_discount_start");
        long discountEnd = json.optLong("book_discount_end");
        double discountPrice = json.optDouble("book_discount_price");
        int bookTrial = json.optInt("book_trial");
        int bookType = json.optInt("book_type");
        long useTime = json.optLong("book_use_period");
        int videoSupportType = json.optInt("book_view_type");
        return new Book(id, code, companyId, companyAlias, bookName, bookAuthor, bookCopyright,
                coverStyle, coverUrl, realPrice, basePrice, intr, pageCount, 1,
                1, 0, 0, updateTime, discountStart, discountEnd,
                discountPrice, bookTrial, bookType, 1.0F, useTime, videoSupportType);
    }

    /**
     * Returns null only when status is 1 but "book" is missing. Any other status gives a
     * BookDetail with a null book that carries that status code, so callers can read the failure
     * from it.
     */
    public static BookDetail parseBookDetail(String json, boolean checkKick)
            throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        BookDetail bookDetail = null;
        // checkKick is passed straight through, so the caller decides whether status 1215 here
        // reloads the shelf and broadcasts a kick.
        int statusCode = checkStatus(json_original, checkKick);
        if (statusCode == 1) {
            JSONObject json_book = json_original.optJSONObject("book");
            if (json_book != null) {
                Book book = parseBook(json_book);
                String isbn = json_book.optString("book_isbn");
                String label = json_book.optString("book_label");
                long showTime = json_book.optLong("book_open_time");
                int categoryId = json_book.optInt("category_id");
                String size = json_book.optString("book_size");
                int sellNum = json_book.optInt("saled");
                int viewTime = json_book.optInt("visited");
                int payStatus = json_book.optInt("payed");
                int wordNum = json_book.optInt("book_word_count");
                String category = json_book.optString("category_text");
                JSONArray relatedArray = json_original.optJSONArray("relevant");
                // The "relevant" books are parsed and saved to BookDao before the detail object is
                // built, so they are stored even if the caller drops the result.
                ArrayList<Book> bookList = parseBookList(relatedArray);
                // The pay state comes from the book object's "payed" field, and is set after
                // parseBook, which does not read it.
                book.payStatus = payStatus;
                bookDetail = new BookDetail(book, isbn, label, showTime,
                        size, categoryId, category, sellNum, viewTime, bookList, 0, statusCode, wordNum);
                BroadcastUtil.sendUpdateItemListSuccess();
            }
        } else {
            bookDetail = new BookDetail(null, null, null, 0, null,
                    0, null, 0, 0, null, 0, statusCode, 0);
        }
        return bookDetail;
    }

    /**
     * Parses the attachment of a message. Type 1 reads "book" and saves it. Type 2 reads "series",
     * saves it and, when saveSeries returns true, records id→identifier and id→name in the two
     * maps. Any other type, or a missing object, gives null.
     */
    private static PurchaseDetailItem parseItem(JSONObject json, int type, HashMap<String, String> keyParams,
                                                HashMap<String, String> nameParams) throws SQLException, JSONException {
        PurchaseDetailItem item = null;

        if (type == 1) {
            JSONObject bookJson = json.optJSONObject("book");
            if (bookJson != null) {
                item = parseBook(bookJson);
                BookDao.getInstance().saveBook((Book) item);
            }
        }
        else if (type == 2) {
            JSONObject seriesJson = json.optJSONObject("series");
            if (seriesJson != null) {
                item = parseSeries(seriesJson);
                // fillSeriesName must run before saveSeries so the stored series already has its
                // comma-joined bookIds.
                fillSeriesName((Series) item);
                boolean insertOrUpdate = BookDao.getInstance().saveSeries((Series) item, false);
                if (insertOrUpdate) {
                    keyParams.put(String.valueOf(item.id), String.valueOf(item.identifier));
                    nameParams.put(String.valueOf(item.id), String.valueOf(item.name));
                }
            }
        }
        return item;
    }

    /**
     * Builds a DownloadItem from a user object. downloadTime and downloadType come from the
     * caller, not from the JSON.
     */
    private static DownloadItem parseUser(JSONObject jUser, long downloadTime, int downloadType) {
        int id = jUser.optInt("user_id");
        int type = jUser.optInt("user_type");
        int sex = jUser.optInt("user_sex");
        // user_birthday is read as seconds and scaled to milliseconds. For example, 86400 becomes
        // 86400000, and a missing value stays 0.
        long birthday = jUser.optLong("user_birthday") * 1000;
        double balance = jUser.optDouble("balance", 0);

        String md5 = jUser.optString("user_identifier");
        String token = jUser.optString("user_login_token");
        String name = PriceValidator.nullToEmpty(jUser.optString("user_nickname"));
        String account = PriceValidator.nullToEmpty(jUser.optString("user_account"));
        String phone = PriceValidator.nullToEmpty(jUser.optString("user_pn"));
        String mail = PriceValidator.nullToEmpty(jUser.optString("user_mail"));
        String logo = PriceValidator.nullToEmpty(jUser.optString("user_logo_url"));
        int province = jUser.optInt("user_province_id");

        return new DownloadItem(id, type, sex, birthday, balance, md5, token, name, account, phone,
                mail, logo, province, downloadType, downloadTime);
    }

    /**
     * Joins the book ids with commas and drops the trailing one. Ids 3, 5 and 9 give "3,5,9", and
     * an empty list gives "".
     */
    private static String joinBookIds(ArrayList<Book> bookList) {
        StringBuilder sb = new StringBuilder();
        for (Book book : bookList) {
            sb.append(book.id).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same work as refreshMessages, but also hands back the parsed list. That list can still gain
     * buyStatus updates later from the activation callback started inside parseMessages.
     */
    public static ArrayList<MessageItem> loadMessages(String json, boolean checkKick, int pageIndex, int businessType)
            throws SQLException, JSONException {
        ArrayList<MessageItem> messages = parseMessages(json, checkKick, pageIndex, businessType);
        BookDao.getInstance().saveMessages(messages, pageIndex);
        return messages;
    }

    /**
     * Returns an empty list for a null or empty array and saves nothing then. Otherwise every
     * element must be an object, or getJSONObject throws, and the whole list is saved with one
     * saveBooks call.
     */
    private static ArrayList<Book> parseBookList(JSONArray jBookArray) throws SQLException,
            JSONException {
        ArrayList<Book> bookList = new ArrayList<>();
        if (jBookArray != null) {
            int len = jBookArray.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jBook = jBookArray.getJSONObject(i);
                    if (jBook != null) {
                        bookList.add(parseBook(jBook));
                    }
                }
                BookDao.getInstance().saveBooks(bookList);
            }
        }
        return bookList;
    }

    /**
     * For each channel object, its category tree and series list are parsed and saved first, then
     * the BookItem is built. Elements that are not objects are skipped. A channel without
     * "channel_show_num" gets 1 rather than 0.
     */
    private static ArrayList<BookItem> parseChannels(JSONArray jChannelArray, int channelTemplateId)
            throws SQLException, JSONException {
        ArrayList<BookItem> channelList = new ArrayList<>();

        if (jChannelArray != null) {
            int len = jChannelArray.length();
            channelList = new ArrayList<>();

            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jBookChannel = jChannelArray.optJSONObject(i);
                    if (jBookChannel != null) {
                        int channelId = jBookChannel.optInt("channel_id");
                        int channelListTypeId = jBookChannel.optInt("channel_type_id");
                        String channelName = jBookChannel.optString("channel_name");
                        int channelType = jBookChannel.optInt("channel_show_type");
                        int channelStatus = jBookChannel.optInt("channel_show_in_client");
                        int channelOrder = jBookChannel.optInt("channel_order");
                        String allBook = jBookChannel.optString("series_all");
                        String bpCode = jBookChannel.optString("channel_identifier");
                        int showNum = jBookChannel.optInt("channel_show_num", 1);
                        int phoneTopSplit = jBookChannel.optInt("phone_top_split");
                        int sPadTopSplit = jBookChannel.optInt("s_pad_top_split");
                        int hPadTopSplit = jBookChannel.optInt("h_pad_top_split");
                        int phoneInsideSplit = jBookChannel.optInt("phone_inside_split");
                        int sPadInsideSplit = jBookChannel.optInt("s_pad_inside_split");
                        int hPadInsideSplit = jBookChannel.optInt("h_pad_inside_split");
                        String secondName = jBookChannel.optString("second_channel_name");
                        int dNumber = jBookChannel.optInt("view_count");
                        int dNumberState = jBookChannel.optInt("view_count_status");
                        int showStyle = jBookChannel.optInt("show_style");

                        JSONArray jSeriesArray = jBookChannel.optJSONArray("series");
                        JSONObject jBookCategory = jBookChannel.optJSONObject("cat");

                        // parseCategoryTree saves the groups and may update the stored category
                        // display type as a side effect of parsing this channel.
                        ArrayList<BookGroup> bookGroups = parseCategoryTree(jBookCategory, channelId);

                        // 解析系列
                        ArrayList<String> seriesIds = new ArrayList<>();
                        // seriesIds is filled in step with seriesList, one identifier per parsed
                        // series in the same order.
                        ArrayList<Series> seriesList = parseSeriesList(jSeriesArray, seriesIds);

                        BookItem bc = new BookItem(channelId, channelListTypeId, showNum, channelName, channelType,
                                channelOrder, channelStatus, bpCode, allBook, channelTemplateId,
                                seriesList, seriesIds, phoneTopSplit, sPadTopSplit, hPadTopSplit,
                                phoneInsideSplit, sPadInsideSplit, hPadInsideSplit, secondName,
                                dNumber, dNumberState, showStyle, bookGroups);
                        channelList.add(bc);
                    }
                }
            }
            // Runs whenever the array is present, even an empty one, so saveChannelList can
            // receive an empty list for this template. An absent array saves nothing.
            BookDao.getInstance().saveChannelList(channelList, channelTemplateId);
        }
        return channelList;
    }

    /**
     * Keeps only children whose open_book_count is non-zero. Whenever the array is non-null it
     * calls saveCategoryChildren, even with an empty result.
     */
    private static ArrayList<CategoryChild> parseChildCategories(JSONArray jChildArray, int groupId, int channelId)
            throws SQLException {
        ArrayList<CategoryChild> childList = new ArrayList<>();
        if (jChildArray != null) {
            int len = jChildArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jBookCategoryChild = jChildArray.optJSONObject(i);
                if (jBookCategoryChild != null) {
                    int childId = jBookCategoryChild.optInt("category_id");
                    String name = jBookCategoryChild.optString("category_text");
                    int total = jBookCategoryChild.optInt("book_count");
                    int order = jBookCategoryChild.optInt("child_order");
                    int localCount = jBookCategoryChild.optInt("open_book_count");

                    if (localCount == 0) {
                        continue;
                    }
                    childList.add(new CategoryChild(childId, groupId, name, total,
                            order, localCount, channelId));
                }
            }
            BookDao.getInstance().saveCategoryChildren(childList, groupId, channelId);
        }
        return childList;
    }

    /**
     * Each series is parsed, given its joined book ids, and recorded in both the returned list and
     * the caller's seriesCodes list. The whole list is saved once at the end, and only when the
     * array has elements.
     */
    private static ArrayList<Series> parseSeriesList(JSONArray jSeriesArray, ArrayList<String> seriesCodes)
            throws SQLException, JSONException {
        ArrayList<Series> seList = new ArrayList<>();
        if (jSeriesArray != null) {
            int len = jSeriesArray.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject json = jSeriesArray.optJSONObject(i);
                    if (json != null) {
                        // parseSeries also parses and saves the series' own books and web links,
                        // so this loop writes to several tables per element.
                        Series series = parseSeries(json);
                        fillSeriesName(series);
                        seList.add(series);
                        seriesCodes.add(series.identifier);
                    }
                }
                BookDao.getInstance().saveSeriesList(seList);
            }
        }
        return seList;
    }

    /**
     * An absent "cat" object gives an empty list. A display_style of 0 leaves the stored category
     * display type unchanged, so only non-zero values overwrite it.
     */
    private static ArrayList<BookGroup> parseCategoryTree(JSONObject jBookCategory, int channelId)
            throws SQLException, JSONException {
        ArrayList<BookGroup> bookGroups = new ArrayList<>();
        if (jBookCategory != null) {
            int categoryType = parseCategories(jBookCategory, bookGroups, channelId);
            if (categoryType != 0) {
                AppPrefs.applyCategoryType(categoryType);
            }
        }
        return bookGroups;
    }

    /**
     * Writes a hash of a fresh random UUID to two files, once per install. The flag is set only
     * after both writes succeed. An IOException from either write leaves it unset, so the next
     * call writes both files again.
     */
    public static void initLocalFiles() throws IOException {
        if (!AppPrefs.isBookMenuInfo()) {
            StatFileHelper.writeText(CacheKeys.hash(UUID.randomUUID().toString()), CacheFileUtil.getExternalSystemInfoFile());
            StatFileHelper.writeText(CacheKeys.hash(UUID.randomUUID().toString()), CacheFileUtil.getSystemInfoFile());
            AppPrefs.enableBookMenuInfo();
        }
    }

    /**
     * Stores a service record for service types other than -1 and 6, and always stores the link
     * itself. The database is opened here and closed in finally. Any exception is logged and
     * swallowed, so callers never see a failed save.
     */
    private static void saveWebItem(int userId, int signState, long createTime, LinkItem linkItem) {
        SQLiteDatabase db = PortalCache.getInstance().openDatabase();
        try {
            if (linkItem.serviceType != -1 && linkItem.serviceType != 6) {
                ContentValues values = new ContentValues();
                ServiceItem si = new ServiceItem(linkItem.serviceId, userId, linkItem.title, createTime, linkItem.summary,
                        linkItem.url, signState, linkItem.serviceType);

                // An empty ContentValues is handed over together with the database opened above.
                BookDao.getInstance().saveServiceRecord(userId, values, db, si);
                // A sign state of -1, the default when "signed" is missing, marks the service list
                // for a refresh.
                if (signState == -1) {
                    MyApplication.instance.needRefreshService = true;
                }
            }
            BookDao.getInstance().saveWebUrl(linkItem);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
    }

    private static void updateLocalChannel(int type, int companyId, String companyName, String appId,
                                           String coinName, String speedUrl, String shareUrl)
            throws SQLException {
        LocalDataStore.getInstance().saveClientSetting(type, appId, companyId, companyName, coinName, speedUrl, shareUrl);
    }

    /**
     * A null user is replaced by a placeholder with id 0, empty strings and the current time.
     * pushSetting is therefore never left null here, and onUserChanged runs after every
     * assignment.
     */
    private static void setCurrentUser(DownloadItem user) {
        if (user == null) {
            long now = System.currentTimeMillis();
            user = new DownloadItem(0, 2, 1, now, 0.0, "", "", "", "", "", "", "", 1
                    , 1, now);
        }
        MyApplication.instance.pushSetting = user;
        MyApplication.instance.onUserChanged();
    }

    /**
     * Fills bookIds from the parsed book list only when bookIds is still empty. A non-empty
     * "book_all" value from the server is kept as is.
     */
    private static void fillSeriesName(Series series) {
        if (TextUtils.isEmpty(series.bookIds) && !series.books.isEmpty()) {
            series.bookIds = joinBookIds(series.books);
        }
    }

    /**
     * Parses the reply only for the side effects of parseResponseObject and checkStatus: the saved
     * server time and the 1215/4012 handling.
     */
    static void checkStatusOnly(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        checkStatus(json_original, true);
    }

    /**
     * The local pending Alipay order is removed in two cases: status 1 with a non-empty orderNo,
     * or an errorMessage code of 4005. checkStatus runs with checkKick false, so 1215 here does
     * nothing extra.
     */
    public static void handleOrderResult(String json, int itemId, int itemType, int userId)
            throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, false);
        String alipayOrder = json_original.optString("orderNo");

        boolean needDeleteLocal = false;
        if (statusCode == 1) {
            needDeleteLocal = !TextUtils.isEmpty(alipayOrder);
        } else {
            int code = parseErrorCode(json_original);
            if (code == 4005) {
                needDeleteLocal = true;
            }
        }

        if (needDeleteLocal) {
            PurchaseDataManager.getInstance().removeAlipayOrder(itemId, itemType, userId);
        }
    }

    /**
     * localArrays maps each series id to {comma-joined local book ids, series identifier}. On
     * status 1 it stamps API slot 7 and compares the server's book list for each series with the
     * local one.
     */
    public static void updateSeriesBooks(String json, HashMap<Integer, String[]> localArrays) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            LocalDataStore.getInstance().updateApiLocalTime(7);
            JSONArray array = json_original.optJSONArray("result");
            if (array != null) {
                int len = array.length();
                if (len != 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject seriesJson = array.optJSONObject(i);
                        if (seriesJson != null) {
                            int newBookCount = 0;
                            int seriesId = seriesJson.optInt("series_id");
                            String seriesThumb = seriesJson.optString("thumbnail");
                            // "book_ids" is required here (getJSONArray throws when it is absent).
                            // Every series_id in the response must also have an entry in
                            // localArrays holding [book ids, identifier].
                            JSONArray seriesBooks = seriesJson.getJSONArray("book_ids");
                            String[] localDataArray = localArrays.get(seriesId);
                            String localBooks = localDataArray[0];
                            String seriesIdentifier = localDataArray[1];
                            StringBuilder sb = new StringBuilder();
                            ArrayList<Integer> newBooks = new ArrayList<>();
                            HashMap<String, String> bookParams = new HashMap<>();
                            HashMap<String, String> seriesParams = new HashMap<>();
                            if (seriesBooks != null) {
                                int bookCount = seriesBooks.length();
                                for (int p = 0; p < bookCount; p++) {
                                    String bookId = seriesBooks.optString(p);
                                    if (!TextUtils.isEmpty(bookId)) {
                                        sb.append(bookId).append(",");
                                        // Wrapping both sides in commas matches whole ids only.
                                        // With localBooks "12,34", the test is ",12,34," contains
                                        // ",3,", which is false, so id 3 counts as new even though
                                        // "3" appears inside "34".
                                        if (TextUtils.isEmpty(localBooks) || !("," + localBooks + ",").contains("," + bookId + ",")) {
                                            newBookCount++;
                                            // A book id counts as new when localBooks is empty or
                                            // does not list it. Each id must be an integer string
                                            // or parseInt throws.
                                            newBooks.add(Integer.parseInt(bookId));
                                        }
                                    }
                                }
                            }
                            // latestBooks is the server's full id list with the trailing comma
                            // dropped. For ["12","34","3"] it is "12,34,3", and with no ids it
                            // stays "".
                            String latestBooks = "";
                            int len2 = sb.length();
                            if (len2 > 0) {
                                sb.deleteCharAt(len2 - 1);
                                latestBooks = sb.toString();
                            }
                            // The DAO receives the full new list, the count of ids absent locally
                            // and those ids as integers. Its boolean result decides whether the
                            // series is sent on for a follow-up fetch.
                            boolean booksMissing = BookDao.getInstance().updateSeriesBooks(seriesId, seriesIdentifier, seriesThumb, latestBooks, newBookCount, newBooks);
                            if (booksMissing) {
                                // Both maps receive the series identifier under the series id, and
                                // they are submitted once per series rather than batched.
                                bookParams.put(String.valueOf(seriesId), String.valueOf(seriesIdentifier));
                                seriesParams.put(String.valueOf(seriesId), String.valueOf(seriesIdentifier));
                            }
                            if (!bookParams.isEmpty() && !seriesParams.isEmpty()) {
                                BookTaskHelper.submitFormData(bookParams, seriesParams);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On status 1 it stamps API slot 9 and rebuilds the user's service list. Every entry is saved
     * with sign state 1. An empty or absent "list" saves nothing and keeps the stored services.
     */
    public static int handleListResponse(String json, int userId) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            LocalDataStore.getInstance().updateApiLocalTime(9);
            JSONArray itemArray = json_original.optJSONArray("list");
            if (itemArray != null) {
                int len = itemArray.length();
                if (len != 0) {
                    ArrayList<ServiceItem> serviceList = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        // getJSONObject throws for an entry that is not an object, which aborts
                        // the parse before saveServices runs.
                        JSONObject itemObject = itemArray.getJSONObject(i);
                        if (itemObject != null) {
                            int serviceId = itemObject.optInt("service_id");
                            long createTime = itemObject.optLong("signed_time");

                            String serviceName = itemObject.optString("cmn_title");
                            String describe = itemObject.optString("cmn_describe");
                            String url = itemObject.optString("url");
                            int serviceType = itemObject.optInt("service_type");

                            ServiceItem si = new ServiceItem(serviceId, userId, serviceName, createTime, describe,
                                    url, 1, serviceType);
                            serviceList.add(si);
                        }
                    }
                    BookDao.getInstance().saveServices(serviceList, userId);
                }
            }
        }
        return statusCode;
    }

    /**
     * A zero or missing "time" leaves both the saved server time and lastStartTime as they were.
     * Every reply parsed through parseResponseObject passes through here.
     */
    private static long saveServerTime(JSONObject json) {
        long serverTime = json.optLong("time");
        if (serverTime != 0) {
            AppPrefs.setServerTime(serverTime);
            MyApplication.instance.lastStartTime = serverTime;
        }
        return serverTime;
    }

    /**
     * Reads the saved server time after parseResponseObject, so a "time" in this same reply is the
     * value stamped on the user. Returns null when status is not 1 or "user" is absent.
     */
    public static DownloadItem handleUserRefresh(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        long downloadTime = AppPrefs.getServerTime();
        DownloadItem user = null;
        if (statusCode == 1) {
            JSONObject jUser = json_original.optJSONObject("user");
            if (jUser != null) {
                user = parseUser(jUser, downloadTime, 1);
                LocalDataStore.getInstance().saveMember(user);
            }
        }
        return user;
    }

    /**
     * The books come from the reply's top-level "book" array and replace any parsed inside the
     * series object. fillSeriesName runs after that replacement. Non-1 status yields a result with
     * a null series carrying the code, and the update broadcast is sent only when checkKick is
     * true.
     */
    public static SeriesResult parseSeriesDetail(String json, boolean checkKick) throws SQLException, JSONException {
        SeriesResult result = null;
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, checkKick);
        if (statusCode == 1) {
            JSONObject json_series = json_original.optJSONObject("series");
            if (json_series != null) {
                Series series = parseSeries(json_series);
                int payStatus = json_series.optInt("payed");
                series.books = parseBookList(json_original.optJSONArray("book"));
                fillSeriesName(series);
                series.payStatus = payStatus;
                result = new SeriesResult(series, 0, series.items, statusCode);
                if (checkKick) {
                    BroadcastUtil.sendUpdateItemListSuccess();
                }
            }
        } else {
            result = new SeriesResult(null, 0, null, statusCode);
        }
        return result;
    }

    /**
     * Parses and stores the message page without returning it. The activation request started in
     * parseMessages still runs.
     */
    public static void refreshMessages(String json, boolean checkKick, int pageIndex, int businessType)
            throws SQLException, JSONException {
        ArrayList<MessageItem> messages = parseMessages(json, checkKick, pageIndex, businessType);
        BookDao.getInstance().saveMessages(messages, pageIndex);
    }

    /**
     * Returns an empty list for a null or empty array. Otherwise every element must be an object,
     * and the links are saved once under seriesId.
     */
    private static ArrayList<LinkItem> parseWebItems(JSONArray array, int seriesId) throws SQLException, JSONException {
        ArrayList<LinkItem> items = new ArrayList<>();
        if (array != null) {
            int len = array.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        items.add(parseWebItem(json));
                    }
                }
                BookDao.getInstance().saveWebUrls(items, seriesId);
            }
        }
        return items;
    }

    /**
     * Reached from checkStatus on status 1215 with checkKick set. It makes the stored guest member
     * current and refreshes the shelf. If loading the guest fails, the placeholder user is used
     * instead. The kick broadcast is sent in both cases.
     */
    private static void refreshLocalData() {
        try {
            loadBookshelfLocal();
        } catch (SQLException e) {
            ErrorLogger.log(e);
            setCurrentUser(null);
        }
        BroadcastUtil.sendKickBroadcast();
    }

    /**
     * Overwrites ten profile and token fields of the current user in place rather than replacing
     * the object. pushSetting must already be set whenever copy is non-null.
     */
    private static void copyUserFields(DownloadItem copy) {
        if (copy != null) {
            MyApplication.instance.pushSetting.memberNickname = copy.memberNickname;
            MyApplication.instance.pushSetting.memberMobile = copy.memberMobile;
            MyApplication.instance.pushSetting.memberMail = copy.memberMail;
            MyApplication.instance.pushSetting.memberLogoUrl = copy.memberLogoUrl;
            MyApplication.instance.pushSetting.province = copy.province;
            MyApplication.instance.pushSetting.birthday = copy.birthday;
            MyApplication.instance.pushSetting.memberGender = copy.memberGender;
            MyApplication.instance.pushSetting.memberIdentifier = copy.memberIdentifier;
            MyApplication.instance.pushSetting.memberLoginToken = copy.memberLoginToken;
            MyApplication.instance.pushSetting.memberYue = copy.memberYue;
        }
    }

    /**
     * Stores the detail of one service item. The reply must carry an "info" object on status 1.
     * The serviceId and serviceType arguments are not read: the id and type stored come from the
     * reply.
     */
    public static void handleServiceInfo(String json, int serviceId, int userId, int serviceType)
            throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        if (checkStatus(json_original, false) == 1) {
            int responseType = json_original.optInt("service_type");
            int responseId = json_original.optInt("service_id");
            JSONObject info = json_original.optJSONObject("info");
            int signState = info.optInt("signed", -1);
            long signedTime = info.optLong("signed_time");
            // A zero signed_time falls back to the current time in seconds, the same unit as the
            // server field.
            long createTime = signedTime == 0L ? System.currentTimeMillis() / 1000L : signedTime;
            boolean signed = BookDao.getInstance().isNewsPraised(responseId, responseType);
            String title = info.optString("cmn_title");
            String describe = info.optString("cmn_describe");
            String source = info.optString("cmn_source");
            int titleCoverStyle = info.optInt("cmn_cover_style");
            String simplePath = info.optString("cmn_news_cover");
            String expandPath = info.optString("cmn_daily_cover");
            int coverStyle = info.optInt("cmn_title_show_in_client");
            long serverUpdateTime;
            long serverOverdueTime;
            // Type 6 items carry only a creation time and no end time. Other types carry a start
            // and end. Each is read in seconds and scaled to milliseconds, so 1000 becomes
            // 1000000.
            if (responseType == 6) {
                serverUpdateTime = info.optLong("createdate") * 1000L;
                serverOverdueTime = 0L;
            } else {
                serverUpdateTime = info.optLong("startdate") * 1000L;
                serverOverdueTime = info.optLong("enddate") * 1000L;
            }
            String url = info.optString("url");
            int likes = 0;
            int comment = 0;
            int share = 0;
            int likeNumber = 0;
            int commentNumber = 0;
            int shareNumber = 0;
            JSONObject jFun = info.optJSONObject("cmn_fun");
            if (jFun != null) {
                likes = jFun.optInt("likes");
                comment = jFun.optInt("comment");
                share = jFun.optInt("share");
                likeNumber = jFun.optInt("likes_cnt");
                commentNumber = jFun.optInt("comment_cnt");
                shareNumber = jFun.optInt("share_cnt");
            }
            // -10086 fills the fields this response does not carry
            saveWebItem(userId, signState, createTime,
                    new LinkItem(-10086, -10086, title, describe, -10086, responseType, responseId, 1, -10086, -10086,
                            url, simplePath, signed, source, likeNumber, serverUpdateTime, "", serverOverdueTime, "",
                            coverStyle, likes, comment, share, titleCoverStyle, commentNumber, shareNumber, expandPath));
        }
    }

    /**
     * Handles the activation reply for the paid items in one message page. Each "ret" entry with
     * status 1 or 4005 marks the matching message as bought (buyStatus 2), using its "code" to
     * look up the index in pendingSends. The "ret" array must be present whenever messages is
     * non-empty.
     */
    private static void updateMessageStatus(String json, ArrayList<MessageItem> messages,
                                            HashMap<String, Integer> pendingSends) throws JSONException {
        boolean activated = false;
        JSONObject json_original = parseResponseObject(json);
        checkStatus(json_original, true);
        if (!messages.isEmpty()) {
            JSONArray results = json_original.optJSONArray("ret");
            int len = results.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject result = results.getJSONObject(i);
                    int status = result.optInt("status");
                    if (status == 1 || status == 4005) {
                        Integer index = pendingSends.get(result.optString("code"));
                        // The bounds check covers a code that maps to no message. Any entry with
                        // status 1 or 4005 still counts toward the order sync below, matched or
                        // not.
                        if (index != null && index >= 0 && index < messages.size()) {
                            messages.get(index).buyStatus = 2;
                        }
                        activated = true;
                    }
                }
                if (activated) {
                    // Runs at most once per reply, after all entries are marked.
                    AlipayHelper.syncPendingOrders(MyApplication.instance.pushSetting.memberId);
                }
            }
        }
    }

    /**
     * Picks the names of pages 1, 3, 6 and 4 and saves all four every time. A page absent from the
     * array, or a null array, stores "" for that name. If a page id repeats, the last entry wins.
     */
    private static void parseWebItemsPage(JSONArray pages) throws JSONException {
        String page1Name = "";
        String page3Name = "";
        String page6Name = "";
        String page4Name = "";
        if (pages != null) {
            int len = pages.length();
            for (int i = 0; i < len; i++) {
                JSONObject page = pages.getJSONObject(i);
                int pageId = page.optInt("page_id");
                if (pageId == 1) {
                    page1Name = page.optString("page_name");
                } else if (pageId == 3) {
                    page3Name = page.optString("page_name");
                } else if (pageId == 6) {
                    page6Name = page.optString("page_name");
                } else if (pageId == 4) {
                    page4Name = page.optString("page_name");
                }
            }
        }
        AppPrefs.setPageRecName(page1Name);
        AppPrefs.setPageBsName(page3Name);
        AppPrefs.setPagePerName(page6Name);
        AppPrefs.setPageDisName(page4Name);
    }

    /**
     * Returns a two-element array: index 0 holds the parsed user or null, index 1 holds the boxed
     * status code. On status 1 or 1216 the reply must carry "user", and the account is set to the
     * mobile number.
     */
    public static Object[] parseUserWithStatus(HashMap<String, String> params, String json)
            throws JSONException {
        Object[] obj = new Object[2];
        DownloadItem user = null;
        String jsonStr = buildSocialRequest(params, json);
        JSONObject json_original = parseResponseObject(jsonStr);
        int statusCode = checkStatus(json_original, false);

        if (statusCode == 1 || statusCode == 1216) {
            JSONObject jUser = json_original.optJSONObject("user");
            user = parseUser(jUser, System.currentTimeMillis(), 1);
            user.memberAccount = user.memberMobile;
        }

        obj[0] = user;
        obj[1] = statusCode;
        return obj;
    }

    /**
     * Builds a Series and saves its web links and books as it goes. On tablets (DisplayUtil.isPad)
     * it reads the x cover URL, otherwise the y one. bookIds starts from "book_all" and may later
     * be filled by fillSeriesName.
     */
    private static Series parseSeries(JSONObject json) throws SQLException, JSONException {
        int id = json.optInt("series_id");
        String code = json.optString("series_identifier");
        int companyId = json.optInt("company_id");
        String companyAlias = json.optString("company_identifier");
        String seriesName = json.optString("series_name");
        int coverStyle = json.optInt("series_type_id");
        String bigCoverPath = DisplayUtil.isPad() ? json.optString("series_cover_pad_x_url") : json.optString("series_cover_pad_y_url");
        String displayCoverPath = json.optString("series_thumhmail_url");
        int status = json.optInt("series_use");
        double realPrice = json.optDouble("series_real_price");
        double basePrice = json.optDouble("series_base_price");
        String detail = json.optString("series_url");
        String introduction = json.optString("channel_cover_url");
        String bookCodes = json.optString("book_all");
        long tVersion = json.optLong("series_update_time");
        JSONArray jBook = json.optJSONArray("book");
        JSONArray jLink = json.optJSONArray("web");
        long useTime = json.optLong("series_use_period");
        String intr = json.optString("series_intr");
        int pageId = json.optInt("series_page_id");

        // Links are saved under the series id parsed just above, so "series_id" must be read
        // first.
        ArrayList<LinkItem> seriesLink = parseWebItems(jLink, id);
        ArrayList<Book> seriesBooks = parseBookList(jBook);

        return new Series(id, code, companyId, companyAlias, seriesName, coverStyle, bigCoverPath,
                displayCoverPath, status, realPrice, basePrice, detail, introduction, bookCodes,
                seriesBooks, 0, null, 1,
                0, 0, tVersion, useTime, intr, pageId, seriesLink);
    }

    /**
     * Builds a signature from the X-UID, X-TS, X-APPID and X-NO header values via
     * ApiRequestBuilder, and passes it to DemoTool.socialEJinx together with the body. Callers
     * parse the returned text, not the raw body.
     */
    private static String buildSocialRequest(HashMap<String, String> params, String json) {
        String sceneStr = params.get("X-NO");
        String decrypted = DemoTool.socialEJinx(ApiRequestBuilder.buildSignature(params.get("X-UID"),
                params.get("X-TS"), params.get("X-APPID"), sceneStr), json);
        return decrypted;
    }

    /**
     * Parses one message page and returns the visible messages. On status 1 it also stores the
     * page time, adds attached items to the shelf, queues follow-up fetches and may start an
     * activation request for paid items. Messages are only built here; the callers do the saving.
     */
    private static ArrayList<MessageItem> parseMessages(String json, boolean checkKick, int pageIndex, int businessType)
            throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, checkKick);
        final ArrayList<MessageItem> messages = new ArrayList<>();

        if (statusCode == 1) {
            AppPrefs.setMsgTime(pageIndex, json_original.optLong("time"));

            JSONArray jArray = json_original.optJSONArray("message");
            HashMap<String, Integer> pendingSends = null;

            if (jArray != null) {
                StringBuilder sb = new StringBuilder();
                HashMap<String, String> seriesParams = new HashMap<>();
                HashMap<String, String> seriesNameParams = new HashMap<>();
                HashMap<String, String> bookParams = new HashMap<>();
                HashMap<String, String> bookNameParams = new HashMap<>();
                boolean getMessage = false;
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_message = jArray.getJSONObject(i);
                    int id = json_message.optInt("message_id");
                    String content = json_message.optString("message_content");
                    String title = json_message.optString("message_title");
                    long send_time = json_message.optLong("send_time");
                    int type = json_message.optInt("accessory_type_id");
                    String url = json_message.optString("accessory_content");
                    // getInt makes "has_bookshelf" required; a message without it throws and
                    // aborts the whole page.
                    int hasBookshelf = json_message.getInt("has_bookshelf");
                    String codeList = "";
                    // A type 3 message has no code string. Its code is the service type and the
                    // service's accessory_url joined with a fixed separator, or "" when "service"
                    // is absent.
                    if (type == 3) {
                        JSONObject webObj = json_message.optJSONObject("service");
                        if (webObj != null) {
                            String serviceType = webObj.optString("service_type");
                            codeList = serviceType + "&qiuheti&" + webObj.optString("accessory_url");
                        }
                    } else {
                        codeList = json_message.optString("code_str");
                        // types 6, 7 and 8 are handled as books
                        if (type == 6 || type == 7 || type == 8) {
                            type = 1;
                        }
                    }
                    int payed = json_message.optInt("item_pay");
                    // The series maps are passed in, so a series that saveSeries reports back is
                    // queued here as well as through the shelf path below.
                    PurchaseDetailItem item = parseItem(json_message, type, seriesParams, seriesNameParams);
                    boolean hide = false;
                    if (item != null) {
                        getMessage = true;
                        item.payStatus = payed;
                    }
                    boolean isItemMessage = !TextUtils.isEmpty(codeList);
                    // A book or series message whose item failed to parse is hidden. A message of
                    // another type is always kept, even with a null item.
                    if ((type == 1 || type == 2)) {
                        if (item == null) {
                            hide = true;
                        } else {
                            // Only items reported as paid with a non-empty code join the
                            // activation list. Since payStatus equals payed here, the same
                            // messages also enter pendingSends below.
                            if (isItemMessage && item.payStatus == 1) {
                                sb.append(codeList).append(",");
                            }
                            if (hasBookshelf == 1 || isItemMessage) {
                                int datasetType = type == 1 ? 1 : 2;
                                long add2ShelfResult = ShelfTasks.addToShelf(MyApplication.instance.pushSetting.memberId, item.id, datasetType, item.companyId,
                                        item.name, item.identifier, null, false);
                                // Only the sentinel result -66666 from addToShelf queues the item
                                // for a follow-up fetch. Books go into the book maps, series into
                                // the series maps.
                                if (add2ShelfResult == -66666L) {
                                    if (datasetType == 1) {
                                        bookParams.put(String.valueOf(item.id), String.valueOf(item.identifier));
                                        bookNameParams.put(String.valueOf(item.id), String.valueOf(item.name));
                                    } else if (datasetType == 2) {
                                        seriesParams.put(String.valueOf(item.id), String.valueOf(item.identifier));
                                        seriesNameParams.put(String.valueOf(item.id), String.valueOf(item.name));
                                    }
                                }
                            }
                        }
                    }

                    if (!hide) {
                        MessageItem msg = new MessageItem(id, content, title, send_time, type,
                                url, codeList, payed, item, 1,
                                pageIndex, businessType);
                        messages.add(msg);
                        if (isItemMessage && payed == 1) {
                            if (pendingSends == null) {
                                pendingSends = new HashMap<>();
                            }
                            // Maps the message code to the message's index in the returned list.
                            // If two messages share a code, the later index replaces the earlier
                            // one.
                            pendingSends.put(codeList, messages.size() - 1);
                        }
                    }
                }

                // save books
                if (!bookParams.isEmpty() && !bookNameParams.isEmpty()) {
                    // The book and series maps are submitted once per page, after the loop, unlike
                    // updateSeriesBooks which submits per series.
                    BookTaskHelper.submitParams(bookParams, bookNameParams);
                }
                // save series
                if (!seriesParams.isEmpty() && !seriesNameParams.isEmpty()) {
                    BookTaskHelper.submitFormData(seriesParams, seriesNameParams);
                }

                if (getMessage) {
                    BroadcastUtil.sendUpdateItemListNoRefresh();
                }

                // Drops the trailing comma, so codes "a" and "b" are sent as "a,b". pendingSends
                // is always non-null when this list is non-empty, because both are filled under
                // the same condition.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    try {
                        final HashMap<String, Integer> captured = pendingSends;
                        NetworkApi.activeDevice(sb.toString(), new ApiCallback() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onSuccess(String json) {
                                try {
                                    // Runs after this method has returned. It updates buyStatus in
                                    // the same list object the caller received, so those changes
                                    // are not part of what the caller has already saved.
                                    updateMessageStatus(json, messages, captured);
                                } catch (JSONException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Makes the stored guest member the current user, or the placeholder if none is stored, and
     * refreshes the whole shelf. A SQLException from the lookup goes to the caller.
     */
    private static void loadBookshelfLocal() throws SQLException {
        DownloadItem user = LocalDataStore.getInstance().getGuestMember();
        setCurrentUser(user);
        ShelfTasks.refreshAll();
    }

    /**
     * Copies only five profile fields. Unlike copyUserFields, the token, identifier, mobile, mail
     * and balance of the current user are left untouched.
     */
    private static void copyUserPartial(DownloadItem copy) {
        if (copy != null) {
            MyApplication.instance.pushSetting.province = copy.province;
            MyApplication.instance.pushSetting.memberGender = copy.memberGender;
            MyApplication.instance.pushSetting.memberNickname = copy.memberNickname;
            MyApplication.instance.pushSetting.birthday = copy.birthday;
            MyApplication.instance.pushSetting.memberLogoUrl = copy.memberLogoUrl;
        }
    }

    /**
     * Books are saved through parseBookList. The update broadcast fires only when at least one
     * book was parsed.
     */
    public static void handleBookshelfResponse(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONArray books = json_original.optJSONArray("book");
            ArrayList<Book> bookList = parseBookList(books);
            if (!bookList.isEmpty()) {
                BroadcastUtil.sendUpdateItemListSuccess();
            }
        }
    }

    /**
     * Builds one entry per distinct item from the records. It stores shelf entries and purchases,
     * queues follow-up fetches, clears stale local pay orders and ends with the purchase
     * broadcast. The broadcast is sent even when every record was filtered out.
     */
    private static void saveAndNotifyItems(JSONArray jArray, int userId) throws SQLException, JSONException {
        ArrayList<PurchaseItem> purchaseItems = new ArrayList<>();
        ArrayList<AlipayOrder> alipayOrders = new ArrayList<>();
        int len = jArray.length();
        for (int i = 0; i < len; i++) {
            PurchaseItem item = parseBoughtItem(jArray.getJSONObject(i));
            if (item != null) {
                int itemCount = purchaseItems.size();
                PurchaseItem savedItem = null;
                int itemIndex = -1;
                for (int j = 0; j < itemCount; j++) {
                    PurchaseItem existItem = purchaseItems.get(j);
                    // Items are matched with PurchaseItem.equals, a linear scan, so a page of n
                    // records costs up to n² comparisons.
                    if (item.equals(existItem)) {
                        savedItem = existItem;
                        itemIndex = j;
                        break;
                    }
                }
                if (savedItem != null) {
                    // keep only the latest purchase of the same item
                    if (savedItem.time < item.time) {
                        purchaseItems.remove(itemIndex);
                        purchaseItems.add(item);
                    }
                } else {
                    purchaseItems.add(item);
                    // Only the first record of each item clears its pending local order. It also
                    // adds a blank AlipayOrder naming the user, item and type, for the stale-order
                    // cleanup below.
                    PurchaseDataManager.getInstance().removeAlipayOrder(item.itemId, item.type, userId);
                    alipayOrders.add(new AlipayOrder(0L, "", "", "", "", "", 0.0, userId, item.itemId, item.type, 0, 0, "", "", "", "", "", "", "", 0L));
                }
            }
        }

        HashMap<String, String> bookParams = new HashMap<>();
        HashMap<String, String> bookNameParams = new HashMap<>();
        HashMap<String, String> seriesParams = new HashMap<>();
        HashMap<String, String> seriesNameParams = new HashMap<>();

        // The four maps start empty and are filled by the DAO while it saves the purchases. Only
        // what it adds is submitted below.
        BookDao.getInstance().saveShelfEntries(bookParams, bookNameParams, seriesParams, seriesNameParams,
                purchaseItems);

        if (!bookParams.isEmpty() && !bookNameParams.isEmpty()) {
            BookTaskHelper.submitParams(bookParams, bookNameParams);
        }
        if (!seriesParams.isEmpty() && !seriesNameParams.isEmpty()) {
            BookTaskHelper.submitFormData(seriesParams, seriesNameParams);
        }

        PurchaseDataManager.getInstance().savePurchaseList(purchaseItems, userId);
        AlipayHelper.cleanStalePayOrders(alipayOrders, userId);
        BroadcastUtil.sendHasGotPurchase();
    }

    /**
     * Maps a web link object onto a LinkItem. The signed flag comes from the local praise table,
     * not from the JSON. For service type 6 the time and link type come from the create and news
     * fields; other types use the start and end fields.
     */
    private static LinkItem parseWebItem(JSONObject json) throws SQLException {
        int id = json.optInt("id");
        int seriesId = json.optInt("series_id");
        int linkType = json.optInt("web_order");
        int serviceType = json.optInt("web_service_type");
        int serviceId = json.optInt("web_service_id");
        int style = json.optInt("web_style");
        int showIntr = json.optInt("web_expand_status");
        boolean signed = BookDao.getInstance().isNewsPraised(serviceId, serviceType);

        String title = json.optString("cmn_title");
        String describe = json.optString("cmn_describe");
        String source = json.optString("cmn_source");
        int titleCoverStyle = json.optInt("cmn_cover_style");
        String simplePath = json.optString("cmn_news_cover");
        String expandPath = json.optString("cmn_daily_cover");
        int coverStyle = json.optInt("cmn_title_show_in_client");

        long serverUpdateTime;
        long serverOverdueTime;
        int webType;

        if (serviceType == 6) {
            serverUpdateTime = json.optLong("web_create") * 1000;
            serverOverdueTime = 0;
            webType = json.optInt("web_news_type", 1);
        } else {
            serverUpdateTime = json.optLong("web_start") * 1000;
            serverOverdueTime = json.optLong("web_end") * 1000;
            webType = json.optInt("web_type", 1);
        }

        String url;
        // Link type 2 takes the news URL; any other value, including the default 1, takes the
        // access URL.
        if (webType == 2) {
            url = json.optString("web_news_url");
        } else {
            url = json.optString("web_access_url");
        }

        int likes = 0;
        int comment = 0;
        int share = 0;
        int likeNumber = 0;
        int commentNumber = 0;
        int shareNumber = 0;
        JSONObject jFun = json.optJSONObject("cmn_fun");
        if (jFun != null) {
            likes = jFun.optInt("likes");
            comment = jFun.optInt("comment");
            share = jFun.optInt("share");
            likeNumber = jFun.optInt("likes_cnt");
            commentNumber = jFun.optInt("comment_cnt");
            shareNumber = jFun.optInt("share_cnt");
        }

        LinkItem item = new LinkItem(id, seriesId, title, describe, linkType, serviceType, serviceId,
                webType, style, showIntr, url, simplePath, signed, source, likeNumber,
                serverUpdateTime, "", serverOverdueTime, "", coverStyle, likes, comment,
                share, titleCoverStyle, commentNumber, shareNumber, expandPath);

        return item;
    }

    /**
     * On status 1 each "list" entry's "series" object is parsed, given the books from the
     * top-level "book" array, and saved with one saveSeriesList call. The update broadcast fires
     * only when at least one series was built.
     */
    public static void parseSeriesArray(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONArray array = json_original.optJSONArray("list");
            if (array != null) {
                int length = array.length();
                if (length != 0) {
                    ArrayList<Series> localSeries = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        JSONObject json_series = array.optJSONObject(i).optJSONObject("series");
                        if (json_series != null) {
                            Series se = parseSeries(json_series);
                            se.books = parseBookList(json_original.optJSONArray("book"));
                            fillSeriesName(se);
                            localSeries.add(se);
                        }
                    }
                    BookDao.getInstance().saveSeriesList(localSeries);
                    if (!localSeries.isEmpty()) {
                        BroadcastUtil.sendUpdateItemListSuccess();
                    }
                }
            }
        }
    }

    /**
     * Returns the int value of the first key the errorMessage iterator yields. For
     * {"errorMessage":{"x":4005}} that is 4005. Returns -1 when the object is missing or empty,
     * and 0 when that value is not a number.
     */
    private static int parseErrorCode(JSONObject json) {
        JSONObject jErrors = json.optJSONObject("errorMessage");
        if (jErrors != null) {
            Iterator<String> keySet = jErrors.keys();
            if (keySet.hasNext()) {
                int code = jErrors.optInt(keySet.next());
                return code;
            }
        }
        return -1;
    }

    /**
     * Status 1 always broadcasts, even for an empty "book" array. Any other status returns an
     * empty list without broadcasting, so callers cannot tell failure from no results.
     */
    public static ArrayList<Book> parseBookListResponse(String json) throws SQLException, JSONException {
        ArrayList<Book> bookList = null;
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONArray jBookArray = json_original.optJSONArray("book");
            bookList = parseBookList(jBookArray);
        }
        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastUtil.sendUpdateItemListSuccess();
        }
        return bookList;
    }

    /**
     * Returns null for purchases whose buying company differs from the running app's company.
     * Types 6, 7 and 8 are folded into type 1 here, as in parseMessages.
     */
    private static PurchaseItem parseBoughtItem(JSONObject json) {
        PurchaseItem item = null;
        int companyId = json.optInt("item_buy_company_id");
        if (companyId != MyApplication.instance.appInfo.companyId) {
            // 非本公司中购买的操作，返回为null
            return item;
        }
        int id = json.optInt("item_id");
        String code = json.optString("item_identifier");
        int itemCompanyId = json.optInt("item_company_id");
        String companyCode = json.optString("item_company_identifier");
        int type = json.optInt("item_type");
        if (type == 6 || type == 7 || type == 8) {
            type = 1;
        }
        String name = json.optString("item_name");
        String cover = json.optString("item_cover");
        String author = json.optString("item_author");
        String category = json.optString("item_category");
        long buyTime = json.optLong("item_buy_time");
        int bookType = json.optInt("item_book_type");
        long valid = json.optLong("item_valid_period");
        long buyTerm = json.optLong("item_buy_period");
        item = new PurchaseItem(id, code, itemCompanyId, companyCode, companyId, type, buyTime,
                name, cover, author, category, 0.0, 0, bookType, valid, buyTerm, null);
        return item;
    }

    /**
     * On status 1 it stamps API slot 6. Each keyword entry must be an object, or getJSONObject
     * throws.
     */
    public static ArrayList<String> parseKeywords(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        ArrayList<String> codes = new ArrayList<>();
        if (statusCode == 1) {
            LocalDataStore.getInstance().updateApiLocalTime(6);
            JSONArray jKeywordArray = json_original.optJSONArray("keyword");
            if (jKeywordArray != null) {
                int len = jKeywordArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jKeyword = jKeywordArray.getJSONObject(i);
                    codes.add(jKeyword.optString("keyword_text"));
                }
            }
        }
        // The keywords replace the stored ones (search table); a failure's empty list keeps them.
        if (!codes.isEmpty()) BookDao.getInstance().saveSearchKeywords(codes);
        return codes;
    }

    /**
     * Behaves the same as parseBookListResponse: books saved, broadcast on status 1, and an empty
     * list on any other status.
     */
    public static ArrayList<Book> parseBookListOnly(String json) throws SQLException, JSONException {
        ArrayList<Book> bookList = null;
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONArray jBookArray = json_original.optJSONArray("book");
            bookList = parseBookList(jBookArray);
        }
        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastUtil.sendUpdateItemListSuccess();
        }
        return bookList;
    }

    /**
     * Returns 1 on success, otherwise the first errorMessage code, or -1 if there is none. The
     * 1215 reload has already run inside checkStatus before the code is replaced.
     */
    public static int parseResultCode(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            return statusCode;
        } else {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * Same result as parseResultCode for every status.
     */
    public static int parseStatusCode(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode != 1) {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * On success it reloads the guest shelf. Status 1215 is returned as is, since checkStatus has
     * already reloaded and broadcast. Every other status becomes the first errorMessage code.
     */
    public static int handleCodeRefresh(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            loadBookshelfLocal();
        } else if (statusCode != 1215) {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * Like parseStatusCode, except that 1215 is kept rather than replaced by an errorMessage code.
     */
    public static int parseStatusCheck(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode != 1 && statusCode != 1215) {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * Status 1 saves the parsed user through ThirdLoginWorker; if "user" is missing the call
     * returns 1110 instead. Any status other than 1 or 1216 becomes the errorMessage code.
     */
    public static int handleLoginUser(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONObject jUser = json_original.optJSONObject("user");
            if (jUser != null) {
                ThirdLoginWorker.saveLoginUser(parseUser(jUser, System.currentTimeMillis(), 1));
            } else {
                statusCode = 1110;
            }
        } else if (statusCode == 1216) {
            // The user signed in elsewhere comes with the token that a re-login (72920) must bring;
            // it waits in lastPush, as a third-party user waits for its phone.
            JSONObject jUser = json_original.optJSONObject("user");
            MyApplication.instance.lastPush = jUser == null ? null : parseUser(jUser, System.currentTimeMillis(), 1);
        } else {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * On status 1 it stamps API slot 3 and copies the full profile, including the token and
     * balance, onto the current user before updating the stored download item.
     */
    public static void handleUserUpdate(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            LocalDataStore.getInstance().updateApiLocalTime(3);
            JSONObject jUser = json_original.optJSONObject("user");
            if (jUser != null) {
                DownloadItem user = parseUser(jUser, System.currentTimeMillis(), 1);
                copyUserFields(user);
                ShelfTasks.updateDownloadItem(user);
            }
        }
    }

    /**
     * Success copies only the five profile fields, removes the stored download item for that user
     * and resets the temporary directory. Any other status becomes the errorMessage code.
     */
    public static int handleUserRelogin(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, true);
        if (statusCode == 1) {
            JSONObject jUser = json_original.optJSONObject("user");
            if (jUser != null) {
                DownloadItem user = parseUser(jUser, System.currentTimeMillis(), 1);
                copyUserPartial(user);
                ShelfTasks.removeDownloadItem(user);
                StatFileHelper.resetTempDir();
            }
        } else {
            statusCode = parseErrorCode(json_original);
        }
        return statusCode;
    }

    /**
     * Uses checkKick false, so 1215 is not treated as a kick. On 1 or 1216 the reply must carry
     * "user", whose mobile number becomes its account before it is saved.
     */
    public static int handleSocialLogin(String json) throws SQLException, JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, false);
        if (statusCode != 1 && statusCode != 1216) {
            statusCode = parseErrorCode(json_original);
        } else {
            DownloadItem user = parseUser(json_original.optJSONObject("user"), System.currentTimeMillis(), 1);
            user.memberAccount = user.memberMobile;
            ThirdLoginWorker.saveLoginUser(user);
        }
        return statusCode;
    }

    /**
     * Returns the id of the first book, or -1 on failure or an empty array. The first element,
     * when it is an object, must hold "book_id", because getInt throws otherwise.
     */
    public static int parseFirstBookId(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, false);
        int id = -1;
        if (statusCode == 1) {
            JSONArray books = json_original.optJSONArray("book");
            if (books != null && books.length() > 0) {
                JSONObject json_book = books.optJSONObject(0);
                if (json_book != null) {
                    id = json_book.getInt("book_id");
                }
            }
        }
        return id;
    }

    /**
     * Returns the status of the first "ret" entry, or Integer.MIN_VALUE when the array is empty.
     * The top-level status is checked only for its side effects, and "ret" must be present.
     */
    public static int parseFirstStatus(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        checkStatus(json_original, true);

        int value = Integer.MIN_VALUE;
        JSONArray events = json_original.optJSONArray("ret");
        if (events.length() > 0) {
            JSONObject json_event = events.getJSONObject(0);
            value = json_event.optInt("status");
        }
        return value;
    }

    /**
     * Returns {name, logo URL, helpdesk phone, helpdesk mail} on status 1 and null otherwise. The
     * company time saved is lastStartTime, which parseResponseObject has just updated if the reply
     * held a "time".
     */
    public static String[] parseCompanyInfo(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, false);

        String[] companyInfo = null;
        if (statusCode == 1) {
            AppPrefs.setCompanyTime(MyApplication.instance.lastStartTime);

            JSONObject json_company = json_original.optJSONObject("info");
            companyInfo = new String[]{
                    json_company.optString("company_name"),
                    json_company.optString("company_logo_url"),
                    json_company.optString("helpdesk_tel"),
                    json_company.optString("helpdesk_mail")
            };
        }
        return companyInfo;
    }

    /**
     * Stores the app configuration and returns its status, or Integer.MIN_VALUE when a required
     * field is missing. The fetch time and page names are saved before that check, so they are
     * written even for a rejected reply.
     */
    public static int parseAppConfig(String json) throws JSONException {
        JSONObject json_original = parseResponseObject(json);
        int statusCode = checkStatus(json_original, false);

        if (statusCode == 1) {
            AppPrefs.setGetAppInfoTime(System.currentTimeMillis() / 1000);

            int appType = json_original.optInt("app_type_id", -1);
            int appScreeningType = json_original.optInt("page_show_type", -1);
            int scanCodeStatus = json_original.optInt("app_scanning_status", -1);
            int accountLoginStatus = json_original.optInt("app_message_status", -1);
            String bgColor = json_original.optString("app_backcolor");
            String coverUrl = json_original.optString("app_login_cover_url");
            int nativeLoginStatus = json_original.optInt("app_login_page_status");
            int categoryType = json_original.optInt("display_style");

            String forceUpdateVersion = json_original.optString("app_force_version");
            String normalUpdateVersion = json_original.optString("app_advice_version");
            int forceUpdate = json_original.optInt("app_update_status");
            String iosShareUrl = json_original.optString("and_share_url");

            JSONArray webItems = json_original.optJSONArray("page");
            parseWebItemsPage(webItems);

            // The message, scanning and app-type fields are required. The page display type is
            // required only when the app type is 3, and is otherwise passed on as -1 when absent.
            if (accountLoginStatus == -1 || scanCodeStatus == -1 || appType == -1 || (appType == 3 && appScreeningType == -1)) {
                // a required field is missing from the response
                statusCode = Integer.MIN_VALUE;
            } else {
                int type = AppInit.resolveType(appType, appScreeningType);

                AppPrefs.saveAppConfig(type, scanCodeStatus, accountLoginStatus, nativeLoginStatus,
                        categoryType, forceUpdateVersion, normalUpdateVersion, forceUpdate, iosShareUrl);

                int bgColorId = -1;
                try {
                    // An empty or malformed colour string makes Color.parseColor throw. The
                    // exception is printed and the value saved stays at -1.
                    bgColorId = Color.parseColor(bgColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ThemePrefs.savePageTheme(bgColorId, coverUrl);
                AppPrefs.enableApp();
            }
        }
        return statusCode;
    }

    /**
     * Every parse funnels through here. A malformed body throws JSONException from the JSONObject
     * constructor before any state is touched; otherwise the server time is recorded before the
     * caller sees the object.
     */
    private static JSONObject parseResponseObject(String json) throws JSONException {
        String raw = unwrapRaw(json);
        JSONObject jObj = new JSONObject(raw);
        saveServerTime(jObj);
        return jObj;
    }

    /**
     * Hands the text back unchanged, so the body is parsed exactly as received.
     */
    private static String unwrapRaw(String json) {
        return json;
    }
}
