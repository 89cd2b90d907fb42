/*
 * Stands in for the portal's backend: the file side of the portal server stand-in. GET
 * /res/<path> serves data/files/<path> with HTTP Range, and when no such file exists, the files
 * that it derives from the catalogue and the plain files: the encrypted PDF body with its page map
 * and auth key file (from the one-page PDFs of the book), the encrypted EPUB with its keys, profile
 * images uploaded with 72918, and "<path>.crypt", the file at <path> encrypted with the DemoTool
 * stand-in's cipher under config.json's "file_key". It also makes each book's info (bookInfo).
 */
package com.bravano.portalserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileService {

    /** Files uploaded through the API (profile images), by path under /res. */
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    private final PortalData db;
    private final Map<String, byte[]> derived = new ConcurrentHashMap<>();

    public FileService(PortalData db) {
        this.db = db;
    }

    static void putUpload(String path, byte[] data) {
        UPLOADS.put(path, data);
    }

    static void clearUploads() {
        UPLOADS.clear();
    }

    // ------------------------------------------------------------------ book layout

    static String typeDir(int type) {
        switch (type) {
            case 0: return "pdf";
            case 1: return "epub";
            case 2: return "audio";
            case 3: return "video";
            default: return "media";
        }
    }

    /** The book's folder as BookSyncManager names it: files/<company>/<type>/<book>. */
    static String savePath(Map<String, Object> book) {
        return "files/" + Json.str(book, "company_identifier") + "/" + typeDir(Json.integer(book, "book_type", 0))
                + "/" + Json.str(book, "book_identifier");
    }

    static Map<String, Object> parseNames(Map<String, Object> book) {
        Map<String, Object> info = Json.obj(book, "info");
        Map<String, Object> names = Json.obj(info, "book_parse_file_name");
        return names == null ? new LinkedHashMap<>() : names;
    }

    /** The key of one PDF page (ASCII hex, so its bytes and its text are the same key). */
    static String pageKey(Map<String, Object> book, int page) {
        return Crypto.sign(Json.str(book, "book_identifier"), "page", String.valueOf(page)).substring(0, 32);
    }

    static String epubKey(Map<String, Object> book, boolean trial) {
        return Crypto.sign(Json.str(book, "book_identifier"), trial ? "trial" : "epub").substring(0, 32);
    }

    private File plain(String path) {
        File file = new File(db.filesDir, path);
        try {
            if (!file.getCanonicalPath().startsWith(db.filesDir.getCanonicalPath())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file.isFile() ? file : null;
    }

    private byte[] readPlain(String path) throws IOException {
        File file = plain(path);
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    private int pdfPageCount(Map<String, Object> book) {
        int pages = Json.integer(Json.obj(book, "info"), "pdf_pages", 0);
        return pages > 0 ? pages : Json.integer(book, "book_page", 0);
    }

    /** The PDF body and auth file with their page maps: [body, bodyMap, auth, authMap, trialAuth]. */
    private byte[][] pdfParts(Map<String, Object> book) throws IOException {
        String base = savePath(book);
        int pages = pdfPageCount(book);
        int trial = Json.integer(book, "book_trial", 0);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        StringBuilder auth = new StringBuilder();
        StringBuilder trialAuth = new StringBuilder();
        List<Object> bodyPages = new ArrayList<>();
        List<Object> authPages = new ArrayList<>();
        for (int page = 1; page <= pages; page++) {
            byte[] plainPage = readPlain(base + "/pages/" + page + ".pdf");
            if (plainPage == null) {
                throw new IOException("missing " + base + "/pages/" + page + ".pdf");
            }
            String key = pageKey(book, page);
            byte[] encrypted = Crypto.encryptBytes(key, plainPage);
            long start = body.size();
            body.write(encrypted);
            bodyPages.add(Json.of("page", page, "start", start, "end", body.size() - 1L,
                    "md5", Crypto.hex(md5(encrypted))));
            long authStart = auth.length();
            auth.append(key);
            authPages.add(Json.of("page", page, "start", authStart, "end", auth.length() - 1L,
                    "md5", Crypto.digestHex("MD5", key)));
            if (page <= trial) {
                trialAuth.append(key);
            }
        }
        byte[] bodyBytes = body.toByteArray();
        byte[] authBytes = auth.toString().getBytes(StandardCharsets.US_ASCII);
        Map<String, Object> bodyMap = Json.of("md5", Crypto.hex(md5(bodyBytes)), "filesize", bodyBytes.length,
                "pagenumber", pages, "pages", bodyPages);
        Map<String, Object> authMap = Json.of("md5", Crypto.hex(md5(authBytes)), "filesize", authBytes.length,
                "pagenumber", pages, "pages", authPages);
        return new byte[][]{bodyBytes, ApiHandler.utf8(Json.write(bodyMap)), authBytes,
                ApiHandler.utf8(Json.write(authMap)), trialAuth.toString().getBytes(StandardCharsets.US_ASCII)};
    }

    /** A zip of the book's page keys, one file each (the key folder). */
    private byte[] keyZip(Map<String, Object> book) throws IOException {
        Map<String, Object> entries = new LinkedHashMap<>();
        for (int page = 1; page <= pdfPageCount(book); page++) {
            entries.put(page + ".key", pageKey(book, page));
        }
        return zip(entries);
    }

    private static byte[] zip(Map<String, Object> entries) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
                zip.write(String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file size that a book's info reports: the encrypted body for PDF and EPUB. */
    private long bookSize(Map<String, Object> book) {
        try {
            int type = Json.integer(book, "book_type", 0);
            String base = savePath(book);
            Map<String, Object> names = parseNames(book);
            if (type == 0) {
                byte[] body = find(base + "/" + Json.str(names, "pdf_nm"));
                return body == null ? 0 : body.length;
            }
            if (type == 1) {
                byte[] body = find(base + "/" + Json.str(names, "epub_nm"));
                return body == null ? 0 : body.length;
            }
        } catch (IOException e) {
            ApiHandler.log("size of book " + book.get("book_id") + ": " + e.getMessage());
        }
        return Json.num(book, "book_size", 0);
    }

    private long fileSize(String path) {
        File file = plain(path);
        return file == null ? 0 : file.length();
    }

    private void fillLessonSizes(List<Map<String, Object>> lessons) {
        for (Map<String, Object> lesson : lessons) {
            Map<String, Object> urls = Json.obj(lesson, "lesson_file_url");
            if (urls == null || Json.num(lesson, "lesson_size", 0) > 0) {
                continue;
            }
            for (String key : new String[]{"audio_file_url", "vidio_file_url"}) {
                String path = Json.str(urls, key);
                if (!path.isEmpty()) {
                    lesson.put("lesson_size", fileSize(path));
                }
            }
        }
    }

    /**
     * A book's info as BookSyncManager.parseBookInfo reads it: the book fields and the download
     * fields of its type, with the sizes of the files that the server holds.
     */
    Map<String, Object> bookInfo(Map<String, Object> book) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : book.entrySet()) {
            if (!e.getKey().equals("info") && !e.getKey().startsWith("_")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        Map<String, Object> info = Json.obj(book, "info");
        if (info != null) {
            for (Map.Entry<String, Object> e : info.entrySet()) {
                if (!e.getKey().equals("pdf_pages")) {
                    out.put(e.getKey(), e.getValue());
                }
            }
        }
        int type = Json.integer(book, "book_type", 0);
        if (type == 0 || type == 1) {
            out.put("book_bgm_update_time", book.get("update_time"));
            out.put("book_size", bookSize(book));
        }
        if (type >= 2) {
            List<Map<String, Object>> lessons = new ArrayList<>();
            for (Map<String, Object> lesson : Json.objects(Json.arr(info, "lesson"))) {
                lessons.add(Json.copy(lesson));
            }
            fillLessonSizes(lessons);
            out.put("lesson", lessons);
            if (!out.containsKey("book_size") || Json.num(out, "book_size", 0) == 0) {
                long total = 0;
                for (Map<String, Object> lesson : lessons) {
                    total += Json.num(lesson, "lesson_size", 0);
                }
                out.put("book_size", total);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ resolving paths

    private boolean servedEncrypted(String path) {
        for (Object suffix : Json.arr(db.config, "encrypted_suffixes")) {
            if (path.toLowerCase(Locale.ROOT).endsWith(String.valueOf(suffix).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The bytes served at /res/<path>, or null. */
    public byte[] find(String path) throws IOException {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty() || path.contains("..")) {
            return null;
        }
        byte[] data = source(path);
        if (data != null && servedEncrypted(path)) {
            return Crypto.encryptBytes(Json.str(db.config, "file_key"), data);
        }
        return data;
    }

    /** A plain file, an upload or a derived file, before the encryption of encrypted_suffixes. */
    private byte[] source(String path) throws IOException {
        byte[] data = readPlain(path);
        if (data != null) {
            return data;
        }
        data = UPLOADS.get(path);
        if (data != null) {
            return data;
        }
        if (path.endsWith(".crypt")) {
            byte[] source = source(path.substring(0, path.length() - ".crypt".length()));
            return source == null ? null : Crypto.encryptBytes(Json.str(db.config, "file_key"), source);
        }
        for (Map<String, Object> book : db.books) {
            String base = savePath(book) + "/";
            if (path.startsWith(base)) {
                return derivedOf(book, path.substring(base.length()));
            }
        }
        return null;
    }

    private byte[] derivedOf(Map<String, Object> book, String name) throws IOException {
        String cacheKey = savePath(book) + "/" + name;
        byte[] cached = derived.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> names = parseNames(book);
        int type = Json.integer(book, "book_type", 0);
        byte[] result = null;
        if (type == 0) {
            int part = -1;
            String[] keys = {"pdf_nm", "pdf_mapping_nm", "keya_nm", "auth_mapping_nm", "trial_auth_keya_nm"};
            for (int i = 0; i < keys.length; i++) {
                if (name.equals(Json.str(names, keys[i]))) {
                    part = i;
                }
            }
            if (part == 2) {
                // the key folder (type 15) is a zip that the app unpacks
                result = keyZip(book);
            } else if (part >= 0) {
                result = pdfParts(book)[part];
            } else if (name.equals("getAuthKey")) {
                // book_big_auth_url is "getAuthKey": the auth file that the pages are merged with
                result = pdfParts(book)[2];
            } else if (name.equals(Json.str(names, "font_nm"))) {
                result = zip(Json.of("fonts.txt", "The pages use the standard PDF fonts.\n"));
            }
        } else if (type == 1) {
            String base = savePath(book);
            if (name.equals(Json.str(names, "epub_nm"))) {
                byte[] epub = readPlain(base + "/src/book.epub");
                result = epub == null ? null : Crypto.encryptBytes(epubKey(book, false), epub);
            } else if (name.equals("getAuthKey")) {
                result = epubKey(book, false).getBytes(StandardCharsets.US_ASCII);
            } else if (name.equals(Json.str(names, "trial_auth_keya_nm"))) {
                result = epubKey(book, true).getBytes(StandardCharsets.US_ASCII);
            }
        }
        if (result != null) {
            derived.put(cacheKey, result);
        }
        return result;
    }

    // ------------------------------------------------------------------ HTTP

    static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".json") || p.endsWith(".map")) return "application/json; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".epub")) return "application/epub+zip";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".lrc") || p.endsWith(".srt") || p.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** GET of /res/<path>, with a single "bytes=" range. */
    public void serve(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET")) {
            PortalServer.send(exchange, 405, "text/plain", ApiHandler.utf8("method not allowed"));
            return;
        }
        byte[] data;
        try {
            data = find(path);
        } catch (IOException | RuntimeException e) {
            ApiHandler.log("file " + path + ": " + e.getMessage());
            data = null;
        }
        if (data == null) {
            ApiHandler.log("GET /res/" + path + " -> 404");
            PortalServer.send(exchange, 404, "text/plain", ApiHandler.utf8("not found: " + path));
            return;
        }
        long length = data.length;
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    String last = spec.substring(dash + 1);
                    if (!last.isEmpty()) {
                        end = Math.min(Long.parseLong(last), length - 1);
                    }
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                PortalServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        ApiHandler.log(method + " /res/" + path + " -> " + status + " (" + count + " of " + length + " bytes)");
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, (int) start, (int) count);
        }
    }
}
