package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.StatisticDao;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Records the user's actions into statistic.db (StatisticDao) off the calling thread, and sends
 * what is recorded to the server once a day.
 */
public final class ShareStatistics {

    /** Seconds between two sends (statistic_send_time holds the last one). */
    private static final long SEND_PERIOD = 24 * 60 * 60;

    private ShareStatistics() {
    }

    private interface Event {
        void save() throws Exception;
    }

    private static void save(final Event event) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    event.save();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * A share of the book (shareId 301 WeChat, 303 Weibo).
     */
    public static void record(final int bookId, final int companyId, final int pageNo, final long bookSerialNo, final int shareId) {
        save(new Event() {
            @Override
            public void save() throws Exception {
                StatisticDao.getInstance().saveShare(companyId, bookId, bookSerialNo, pageNo, shareId);
            }
        });
    }

    /**
     * The book opened (open true) or closed at the page.
     */
    public static void recordRead(final boolean open, final int bookId, final int companyId, final int pageNo,
                                  final long bookSerialNo, final boolean purchased) {
        save(new Event() {
            @Override
            public void save() throws Exception {
                StatisticDao.getInstance().saveOpenCloseBook(companyId, bookId, pageNo, bookSerialNo, purchased ? 1 : 0, open ? 1 : 0);
            }
        });
    }

    public static void recordVideoPlay(final int bookId, final int companyId, final long bookSerialNo, final int pageNo, final int mediaId) {
        save(new Event() {
            @Override
            public void save() throws Exception {
                StatisticDao.getInstance().saveClickVideo(companyId, bookId, bookSerialNo, pageNo, mediaId);
            }
        });
    }

    /**
     * An item (type 1 book, 2 series) added to the shelf.
     */
    public static void recordCollect(final int id, final int companyId, final int type) {
        save(new Event() {
            @Override
            public void save() throws Exception {
                StatisticDao.getInstance().saveAddToShelf(companyId, id, type);
            }
        });
    }

    /**
     * The detail page of an item (type 1 book, 2 series) opened.
     */
    public static void recordEvent(final int id, final int companyId, final int type) {
        save(new Event() {
            @Override
            public void save() throws Exception {
                StatisticDao.getInstance().saveBrowseDetail(companyId, id, type);
            }
        });
    }

    /**
     * On the first start and then once a day: exports the recorded events to .sta files
     * (StatFileHelper.exportStatistics, which removes the exported rows), zips them into the log
     * zip folder with a .sta list of the zipped files beside, and uploads every zip waiting there
     * with its list by HTTP PUT to server_url/stat/. A failed upload stays for the next send.
     */
    public static void sendIfDue() {
        final long now = System.currentTimeMillis() / 1000L;
        final int count = AppPrefs.getStatisticSendCount();
        if (count > 0 && now - AppPrefs.getStatisticSendTime() < SEND_PERIOD) {
            return;
        }
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StatisticDao dao = StatisticDao.getInstance();
                    File dir = StatFileHelper.exportStatistics(dao.getFirstWakeSleepApps(), dao.getWakeSleepApps(),
                            dao.getAddToShelves(), dao.getBrowseDetails(), dao.getOpenCloseBooks(), dao.getViewPages(),
                            dao.getClickLinks(), dao.getClickAudios(), dao.getClickVideos(), dao.getShares(), dao.getBookmarks());
                    File zipDir = CacheFileUtil.getLogZipDir();
                    String[] names = dir.list();
                    if (names != null && names.length > 0) {
                        StatFileHelper.writeText(new JSONArray(Arrays.asList(names)).toString(), new File(zipDir, dir.getName() + ".sta"));
                    }
                    StatFileHelper.zipAndDeleteDir(dir, new File(zipDir, dir.getName() + ".zip"), "");

                    HashMap<String, File> lists = new HashMap<>();
                    ArrayList<File> zips = new ArrayList<>();
                    File[] files = zipDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String name = file.getName();
                            if (name.endsWith(".zip")) {
                                zips.add(file);
                                File list = new File(zipDir, name.substring(0, name.length() - 4) + ".sta");
                                if (list.exists()) {
                                    lists.put(name, list);
                                }
                            }
                        }
                    }
                    StatFileHelper.uploadFiles(NetworkApi.getServerUrl() + "/stat/", lists, zips);
                    AppPrefs.setStatisticSendTime(now);
                    AppPrefs.setStatisticSendCount(count + 1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
