/*
 * Stands in for the portal's backend: the catalogue that the portal server stand-in loads from
 * data/*.json (config, pages with channels, categories, books of each type, series, links,
 * services and news, messages, activation codes, users) and the state that it keeps while it runs
 * (users and their sessions, verification codes, orders, purchases, used codes, signed services).
 * All state lives in memory and is lost when the server stops.
 */
package com.bravano.portalserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PortalData {

    public final File dataDir;
    public final File filesDir;

    public final Map<String, Object> config;
    public final List<Map<String, Object>> pages;
    public final List<Map<String, Object>> categories;
    public final List<Map<String, Object>> books;
    public final List<Map<String, Object>> series;
    public final List<Map<String, Object>> links;
    public final List<Map<String, Object>> services;
    public final List<Map<String, Object>> messages;
    public final List<Map<String, Object>> codes;

    // ---- state kept while the server runs (guarded by this object's lock)

    /** Users by id: the wire fields (user_*) plus password, third_token, device, pending_token. */
    public final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    /** The guest user of each device key. */
    public final Map<String, Integer> guests = new HashMap<>();
    /** The last verification code sent to each account: code, action, time. */
    public final Map<String, Map<String, Object>> sentCodes = new HashMap<>();
    /** Accounts whose code was verified, with the action that it was sent for. */
    public final Map<String, Integer> verifiedAccounts = new HashMap<>();
    /** Orders by order number. */
    public final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** The purchases (paid orders, activations) of each user. */
    public final Map<Integer, List<Map<String, Object>>> purchases = new HashMap<>();
    /** The user that used each activation code. */
    public final Map<String, Integer> usedCodes = new HashMap<>();
    /** The services that each user signed, with the sign time (seconds). */
    public final Map<Integer, Map<Integer, Long>> signedServices = new HashMap<>();
    /** Statistics files uploaded by PUT, by name. */
    public final Map<String, byte[]> statFiles = new LinkedHashMap<>();

    public int nextUserId = 2001;
    public int nextGuestId = 50001;
    public int nextOrder = 1;

    public PortalData(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
        config = load("config.json");
        pages = Json.objects(Json.arr(load("pages.json"), "pages"));
        categories = Json.objects(Json.arr(load("categories.json"), "categories"));
        books = Json.objects(Json.arr(load("books.json"), "books"));
        series = Json.objects(Json.arr(load("series.json"), "series"));
        links = Json.objects(Json.arr(load("links.json"), "links"));
        services = Json.objects(Json.arr(load("services.json"), "services"));
        messages = Json.objects(Json.arr(load("messages.json"), "messages"));
        codes = Json.objects(Json.arr(load("codes.json"), "codes"));
        for (Map<String, Object> seed : Json.objects(Json.arr(load("users.json"), "users"))) {
            Map<String, Object> user = Json.copy(seed);
            List<Object> seedPurchases = Json.arr(user, "purchases");
            user.remove("purchases");
            int id = Json.integer(user, "user_id", 0);
            users.put(id, user);
            nextUserId = Math.max(nextUserId, id + 1);
            for (Map<String, Object> p : Json.objects(seedPurchases)) {
                addPurchase(id, Json.integer(p, "item_type", 1), Json.integer(p, "item_id", 0),
                        Json.num(p, "buy_time", 1700000000L), "seed");
            }
        }
    }

    private Map<String, Object> load(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return new LinkedHashMap<>();
        }
        Object value = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!(value instanceof Map)) {
            throw new IOException(name + " is not a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    // ---- catalogue look-ups

    /** The first object of the list whose field key holds this id, or null. */
    private static Map<String, Object> byId(List<Map<String, Object>> list, String key, int id) {
        for (Map<String, Object> m : list) {
            if (Json.integer(m, key, -1) == id) {
                return m;
            }
        }
        return null;
    }

    /** The first object of the list whose field key holds this identifier, or null. */
    private static Map<String, Object> byIdentifier(List<Map<String, Object>> list, String key, String identifier) {
        for (Map<String, Object> m : list) {
            if (Json.str(m, key).equals(identifier)) {
                return m;
            }
        }
        return null;
    }

    public Map<String, Object> app() {
        return Json.obj(config, "app");
    }

    public int companyId() {
        return Json.integer(app(), "companyId", 0);
    }

    public String companyIdentifier() {
        return Json.str(app(), "companyIdentifier");
    }

    public int pageSize() {
        return Json.integer(config, "page_size", 5);
    }

    public Map<String, Object> book(int id) {
        return byId(books, "book_id", id);
    }

    public Map<String, Object> bookByIdentifier(String identifier) {
        return byIdentifier(books, "book_identifier", identifier);
    }

    public Map<String, Object> seriesById(int id) {
        return byId(series, "series_id", id);
    }

    public Map<String, Object> seriesByIdentifier(String identifier) {
        return byIdentifier(series, "series_identifier", identifier);
    }

    public Map<String, Object> item(int type, int id) {
        return type == 2 ? seriesById(id) : book(id);
    }

    public Map<String, Object> service(int id) {
        return byId(services, "service_id", id);
    }

    public Map<String, Object> page(int id) {
        return byId(pages, "page_id", id);
    }

    public Map<String, Object> channel(int id) {
        for (Map<String, Object> p : pages) {
            Map<String, Object> c = byId(Json.objects(Json.arr(p, "channel")), "channel_id", id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** The ids of a category and of its children. */
    public Set<Integer> categoryTree(int categoryId) {
        Set<Integer> ids = new HashSet<>();
        ids.add(categoryId);
        for (Map<String, Object> c : categories) {
            if (Json.integer(c, "category_id", -1) == categoryId) {
                for (Map<String, Object> child : Json.objects(Json.arr(c, "child"))) {
                    ids.add(Json.integer(child, "category_id", -1));
                }
            }
        }
        return ids;
    }

    public String categoryText(int categoryId) {
        for (Map<String, Object> c : categories) {
            if (Json.integer(c, "category_id", -1) == categoryId) {
                return Json.str(c, "category_text");
            }
            for (Map<String, Object> child : Json.objects(Json.arr(c, "child"))) {
                if (Json.integer(child, "category_id", -1) == categoryId) {
                    return Json.str(child, "category_text");
                }
            }
        }
        return "";
    }

    public List<Map<String, Object>> booksInCategory(int categoryId) {
        Set<Integer> ids = categoryTree(categoryId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : books) {
            if (ids.contains(Json.integer(b, "category_id", -1))) {
                out.add(b);
            }
        }
        return out;
    }

    public List<Map<String, Object>> booksOfSeries(Map<String, Object> s) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : Json.arr(s, "book_ids")) {
            Map<String, Object> b = book(((Number) id).intValue());
            if (b != null) {
                out.add(b);
            }
        }
        return out;
    }

    public List<Map<String, Object>> linksOfSeries(int seriesId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> link : links) {
            if (Json.integer(link, "series_id", -1) == seriesId) {
                out.add(link);
            }
        }
        return out;
    }

    // ---- state helpers (callers hold the lock)

    public Map<String, Object> userByAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : users.values()) {
            if (account.equals(Json.str(u, "user_account")) || account.equals(Json.str(u, "user_pn"))) {
                return u;
            }
        }
        return null;
    }

    public Map<String, Object> userByThirdToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : users.values()) {
            if (token.equals(Json.str(u, "third_token"))) {
                return u;
            }
        }
        return null;
    }

    /** Records a purchase; a second one of the same item replaces the first. */
    public Map<String, Object> addPurchase(int userId, int itemType, int itemId, long buyTime, String source) {
        List<Map<String, Object>> list = purchases.computeIfAbsent(userId, k -> new ArrayList<>());
        list.removeIf(p -> Json.integer(p, "item_type", 0) == itemType && Json.integer(p, "item_id", 0) == itemId);
        Map<String, Object> item = item(itemType, itemId);
        long period = item == null ? 0 : Json.num(item, itemType == 2 ? "series_use_period" : "book_use_period", 0);
        Map<String, Object> purchase = Json.of("item_type", itemType, "item_id", itemId,
                "buy_time", buyTime, "valid_period", period, "source", source);
        list.add(purchase);
        return purchase;
    }

    /** Whether the user bought the item, or a series that holds the book, and its time has not run out. */
    public boolean hasBought(int userId, int itemType, int itemId) {
        for (Map<String, Object> p : purchases.getOrDefault(userId, new ArrayList<>())) {
            if (ApiHandler.expiry(Json.num(p, "buy_time", 0), Json.num(p, "valid_period", 0)) <= ApiHandler.now()) {
                continue;
            }
            int type = Json.integer(p, "item_type", 0);
            int id = Json.integer(p, "item_id", 0);
            if (type == itemType && id == itemId) {
                return true;
            }
            if (itemType == 1 && type == 2) {
                Map<String, Object> s = seriesById(id);
                if (s != null) {
                    for (Object bookId : Json.arr(s, "book_ids")) {
                        if (((Number) bookId).intValue() == itemId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
