/*
 * Stands in for the portal's backend: answers POST /api, the signed requests that the app's
 * ApiRequestBuilder builds (X-CODE 72901 to 72941 and the requests without a numbered builder),
 * from the catalogue and the state in PortalData. Which handler answers which code, and which
 * replies are encrypted, come from data/config.json ("requests", "encrypted_replies").
 */
package com.bravano.portalserver;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ApiHandler {

    /** Status codes that ResponseParser and the screens handle. */
    static final int OK = 1;
    static final int KICKED = 1215;
    static final int LOGGED_IN_ELSEWHERE = 1216;
    static final int ACCOUNT_TAKEN = 1103;
    static final int ACCOUNT_INVALID = 1104;
    static final int WRONG_CODE = 1105;
    static final int WRONG_PASSWORD = 1107;
    static final int NO_ACCOUNT = 1120;
    static final int TOKEN_INVALID = 1121;
    static final int ITEM_MISSING = 4001;
    static final int ORDER_UNPAID = 4004;
    static final int ALREADY_DONE = 4005;
    static final int CODE_TAKEN = 4006;
    static final int BOOK_INVALID = 4012;
    static final int BIND_PHONE = 4013;
    static final int UNKNOWN_REQUEST = 4100;

    /** Handlers that never answer 1215: they make or check the session themselves. */
    private static final Set<String> NO_KICK = new HashSet<>(List.of("registerDevice", "appInfo", "guestUser",
            "sendCode", "verifyCode", "register", "password", "login", "relogin", "thirdPartyLogin",
            "bindPhone", "logout", "payResult"));

    /** The answer to one request. */
    public static final class Reply {
        public final String body;
        public final boolean encrypted;

        Reply(String body, boolean encrypted) {
            this.body = body;
            this.encrypted = encrypted;
        }
    }

    /** One request as the handlers see it. */
    static final class Call {
        FormData form;
        String code;
        String handler;
        Map<String, Object> data;
        String baseUrl;
        String deviceKey;
        int userId;
        Map<String, Object> user;
    }

    private final PortalData db;
    private final SecureRandom random = new SecureRandom();

    public ApiHandler(PortalData db) {
        this.db = db;
    }

    /** The lines logged since the server started, in order (PortalServer.log()). */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    static void log(String message) {
        LOG.add(message);
        System.out.println("[portal-server] " + message);
        System.out.flush();
    }

    public String handlerFor(String code) {
        String name = Json.str(Json.obj(db.config, "requests"), code);
        return name.isEmpty() ? null : name;
    }

    public boolean encryptsReply(String code) {
        for (Object c : Json.arr(db.config, "encrypted_replies")) {
            if (code.equals(String.valueOf(c))) {
                return true;
            }
        }
        return false;
    }

    /** The key of a request: Sona of its X-TOKEN, X-NO, Quinn, X-TS, X-APPID, X-UID, Teemo, "2", X-MARKET. */
    static String requestKey(FormData form) {
        return Crypto.requestKey(form.get("X-TOKEN"), form.get("X-NO"), form.get("X-TS"), form.get("X-APPID"),
                form.get("X-UID"), form.get("X-MARKET"));
    }

    /** The request's data JSON, decrypted when X-CRYPT is the encrypted mode. */
    static String requestData(FormData form) {
        String raw = form.get("X-DATA");
        if (!Crypto.ENCRYPTED_MODE.equals(form.get("X-CRYPT")) || raw.isEmpty()) {
            return raw;
        }
        String b64 = raw.trim();
        // ApiRequestBuilder URL-encodes the Base64 text itself, on top of the form's own encoding
        if (b64.contains("%")) {
            b64 = FormData.decode(b64);
        }
        b64 = b64.replace(' ', '+').replace("\n", "").replace("\r", "");
        return Crypto.decrypt(requestKey(form), b64);
    }

    public Reply handle(FormData form, String baseUrl) {
        String code = form.get("X-CODE");
        Call call = new Call();
        call.form = form;
        call.code = code;
        call.baseUrl = baseUrl;
        call.handler = handlerFor(code);
        String token = form.get("X-TOKEN");
        call.deviceKey = token.isEmpty() ? "market:" + form.get("X-MARKET") : token;
        Map<String, Object> reply;
        try {
            call.data = Json.parseObject(requestData(form));
        } catch (RuntimeException e) {
            log("code " + code + ": data cannot be read: " + e.getMessage());
            return finish(call, error(UNKNOWN_REQUEST, "data"));
        }
        String uid = Json.str(call.data, "userId");
        if (uid.isEmpty()) {
            uid = form.get("X-UID");
        }
        try {
            call.userId = Integer.parseInt(uid.trim());
        } catch (NumberFormatException e) {
            call.userId = -1;
        }
        synchronized (db) {
            call.user = db.users.get(call.userId);
            if (call.handler == null) {
                log("code " + code + ": no handler in config.json \"requests\"");
                reply = error(UNKNOWN_REQUEST, "code");
            } else if (!NO_KICK.contains(call.handler) && isKicked(call)) {
                log("code " + code + ": user " + call.userId + " was logged in on another device: 1215");
                reply = Json.of("status", KICKED, "errorMessage", Json.of("user", KICKED));
            } else {
                reply = dispatch(call);
            }
        }
        return finish(call, reply);
    }

    private Reply finish(Call call, Map<String, Object> reply) {
        if (!reply.containsKey("time")) {
            reply.put("time", now());
        }
        // data texts name the server's own address as {base}
        String body = Json.write(reply).replace("{base}", call.baseUrl);
        boolean encrypted = call.code != null && encryptsReply(call.code);
        log("code " + call.code + " (" + call.handler + ") user " + call.userId + " -> status "
                + reply.get("status") + (encrypted ? " [encrypted]" : ""));
        if (encrypted) {
            body = Crypto.encrypt(requestKey(call.form), body);
        }
        return new Reply(body, encrypted);
    }

    private boolean isKicked(Call call) {
        if (call.user == null || Json.integer(call.user, "user_type", 2) == 2) {
            return false;
        }
        String device = Json.str(call.user, "device");
        if (device.isEmpty()) {
            // no session (e.g. the server restarted): this device takes it
            call.user.put("device", call.deviceKey);
            return false;
        }
        return !device.equals(call.deviceKey);
    }

    private Map<String, Object> dispatch(Call call) {
        switch (call.handler) {
            case "registerDevice": return registerDevice(call);
            case "appInfo": return appInfo();
            case "pageData": return pageData(call);
            case "categoryList": return categoryList(call);
            case "seriesDetail": return seriesDetail(call);
            case "bookDetail": return bookDetail(call);
            case "search": return search(call);
            case "hotKeywords": return hotKeywords();
            case "updateList": return updateList(call);
            case "moreBooks": return moreBooks(call);
            case "moreSeries": return moreSeries(call);
            case "seriesBookIds": return seriesBookIds(call);
            case "guestUser": return guestUser(call);
            case "userInfo": return userInfo(call);
            case "sendCode": return sendCode(call);
            case "verifyCode": return verifyCode(call);
            case "register": return register(call);
            case "password": return password(call);
            case "login": return login(call);
            case "relogin": return relogin(call);
            case "thirdPartyLogin": return thirdPartyLogin(call);
            case "bindPhone": return bindPhone(call);
            case "logout": return logout(call);
            case "editProfile": return editProfile(call);
            case "order": return order(call);
            case "payResult": return payResult(call);
            case "consumptionRecord": return consumptionRecord(call);
            case "messages": return messages(call);
            case "activate": return activate(call);
            case "serviceInfo": return serviceInfo(call);
            case "signedList": return signedList(call);
            default:
                log("unknown handler name " + call.handler);
                return error(UNKNOWN_REQUEST, "code");
        }
    }

    // ------------------------------------------------------------------ helpers

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static Map<String, Object> ok() {
        return Json.of("status", OK);
    }

    /** A failure: ResponseParser reads the first value of errorMessage as the error code. */
    static Map<String, Object> error(int code, String field) {
        return Json.of("status", code, "errorMessage", Json.of(field, code));
    }

    private String d(Call call, String key) {
        return Json.str(call.data, key).trim();
    }

    private int di(Call call, String key, int fallback) {
        return Json.integer(call.data, key, fallback);
    }

    /** The page of a list: page numbers start at 1 (0 counts as 1). */
    private <T> List<T> page(List<T> list, int page) {
        int size = db.pageSize();
        int from = (Math.max(page, 1) - 1) * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private boolean bought(Call call, int type, int id) {
        return call.userId > 0 && db.hasBought(call.userId, type, id);
    }

    // ---- the wire forms of the catalogue

    private static final String[] BOOK_FIELDS = {"book_id", "book_identifier", "company_id", "company_identifier",
            "book_name", "book_author", "book_copyright", "book_charge", "book_cover_url", "book_real_price",
            "book_base_price", "book_intr", "update_time", "book_page", "book_discount_start", "book_discount_end",
            "book_discount_price", "book_trial", "book_type", "book_use_period", "book_view_type"};

    private static final String[] BOOK_DETAIL_FIELDS = {"book_isbn", "book_label", "book_open_time", "category_id",
            "book_size", "saled", "visited", "book_word_count"};

    private Map<String, Object> bookJson(Call call, Map<String, Object> book) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : BOOK_FIELDS) {
            if (book.containsKey(field)) {
                out.put(field, book.get(field));
            }
        }
        out.put("payed", bought(call, 1, Json.integer(book, "book_id", 0)) ? 2 : 1);
        return out;
    }

    private Map<String, Object> bookDetailJson(Call call, Map<String, Object> book) {
        Map<String, Object> out = bookJson(call, book);
        for (String field : BOOK_DETAIL_FIELDS) {
            if (book.containsKey(field)) {
                out.put(field, book.get(field));
            }
        }
        out.put("category_text", db.categoryText(Json.integer(book, "category_id", 0)));
        return out;
    }

    private List<Object> bookList(Call call, List<Map<String, Object>> books) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : books) {
            out.add(bookJson(call, b));
        }
        return out;
    }

    private Map<String, Object> linkJson(Map<String, Object> link) {
        Map<String, Object> out = Json.copy(link);
        out.remove("_about");
        return out;
    }

    private Map<String, Object> seriesJson(Call call, Map<String, Object> s, boolean withBooks) {
        Map<String, Object> out = Json.copy(s);
        out.remove("book_ids");
        int id = Json.integer(s, "series_id", 0);
        List<Map<String, Object>> books = db.booksOfSeries(s);
        StringBuilder all = new StringBuilder();
        for (Map<String, Object> b : books) {
            if (all.length() > 0) {
                all.append(',');
            }
            all.append(Json.integer(b, "book_id", 0));
        }
        out.put("book_all", all.toString());
        if (withBooks) {
            out.put("book", bookList(call, books));
        }
        List<Object> web = new ArrayList<>();
        for (Map<String, Object> link : db.linksOfSeries(id)) {
            web.add(linkJson(link));
        }
        out.put("web", web);
        out.put("payed", bought(call, 2, id) ? 2 : 1);
        return out;
    }

    private Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : new String[]{"user_id", "user_type", "user_sex", "user_birthday", "balance",
                "user_identifier", "user_login_token", "user_nickname", "user_account", "user_pn", "user_mail",
                "user_logo_url", "user_province_id"}) {
            Object value = user.get(field);
            out.put(field, value == null ? (field.startsWith("user_") && !field.endsWith("_id")
                    && !field.equals("user_type") && !field.equals("user_sex") && !field.equals("user_birthday")
                    ? "" : 0) : value);
        }
        return out;
    }

    private Map<String, Object> userReply(int status, Map<String, Object> user) {
        return Json.of("status", status, "user", userJson(user));
    }

    // ------------------------------------------------------------------ app and catalogue

    /** 72901: device registration and app config (the member check reads it with the reply headers). */
    private Map<String, Object> registerDevice(Call call) {
        Map<String, Object> app = db.app();
        Map<String, Object> reply = ok();
        for (String key : new String[]{"appType", "companyId", "companyIdentifier", "appIdentifier", "pageShowType",
                "coinName"}) {
            reply.put(key, app.get(key));
        }
        reply.put("config", Json.of("speedUrl", call.baseUrl + "/res",
                "shareUrl", call.baseUrl + Json.str(app, "shareUrl")));
        log("device registered: token " + d(call, "token") + ", market " + d(call, "market") + ", model "
                + d(call, "deviceModel"));
        return reply;
    }

    /** parseAppConfig: app type, flags, colours, versions and the page names. */
    private Map<String, Object> appInfo() {
        Map<String, Object> reply = ok();
        reply.putAll(Json.copy(Json.obj(db.config, "app_info")));
        List<Object> pageNames = new ArrayList<>();
        for (Map<String, Object> p : db.pages) {
            pageNames.add(Json.of("page_id", p.get("page_id"), "page_name", p.get("page_name")));
        }
        reply.put("page", pageNames);
        return reply;
    }

    private Map<String, Object> categoryTree(Map<String, Object> cat) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("display_style", Json.integer(cat, "display_style", 1));
        out.put("category_cover", Json.str(cat, "category_cover"));
        Set<Integer> wanted = new HashSet<>();
        for (Object id : Json.arr(cat, "category_ids")) {
            wanted.add(((Number) id).intValue());
        }
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> c : db.categories) {
            int id = Json.integer(c, "category_id", 0);
            if (!wanted.isEmpty() && !wanted.contains(id)) {
                continue;
            }
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> child : Json.objects(Json.arr(c, "child"))) {
                int childId = Json.integer(child, "category_id", 0);
                int count = db.booksInCategory(childId).size();
                children.add(Json.of("category_id", childId, "category_text", child.get("category_text"),
                        "book_count", count, "child_order", child.get("child_order"), "open_book_count", count));
            }
            int count = db.booksInCategory(id).size();
            groups.add(Json.of("book_count", count, "open_book_count", count, "category_id", id,
                    "category_text", c.get("category_text"), "category_order", c.get("category_order"),
                    "child", children));
        }
        out.put("category", groups);
        return out;
    }

    /** 72903 (time, pageId): handleChannelResponse. */
    private Map<String, Object> pageData(Call call) {
        int pageId = di(call, "pageId", 1);
        Map<String, Object> page = db.page(pageId);
        Map<String, Object> reply = ok();
        List<Object> channels = new ArrayList<>();
        if (page != null) {
            reply.put("page_name", page.get("page_name"));
            for (Map<String, Object> c : Json.objects(Json.arr(page, "channel"))) {
                Map<String, Object> channel = Json.copy(c);
                channel.remove("series_ids");
                List<Object> seriesList = new ArrayList<>();
                for (Object id : Json.arr(c, "series_ids")) {
                    Map<String, Object> s = db.seriesById(((Number) id).intValue());
                    if (s != null) {
                        seriesList.add(seriesJson(call, s, true));
                    }
                }
                channel.put("series", seriesList);
                Map<String, Object> cat = Json.obj(c, "cat");
                if (cat != null) {
                    channel.put("cat", categoryTree(cat));
                }
                channels.add(channel);
            }
        } else {
            reply.put("page_name", "");
        }
        reply.put("channel", channels);
        return reply;
    }

    /**
     * 72908 (categoryId, channelId, page, onlyNode): the books of a category (and its children),
     * or with no category the books of the channel's series, one page at a time; onlyNode 2 also
     * lists the channel's series.
     */
    private Map<String, Object> categoryList(Call call) {
        int categoryId = di(call, "categoryId", 0);
        int channelId = di(call, "channelId", 0);
        int pageNo = di(call, "page", 1);
        List<Map<String, Object>> books = new ArrayList<>();
        List<Object> seriesList = new ArrayList<>();
        Map<String, Object> channel = db.channel(channelId);
        if (categoryId > 0) {
            // the books of the category and of its children, onlyNode 1 (onlyBook) or not
            books = db.booksInCategory(categoryId);
        } else if (channel != null) {
            Set<Integer> seen = new HashSet<>();
            for (Object id : Json.arr(channel, "series_ids")) {
                Map<String, Object> s = db.seriesById(((Number) id).intValue());
                if (s == null) {
                    continue;
                }
                for (Map<String, Object> b : db.booksOfSeries(s)) {
                    if (seen.add(Json.integer(b, "book_id", 0))) {
                        books.add(b);
                    }
                }
            }
        }
        if (channel != null && categoryId <= 0) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Object id : Json.arr(channel, "series_ids")) {
                Map<String, Object> s = db.seriesById(((Number) id).intValue());
                if (s != null) {
                    all.add(s);
                }
            }
            for (Map<String, Object> s : page(all, pageNo)) {
                seriesList.add(Json.of("series", seriesJson(call, s, false)));
            }
        }
        Map<String, Object> reply = ok();
        reply.put("page", Math.max(pageNo, 1));
        reply.put("total", books.size());
        reply.put("book", bookList(call, page(books, pageNo)));
        reply.put("list", seriesList);
        return reply;
    }

    /**
     * 72906 (seriesId, seriesIdentifier, page): parseSeriesDetail, with all the series' books (the
     * app asks only for page 1 and pages no further).
     */
    private Map<String, Object> seriesDetail(Call call) {
        Map<String, Object> s = db.seriesById(di(call, "seriesId", -1));
        if (s == null) {
            s = db.seriesByIdentifier(d(call, "seriesIdentifier"));
        }
        if (s == null) {
            return error(ITEM_MISSING, "series");
        }
        Map<String, Object> reply = ok();
        reply.put("series", seriesJson(call, s, false));
        reply.put("book", bookList(call, db.booksOfSeries(s)));
        return reply;
    }

    /**
     * 72935 (companyIdentifier, bookIdentifier, bookId): parseBookDetail. The book object also
     * carries the download fields that BookSyncManager.parseBookInfo reads.
     */
    private Map<String, Object> bookDetail(Call call) {
        Map<String, Object> book = db.book(di(call, "bookId", -1));
        if (book == null) {
            book = db.bookByIdentifier(d(call, "bookIdentifier"));
        }
        if (book == null) {
            return error(BOOK_INVALID, "book");
        }
        Map<String, Object> detail = bookDetailJson(call, book);
        Map<String, Object> info = PortalServer.files().bookInfo(book);
        for (Map.Entry<String, Object> e : info.entrySet()) {
            if (e.getKey().equals("book_size") || !detail.containsKey(e.getKey())) {
                detail.put(e.getKey(), e.getValue());
            }
        }
        int categoryId = Json.integer(book, "category_id", 0);
        List<Map<String, Object>> related = new ArrayList<>();
        for (Map<String, Object> other : db.booksInCategory(categoryId)) {
            if (other != book && related.size() < 4) {
                related.add(other);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("book", detail);
        reply.put("relevant", bookList(call, related));
        return reply;
    }

    /** 72910 (keyword): the books whose name, author, intro, label or series name hold the keyword. */
    private Map<String, Object> search(Call call) {
        String keyword = d(call, "keyword").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Map<String, Object> b : db.books) {
                String text = (Json.str(b, "book_name") + "\n" + Json.str(b, "book_author") + "\n"
                        + Json.str(b, "book_intr") + "\n" + Json.str(b, "book_label")).toLowerCase(Locale.ROOT);
                if (text.contains(keyword)) {
                    found.add(b);
                }
            }
            for (Map<String, Object> s : db.series) {
                if (Json.str(s, "series_name").toLowerCase(Locale.ROOT).contains(keyword)) {
                    for (Map<String, Object> b : db.booksOfSeries(s)) {
                        if (!found.contains(b)) {
                            found.add(b);
                        }
                    }
                }
            }
        }
        Map<String, Object> reply = ok();
        reply.put("book", bookList(call, found));
        return reply;
    }

    /** parseKeywords: the hot keywords of the search page. */
    private Map<String, Object> hotKeywords() {
        List<Object> words = new ArrayList<>();
        for (Object word : Json.arr(db.config, "keywords")) {
            words.add(Json.of("keyword_text", word));
        }
        Map<String, Object> reply = ok();
        reply.put("keyword", words);
        return reply;
    }

    /** Seconds from a time that the app may send in seconds or in milliseconds. */
    private static long seconds(long time) {
        return time > 100000000000L ? time / 1000L : time;
    }

    /**
     * 72934 (list = [{bookId, bookIdentifier, companyId, companyIdentifier, time}]): the listed
     * books whose update_time is later than the time given (parseFirstBookId reads book[0]).
     */
    private Map<String, Object> updateList(Call call) {
        List<Object> list = Json.parseArray(d(call, "list"));
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Map<String, Object> entry : Json.objects(list)) {
            Map<String, Object> book = db.book(Json.integer(entry, "bookId", -1));
            if (book == null) {
                book = db.bookByIdentifier(Json.str(entry, "bookIdentifier"));
            }
            if (book != null && Json.num(book, "update_time", 0) > seconds(Json.num(entry, "time", 0))) {
                changed.add(book);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("book", bookList(call, changed));
        return reply;
    }

    /** The ids named in a key list (book_key_str / series_key_str): a JSON array of {bookId} or {seriesId}. */
    private List<Integer> keyListIds(Call call, String field, boolean series) {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> entry : Json.objects(Json.parseArray(d(call, field)))) {
            int id = Json.integer(entry, series ? "seriesId" : "bookId", -1);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** 72940 (book_key_str): parseBookListResponse, the books named. */
    private Map<String, Object> moreBooks(Call call) {
        List<Map<String, Object>> books = new ArrayList<>();
        for (int id : keyListIds(call, "book_key_str", false)) {
            Map<String, Object> b = db.book(id);
            if (b != null) {
                books.add(b);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("book", bookList(call, books));
        return reply;
    }

    /** 72941 (series_key_str): parseSeriesArray, list[{series}] and the books of those series. */
    private Map<String, Object> moreSeries(Call call) {
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> books = new ArrayList<>();
        for (int id : keyListIds(call, "series_key_str", true)) {
            Map<String, Object> s = db.seriesById(id);
            if (s != null) {
                list.add(Json.of("series", seriesJson(call, s, false)));
                for (Map<String, Object> b : db.booksOfSeries(s)) {
                    if (!books.contains(b)) {
                        books.add(b);
                    }
                }
            }
        }
        Map<String, Object> reply = ok();
        reply.put("list", list);
        reply.put("book", bookList(call, books));
        return reply;
    }

    /** 72911 (series = [{seriesId, seriesIdentifier}]): updateSeriesBooks, result[{series_id, thumbnail, book_ids}]. */
    private Map<String, Object> seriesBookIds(Call call) {
        List<Object> list = Json.parseArray(d(call, "series"));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> entry : Json.objects(list)) {
            Map<String, Object> s = db.seriesById(Json.integer(entry, "seriesId", -1));
            if (s == null) {
                s = db.seriesByIdentifier(Json.str(entry, "seriesIdentifier"));
            }
            if (s != null) {
                List<Object> ids = new ArrayList<>();
                for (Object id : Json.arr(s, "book_ids")) {
                    ids.add(String.valueOf(id));
                }
                result.add(Json.of("series_id", s.get("series_id"), "thumbnail", s.get("series_thumhmail_url"),
                        "book_ids", ids));
            }
        }
        Map<String, Object> reply = ok();
        reply.put("result", result);
        return reply;
    }

    // ------------------------------------------------------------------ users and sessions

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Makes this device the one that holds the user's session and gives a new login token. */
    private void startSession(Call call, Map<String, Object> user) {
        if (Json.integer(user, "user_type", 2) != 2) {
            String old = Json.str(user, "device");
            if (!old.isEmpty() && !old.equals(call.deviceKey)) {
                log("user " + user.get("user_id") + " now logged in on " + call.deviceKey + "; " + old
                        + " gets 1215 on its next request");
            }
            user.put("device", call.deviceKey);
        }
        user.put("user_login_token", newToken());
        user.remove("pending_token");
    }

    private boolean heldElsewhere(Call call, Map<String, Object> user) {
        String device = Json.str(user, "device");
        return !device.isEmpty() && !device.equals(call.deviceKey);
    }

    /** Answers 1216 with the user and a token that a re-login (72920) must bring. */
    private Map<String, Object> elsewhere(Map<String, Object> user) {
        String pending = newToken();
        user.put("pending_token", pending);
        Map<String, Object> u = userJson(user);
        u.put("user_login_token", pending);
        log("user " + user.get("user_id") + " is logged in on another device: 1216");
        return Json.of("status", LOGGED_IN_ELSEWHERE, "user", u);
    }

    private static boolean passwordMatches(Map<String, Object> user, String given) {
        String stored = Json.str(user, "password");
        if (given.isEmpty() || stored.isEmpty()) {
            return false;
        }
        // seed users keep a plain password; the app sends it hashed (CacheKeys.hash)
        return given.equals(stored) || given.equalsIgnoreCase(Crypto.digestHex("MD5", stored));
    }

    private Map<String, Object> newUser(int type, String account) {
        int id = db.nextUserId++;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", id);
        user.put("user_type", type);
        user.put("user_sex", 0);
        user.put("user_birthday", 0);
        user.put("balance", 0.0);
        user.put("user_identifier", "u" + id);
        user.put("user_login_token", "");
        user.put("user_nickname", account.isEmpty() ? "user" + id : account);
        user.put("user_account", account);
        user.put("user_pn", account.contains("@") ? "" : account);
        user.put("user_mail", account.contains("@") ? account : "");
        user.put("user_logo_url", "");
        user.put("user_province_id", 0);
        db.users.put(id, user);
        return user;
    }

    /** The guest user (type 2) of this device, made on first use. */
    private Map<String, Object> guestUser(Call call) {
        Integer id = db.guests.get(call.deviceKey);
        Map<String, Object> user = id == null ? null : db.users.get(id);
        if (user == null) {
            id = db.nextGuestId++;
            user = new LinkedHashMap<>();
            user.put("user_id", id);
            user.put("user_type", 2);
            user.put("user_sex", 0);
            user.put("user_birthday", 0);
            user.put("balance", 0.0);
            user.put("user_identifier", "g" + id);
            user.put("user_login_token", newToken());
            user.put("user_nickname", "");
            user.put("user_account", "");
            user.put("user_pn", "");
            user.put("user_mail", "");
            user.put("user_logo_url", "");
            user.put("user_province_id", 0);
            db.users.put(id, user);
            db.guests.put(call.deviceKey, id);
            log("guest user " + id + " made for device " + call.deviceKey);
        }
        return userReply(OK, user);
    }

    /** The user of the request (handleUserUpdate / parseUserInfoResponse). */
    private Map<String, Object> userInfo(Call call) {
        if (call.user == null) {
            return guestUser(call);
        }
        return userReply(OK, call.user);
    }

    private static String newCode(SecureRandom random) {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** 72912 (account, action 1 register / 2 reset password / 3 bind phone): sends a code to the log. */
    private Map<String, Object> sendCode(Call call) {
        String account = d(call, "account");
        int action = di(call, "action", 1);
        if (account.isEmpty()) {
            return error(ACCOUNT_INVALID, "account");
        }
        Map<String, Object> user = db.userByAccount(account);
        if (action == 1 && user != null) {
            return error(ACCOUNT_TAKEN, "account");
        }
        if (action == 2 && user == null) {
            return error(NO_ACCOUNT, "account");
        }
        String code = newCode(random);
        db.sentCodes.put(account, Json.of("code", code, "action", action, "time", now()));
        db.verifiedAccounts.remove(account);
        log("verification code for " + account + " (action " + action + "): " + code);
        return ok();
    }

    private boolean codeMatches(String account, String code) {
        Map<String, Object> sent = db.sentCodes.get(account);
        return sent != null && !code.isEmpty() && code.equals(Json.str(sent, "code"));
    }

    /** 72913 (account, code): parseStatusCode; a right code marks the account verified. */
    private Map<String, Object> verifyCode(Call call) {
        String account = d(call, "account");
        if (!codeMatches(account, d(call, "code"))) {
            return error(WRONG_CODE, "code");
        }
        db.verifiedAccounts.put(account, Json.integer(db.sentCodes.get(account), "action", 1));
        return ok();
    }

    /** 72915 (account, password): makes a user of a verified account and logs it in here. */
    private Map<String, Object> register(Call call) {
        String account = d(call, "account");
        String password = d(call, "password");
        if (account.isEmpty()) {
            return error(ACCOUNT_INVALID, "account");
        }
        if (db.userByAccount(account) != null) {
            return error(ACCOUNT_TAKEN, "account");
        }
        if (!db.verifiedAccounts.containsKey(account)) {
            return error(WRONG_CODE, "code");
        }
        if (password.isEmpty()) {
            return error(WRONG_PASSWORD, "password");
        }
        Map<String, Object> user = newUser(1, account);
        user.put("password", password);
        db.verifiedAccounts.remove(account);
        db.sentCodes.remove(account);
        startSession(call, user);
        log("registered user " + user.get("user_id") + " for " + account);
        return userReply(OK, user);
    }

    /** 72917: with "old", a password change; without, a reset after a verified code. */
    private Map<String, Object> password(Call call) {
        String account = d(call, "account");
        String password = d(call, "password");
        Map<String, Object> user = db.userByAccount(account);
        if (user == null && call.user != null && call.data.containsKey("old")) {
            user = call.user;
        }
        if (user == null) {
            return error(NO_ACCOUNT, "account");
        }
        if (password.isEmpty()) {
            return error(WRONG_PASSWORD, "password");
        }
        if (call.data.containsKey("old")) {
            if (!passwordMatches(user, d(call, "old"))) {
                return error(WRONG_PASSWORD, "old");
            }
        } else if (!db.verifiedAccounts.containsKey(account)) {
            return error(WRONG_CODE, "code");
        } else {
            db.verifiedAccounts.remove(account);
        }
        user.put("password", password);
        log("password of user " + user.get("user_id") + " changed");
        return userReply(OK, user);
    }

    /** 72914 (account, password): a session on another device answers 1216. */
    private Map<String, Object> login(Call call) {
        Map<String, Object> user = db.userByAccount(d(call, "account"));
        if (user == null) {
            return error(NO_ACCOUNT, "account");
        }
        if (!passwordMatches(user, d(call, "password"))) {
            return error(WRONG_PASSWORD, "password");
        }
        if (heldElsewhere(call, user)) {
            return elsewhere(user);
        }
        startSession(call, user);
        return userReply(OK, user);
    }

    /** 72920 (account, password, user_login_token, user_type): takes the session over after 1216. */
    private Map<String, Object> relogin(Call call) {
        Map<String, Object> user = db.userByAccount(d(call, "account"));
        String token = d(call, "user_login_token");
        if (user == null) {
            user = db.userByThirdToken(d(call, "account"));
        }
        if (user == null) {
            return error(NO_ACCOUNT, "account");
        }
        boolean tokenOk = !token.isEmpty() && (token.equals(Json.str(user, "pending_token"))
                || token.equals(Json.str(user, "user_login_token")));
        boolean passwordOk = passwordMatches(user, d(call, "password"));
        if (!tokenOk && !passwordOk) {
            return error(WRONG_PASSWORD, "password");
        }
        if (!tokenOk && heldElsewhere(call, user)) {
            return elsewhere(user);
        }
        startSession(call, user);
        return userReply(OK, user);
    }

    private void applyThirdProfile(Call call, Map<String, Object> user) {
        String nickname = d(call, "nickname");
        if (!nickname.isEmpty() && Json.str(user, "user_nickname").isEmpty()) {
            user.put("user_nickname", nickname);
        }
        if (Json.integer(user, "user_province_id", 0) == 0) {
            user.put("user_province_id", di(call, "province", 0));
        }
        storeLogo(call, user);
    }

    /** Third-party login (thirdUserToken, userType, province, gender, nickname, logo): 4013 asks to bind a phone. */
    private Map<String, Object> thirdPartyLogin(Call call) {
        String third = d(call, "thirdUserToken");
        if (third.isEmpty()) {
            return error(ACCOUNT_INVALID, "thirdUserToken");
        }
        Map<String, Object> user = db.userByThirdToken(third);
        if (user == null) {
            log("third-party token " + third + " has no user yet: 4013 (bind a phone)");
            return Json.of("status", BIND_PHONE, "errorMessage", Json.of("thirdUserToken", BIND_PHONE));
        }
        if (heldElsewhere(call, user)) {
            return elsewhere(user);
        }
        applyThirdProfile(call, user);
        startSession(call, user);
        return userReply(OK, user);
    }

    /** Bind phone (third-party data + phone + code): handleUserRelogin reads user{}. */
    private Map<String, Object> bindPhone(Call call) {
        String third = d(call, "thirdUserToken");
        String phone = d(call, "phone");
        String code = d(call, "code");
        if (phone.isEmpty()) {
            return error(ACCOUNT_INVALID, "phone");
        }
        if (!codeMatches(phone, code)) {
            return error(WRONG_CODE, "code");
        }
        db.sentCodes.remove(phone);
        Map<String, Object> user = db.userByAccount(phone);
        if (user == null) {
            user = newUser(Math.max(1, di(call, "userType", 3)), phone);
            String nickname = d(call, "nickname");
            user.put("user_nickname", nickname.isEmpty() ? phone : nickname);
        }
        if (!third.isEmpty()) {
            user.put("third_token", third);
        }
        user.put("user_sex", di(call, "sex", 0));
        applyThirdProfile(call, user);
        startSession(call, user);
        log("phone " + phone + " bound to user " + user.get("user_id"));
        return userReply(OK, user);
    }

    /** Log out: the session is given up. */
    private Map<String, Object> logout(Call call) {
        if (call.user != null && Json.str(call.user, "device").equals(call.deviceKey)) {
            call.user.remove("device");
        }
        return ok();
    }

    private void storeLogo(Call call, Map<String, Object> user) {
        byte[] logo = call.form.files.get("logo");
        if (logo == null || logo.length == 0) {
            return;
        }
        String name = "uploads/logo/" + user.get("user_id") + "_" + (System.nanoTime() % 1000000) + ".png";
        FileService.putUpload(name, logo);
        // a path under the root path, as image.BitmapUtil.getCoverUrl() reads it
        user.put("user_logo_url", name);
    }

    /** 72918 (birthday, province, gender, nickname, "logo" file): changes the user's profile. */
    private Map<String, Object> editProfile(Call call) {
        Map<String, Object> user = call.user;
        if (user == null) {
            return error(NO_ACCOUNT, "user");
        }
        if (call.data.containsKey("nickname")) {
            String nickname = d(call, "nickname");
            if (nickname.isEmpty()) {
                return error(ACCOUNT_INVALID, "nickname");
            }
            user.put("user_nickname", nickname);
        }
        if (call.data.containsKey("birthday")) {
            user.put("user_birthday", Json.num(call.data, "birthday", 0));
        }
        if (call.data.containsKey("province")) {
            user.put("user_province_id", di(call, "province", 0));
        }
        if (call.data.containsKey("sex")) {
            user.put("user_sex", di(call, "sex", 0));
        }
        storeLogo(call, user);
        log("profile of user " + user.get("user_id") + " changed");
        return userReply(OK, user);
    }

    // ------------------------------------------------------------------ orders and purchases

    private String newOrderNo() {
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return "VV" + stamp + String.format("%04d", db.nextOrder++);
    }

    private static double price(Map<String, Object> item, int type) {
        if (type == 2) {
            return Json.dbl(item, "series_real_price", 0);
        }
        long now = now();
        if (Json.num(item, "book_discount_start", 0) <= now && now <= Json.num(item, "book_discount_end", 0)) {
            return Json.dbl(item, "book_discount_price", Json.dbl(item, "book_real_price", 0));
        }
        return Json.dbl(item, "book_real_price", 0);
    }

    /** 72923 (userId, itemId, itemType): a new order with its own RSA key (PKCS8, Base64). */
    private Map<String, Object> order(Call call) {
        int type = di(call, "itemType", 1);
        int id = di(call, "itemId", -1);
        Map<String, Object> item = db.item(type, id);
        if (item == null) {
            return error(ITEM_MISSING, "item");
        }
        if (call.userId <= 0) {
            return error(NO_ACCOUNT, "user");
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            pair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String orderNo = newOrderNo();
        Map<String, Object> alipay = Json.obj(db.config, "alipay");
        double price = price(item, type);
        long period = Json.num(item, type == 2 ? "series_use_period" : "book_use_period", 0);
        Map<String, Object> order = Json.of("orderNo", orderNo, "user_id", call.userId, "item_type", type,
                "item_id", id, "price", price, "created", now(), "paid", false,
                "public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        db.orders.put(orderNo, order);
        log("order " + orderNo + " made: user " + call.userId + ", item " + type + ":" + id + ", price " + price
                + " (unpaid until PortalServer.markOrderPaid)");
        Map<String, Object> reply = ok();
        reply.put("orderNo", orderNo);
        reply.put("buy_time", now());
        reply.put("buy_period", expiry(now(), period));
        reply.put("file_key_pkcs8", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        reply.put("alipay_partner_id", Json.str(alipay, "partner_id"));
        reply.put("alipay_account", Json.str(alipay, "account"));
        reply.put("notify", call.baseUrl + "/notify/" + orderNo);
        reply.put("price", price);
        if (type == 2) {
            reply.put("name", item.get("series_name"));
            reply.put("intr", item.get("series_intr"));
            reply.put("category_text", "");
            reply.put("author", "");
        } else {
            reply.put("name", item.get("book_name"));
            reply.put("intr", item.get("book_intr"));
            reply.put("category_text", db.categoryText(Json.integer(item, "category_id", 0)));
            reply.put("author", item.get("book_author"));
        }
        reply.put("payed", db.hasBought(call.userId, type, id) ? 2 : 1);
        return reply;
    }

    /** The end of a purchase (seconds): valid_period days after the buy, or 9999999999 for ever. */
    static long expiry(long buyTime, long days) {
        return days > 0 ? buyTime + days * 86400L : 9999999999L;
    }

    /** 72924 (orderNo): handleOrderResult; an order stays unpaid until a test marks it paid. */
    private Map<String, Object> payResult(Call call) {
        String orderNo = d(call, "orderNo");
        Map<String, Object> order = db.orders.get(orderNo);
        if (order == null) {
            return error(ALREADY_DONE, "orderNo");
        }
        if (!Boolean.TRUE.equals(order.get("paid"))) {
            Map<String, Object> reply = error(ORDER_UNPAID, "orderNo");
            reply.put("orderNo", "");
            return reply;
        }
        Map<String, Object> reply = ok();
        reply.put("orderNo", orderNo);
        return reply;
    }

    /** Marks an order paid and records the purchase (the test's own call). */
    public boolean markPaid(String orderNo) {
        synchronized (db) {
            Map<String, Object> order = db.orders.get(orderNo);
            if (order == null) {
                return false;
            }
            if (!Boolean.TRUE.equals(order.get("paid"))) {
                order.put("paid", true);
                db.addPurchase(Json.integer(order, "user_id", 0), Json.integer(order, "item_type", 1),
                        Json.integer(order, "item_id", 0), now(), "order " + orderNo);
                log("order " + orderNo + " marked paid");
            }
            return true;
        }
    }

    /** The consumption record: record[] of the user's purchases. */
    private Map<String, Object> consumptionRecord(Call call) {
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> p : db.purchases.getOrDefault(call.userId, Collections.emptyList())) {
            int type = Json.integer(p, "item_type", 1);
            int id = Json.integer(p, "item_id", 0);
            Map<String, Object> item = db.item(type, id);
            if (item == null) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("item_buy_company_id", db.companyId());
            r.put("item_id", id);
            r.put("item_type", type);
            r.put("item_buy_time", p.get("buy_time"));
            r.put("item_valid_period", p.get("valid_period"));
            r.put("item_buy_period", expiry(Json.num(p, "buy_time", 0), Json.num(p, "valid_period", 0)));
            if (type == 2) {
                r.put("item_identifier", item.get("series_identifier"));
                r.put("item_company_id", item.get("company_id"));
                r.put("item_company_identifier", item.get("company_identifier"));
                r.put("item_name", item.get("series_name"));
                r.put("item_cover", item.get("series_thumhmail_url"));
                r.put("item_author", "");
                r.put("item_category", "");
                r.put("item_book_type", 0);
            } else {
                r.put("item_identifier", item.get("book_identifier"));
                r.put("item_company_id", item.get("company_id"));
                r.put("item_company_identifier", item.get("company_identifier"));
                r.put("item_name", item.get("book_name"));
                r.put("item_cover", item.get("book_cover_url"));
                r.put("item_author", item.get("book_author"));
                r.put("item_category", db.categoryText(Json.integer(item, "category_id", 0)));
                r.put("item_book_type", item.get("book_type"));
            }
            records.add(r);
        }
        Map<String, Object> reply = ok();
        reply.put("record", records);
        return reply;
    }

    /** 72928 (code, may be a comma-separated list): each code grants its item once. */
    private Map<String, Object> activate(Call call) {
        List<Object> results = new ArrayList<>();
        for (String raw : d(call, "code").split(",")) {
            String code = raw.trim();
            if (code.isEmpty()) {
                continue;
            }
            Map<String, Object> entry = null;
            for (Map<String, Object> c : db.codes) {
                if (Json.str(c, "code").equalsIgnoreCase(code)) {
                    entry = c;
                    break;
                }
            }
            int status;
            if (entry == null) {
                status = ITEM_MISSING;
            } else if (db.usedCodes.containsKey(Json.str(entry, "code"))) {
                status = db.usedCodes.get(Json.str(entry, "code")) == call.userId ? ALREADY_DONE : CODE_TAKEN;
            } else if (call.userId <= 0) {
                status = NO_ACCOUNT;
            } else {
                db.usedCodes.put(Json.str(entry, "code"), call.userId);
                db.addPurchase(call.userId, Json.integer(entry, "item_type", 1), Json.integer(entry, "item_id", 0),
                        now(), "code " + code);
                log("code " + code + " granted item " + entry.get("item_type") + ":" + entry.get("item_id")
                        + " to user " + call.userId);
                status = OK;
            }
            Map<String, Object> r = Json.of("status", status, "code", code);
            if (entry != null) {
                r.put("item_type", entry.get("item_type"));
                r.put("item_id", entry.get("item_id"));
            }
            results.add(r);
        }
        Map<String, Object> reply = ok();
        reply.put("ret", results);
        return reply;
    }

    // ------------------------------------------------------------------ messages and services

    /**
     * 72926 (time): the messages sent after that time, newest first, for every user or for the
     * user that a message names.
     */
    private Map<String, Object> messages(Call call) {
        long after = seconds(Json.num(call.data, "time", 0));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> m : db.messages) {
            int target = Json.integer(m, "user_id", 0);
            if ((target == 0 || target == call.userId) && Json.num(m, "send_time", 0) > after) {
                mine.add(m);
            }
        }
        mine.sort((a, b) -> Integer.compare(Json.integer(b, "message_id", 0), Json.integer(a, "message_id", 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : mine) {
            Map<String, Object> msg = Json.copy(m);
            msg.remove("user_id");
            msg.remove("item_id");
            int type = Json.integer(m, "accessory_type_id", 0);
            int itemId = Json.integer(m, "item_id", 0);
            if (type == 1 || type == 6 || type == 7 || type == 8) {
                Map<String, Object> book = db.book(itemId);
                if (book != null) {
                    msg.put("book", bookJson(call, book));
                }
            } else if (type == 2) {
                Map<String, Object> s = db.seriesById(itemId);
                if (s != null) {
                    msg.put("series", seriesJson(call, s, false));
                }
            }
            msg.putIfAbsent("has_bookshelf", 0);
            out.add(msg);
        }
        Map<String, Object> reply = ok();
        reply.put("message", out);
        return reply;
    }

    private Map<String, Object> serviceInfoJson(Call call, Map<String, Object> s) {
        Map<String, Object> info = Json.copy(s);
        info.remove("service_id");
        info.remove("service_type");
        Long signedTime = db.signedServices.getOrDefault(call.userId, Collections.emptyMap())
                .get(Json.integer(s, "service_id", 0));
        info.put("signed", signedTime == null ? 0 : 1);
        info.put("signed_time", signedTime == null ? 0 : signedTime);
        return info;
    }

    /** 72930 (userId, serviceId, serviceType) signs the user up to the service and answers its info. */
    private Map<String, Object> serviceInfo(Call call) {
        int id = di(call, "serviceId", -1);
        Map<String, Object> s = db.service(id);
        if (s == null) {
            return error(ITEM_MISSING, "service");
        }
        if (call.userId > 0) {
            db.signedServices.computeIfAbsent(call.userId, k -> new LinkedHashMap<>())
                    .putIfAbsent(id, now());
        }
        Map<String, Object> reply = ok();
        reply.put("service_type", s.get("service_type"));
        reply.put("service_id", id);
        reply.put("info", serviceInfoJson(call, s));
        return reply;
    }

    /** The signed service list: handleListResponse list[]. */
    private Map<String, Object> signedList(Call call) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : db.signedServices.getOrDefault(call.userId, Collections.emptyMap())
                .entrySet()) {
            Map<String, Object> s = db.service(e.getKey());
            if (s != null) {
                list.add(Json.of("service_id", e.getKey(), "signed_time", e.getValue(),
                        "cmn_title", s.get("cmn_title"), "cmn_describe", s.get("cmn_describe"),
                        "url", s.get("url"), "service_type", s.get("service_type")));
            }
        }
        Map<String, Object> reply = ok();
        reply.put("list", list);
        return reply;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
