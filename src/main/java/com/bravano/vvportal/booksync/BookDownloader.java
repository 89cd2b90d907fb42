package com.bravano.vvportal.booksync;

import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.DownloadCallback;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.data.model.PdfBookInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches what BookSyncManager stores before a book's files are downloaded: the book info, the
 * update check and the five JSON files of a PDF's page media.
 */
public class BookDownloader {

    /**
     * The files of a PDF's media folder, in the order BookSyncManager reads them: link styles,
     * page background music, menu, page links, media list.
     */
    private static final String[] MEDIA_FILES = {"book_link_setting.json", "book_page_bgm.json",
            "book_menu.json", "book_link.json", "media_list.json"};

    private BookDownloader() {
    }

    public static BookDownloader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final BookDownloader INSTANCE = new BookDownloader();
    }

    /**
     * The book's info (72935) for the book stored under bookId. url and savePath are kept for the
     * caller; the request names the book by its ids.
     */
    public void fetchBookInfo(int bookId, String url, String savePath, ApiCallback callback) {
        try {
            Book book = BookDao.getInstance().getBook(bookId);
            NetworkApi.getBookInfo(false, book.companyId, book.companyIdentifier, book.identifier, bookId, null, callback);
        } catch (Exception e) {
            ErrorLogger.log(e);
            callback.onError();
        }
    }

    /**
     * Asks the server (72934) whether the book changed after lastTime; with needUpdate it asks from
     * time 0, so the book is listed whatever its time.
     */
    public void fetchSync(boolean needUpdate, int bookId, String url, int userId, String savePath, long lastTime,
                          ApiCallback callback) {
        try {
            Book book = BookDao.getInstance().getBook(bookId);
            NetworkApi.getUpdateList(bookId, book.identifier, book.companyId, book.companyIdentifier,
                    needUpdate ? 0L : lastTime, callback);
        } catch (Exception e) {
            ErrorLogger.log(e);
            callback.onError();
        }
    }

    /**
     * Reads the five JSON files from the media folder on the file server. A file the server does
     * not have (404) gives "", which BookSyncManager stores as no rows.
     */
    public void downloadFiles(PdfBookInfo book, int bookId, String mediaDir, DownloadCallback callback) {
        String[] data = new String[MEDIA_FILES.length];
        try {
            for (int i = 0; i < MEDIA_FILES.length; i++) {
                data[i] = readText(DownloadUtils.getFilePath(mediaDir + "/" + MEDIA_FILES[i]));
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            callback.onError();
            return;
        }
        callback.onSuccess(data);
    }

    private static String readText(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return "";
            }
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
