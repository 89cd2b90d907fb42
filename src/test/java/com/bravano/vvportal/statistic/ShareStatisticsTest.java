/*
 * Opens book details so that browse records land in statistic.db. It then drives
 * ShareStatistics.sendIfDue by moving the stored last-send time through AppPrefs. The first test
 * checks the one-day rule, then unpacks what the stub PortalServer received and finds the records
 * in the exported JSON. The second stops the server so that the zip waits in the log zip
 * directory, then checks that a due send after the restart uploads it and only then counts the
 * send. uploadedStaFiles and exported turn the server's stored uploads back into records.
 */
package com.bravano.vvportal.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookshelf.query.StatisticDao;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.ecnup.aAyu8S3.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 30: recorded events are exported to .sta files, zipped and uploaded by PUT once a day. */
public class ShareStatisticsTest extends AppTest {

    private void openDetail(int bookId, String identifier) throws Exception {
        ((BookStoreActivity) shown).openDetail(bookId, 1, identifier, 101, "bravano");
        // The free button showing means the detail has loaded; the statistic row itself is awaited
        // separately.
        assertTrue(run(8000, () -> find(R.id.btn_book_detail_free) != null && find(R.id.btn_book_detail_free).isShown()));
    }

    /** Sends as the app does when the last send was this many hours ago. */
    private void sendHoursLater(int hours) {
        // The time is kept in seconds: 25 hours back is now/1000 minus 90000, and the product is
        // computed in long.
        AppPrefs.setStatisticSendTime(System.currentTimeMillis() / 1000 - hours * 3600L);
        // The send runs in the background, so callers poll for its effects.
        ShareStatistics.sendIfDue();
    }

    /** The .sta files of the zips uploaded since the server held the files before, by name. */
    private static Map<String, String> uploadedStaFiles(Set<String> before) throws Exception {
        Map<String, String> files = new HashMap<>();
        for (Map.Entry<String, byte[]> upload : PortalServer.statFiles().entrySet()) {
            // Only zips missing from before are read. Each entry is decoded as UTF-8 and stored
            // under its entry name, so two zips with entries of the same name keep only the last
            // one read.
            if (upload.getKey().endsWith(".zip") && !before.contains(upload.getKey())) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.getValue()));
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    files.put(entry.getName(), out.toString("UTF-8"));
                }
            }
        }
        return files;
    }

    /** The records of this type in the files. */
    private static JSONArray exported(Map<String, String> files, String type) throws Exception {
        JSONArray records = new JSONArray();
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Files are matched by their name prefix, the type followed by _and, such as
            // viewDetail_and; the JSON arrays of all matches are merged into one.
            if (file.getKey().startsWith(type + "_and")) {
                JSONArray array = new JSONArray(file.getValue());
                for (int i = 0; i < array.length(); i++) {
                    records.put(array.get(i));
                }
            }
        }
        return records;
    }

    @Test
    public void browsedDetailsAreExportedZippedAndUploadedOnceADay() throws Exception {
        launch();
        // The first start sent what there was.
        assertTrue(run(5000, () -> AppPrefs.getStatisticSendCount() > 0));
        openDetail(101, "pdf001");
        openDetail(102, "pdf002");
        // Waits for at least two rows; statisticRows gives -1 while the database cannot be read,
        // which keeps the wait going.
        assertTrue(run(3000, () -> statisticRows() >= 2));

        // A snapshot of the names the server already holds, so that the uploads of this send can
        // be told apart.
        Set<String> before = new HashSet<>(PortalServer.statFiles().keySet());
        int sends = AppPrefs.getStatisticSendCount();

        // Not due within a day of the last send: nothing leaves the device.
        sendHoursLater(23);
        // A send 23 hours after the last one must do nothing; 1.5 s of idling gives a wrongly
        // started upload time to arrive.
        run(1500, () -> false);
        assertEquals(before, PortalServer.statFiles().keySet());

        sendHoursLater(25);
        // At 25 hours the send is due, and it adds exactly two files: a zip and the .sta list with
        // the same base name.
        assertTrue(run(8000, () -> PortalServer.statFiles().size() == before.size() + 2));
        String zipName = PortalServer.statFiles().keySet().stream()
                .filter(name -> name.endsWith(".zip") && !before.contains(name)).findFirst().get();
        // Beside the zip goes the list of the files it holds.
        JSONArray list = new JSONArray(new String(PortalServer.statFiles().get(zipName.replace(".zip", ".sta")), "UTF-8"));
        // The list's length must equal the number of entries unpacked from the new zip.
        Map<String, String> files = uploadedStaFiles(before);
        assertEquals(list.length(), files.size());
        JSONArray details = exported(files, "viewDetail");
        int userId = MyApplication.instance.pushSetting.memberId;
        int found = 0;
        for (int i = 0; i < details.length(); i++) {
            JSONObject record = details.getJSONObject(i);
            // A record counts when UI is the current member, TT is 1 and TI is one of the two
            // opened ids; the check is at least 2 because more records may exist.
            if (record.getInt("UI") == userId && record.getInt("TT") == 1
                    && (record.getInt("TI") == 101 || record.getInt("TI") == 102)) {
                found++;
            }
        }
        assertTrue(found >= 2);
        // The exported rows are gone from statistic.db, and the uploaded files from the device.
        assertEquals(0, StatisticDao.getInstance().getBrowseDetails().size());
        // The zip directory empties, and the send count rises by one, only once the upload has
        // succeeded.
        assertTrue(run(3000, () -> CacheFileUtil.getLogZipDir().list().length == 0
                && AppPrefs.getStatisticSendCount() == sends + 1));
    }

    @Test
    public void aFailedUploadStaysForTheNextSend() throws Exception {
        launch();
        assertTrue(run(5000, () -> AppPrefs.getStatisticSendCount() > 0));
        openDetail(103, "pdf003");
        assertTrue(run(3000, () -> statisticRows() >= 1));
        int sends = AppPrefs.getStatisticSendCount();

        // With the server down, the rows are still exported and zipped, but the upload fails.
        PortalServer.stop();
        sendHoursLater(25);
        File zipDir = CacheFileUtil.getLogZipDir();
        // The rows are exported and zipped; the zip and its list wait on the device.
        assertTrue(run(8000, () -> statisticRows() == 0 && zipDir.list().length >= 2));
        // After another idle second the send count is unchanged, so a failed upload is not
        // counted.
        run(1000, () -> false);
        assertEquals(sends, AppPrefs.getStatisticSendCount());

        // The server restarts on the same data directory, and the next due send uploads the
        // waiting zip.
        PortalServer.start(PortalServer.DEFAULT_PORT, new File("stubs/portal-server/data"));
        sendHoursLater(25);
        assertTrue(run(8000, () -> PortalServer.statFiles().size() >= 2 && zipDir.list().length == 0));
        // An empty set reads every zip the server holds, and record 103 must be among them.
        JSONArray details = exported(uploadedStaFiles(new HashSet<>()), "viewDetail");
        assertTrue(details.toString().contains("\"TI\":103"));
    }

    /**
     * Gives the size of the browse table, or -1 when reading it fails, which no wait condition
     * here treats as done.
     */
    private static int statisticRows() {
        try {
            return StatisticDao.getInstance().getBrowseDetails().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
