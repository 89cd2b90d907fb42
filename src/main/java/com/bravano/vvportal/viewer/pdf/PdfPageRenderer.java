/*
 * Prepares and renders single-page PDFs. mergeFile joins a byte range of an auth file onto an
 * encrypted body file through FDCDocument and renames the result into place. openDocument opens a
 * file with PDFDocument, using decryption parameters chosen from stored parser info.
 * openAndCacheText then caches page 1's text as XML and an encrypted screen-sized image. The
 * shared document field is opened, used on page 1 and then cleared and freed within each call.
 * pageWidth and pageHeight come from the last successful openAndCacheText and are read by
 * renderBitmap.
 */
package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;

import com.SafetyFile.FDCDocument;
import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * PDF 页面渲染器
 * <p>
 * 封装 PDFDocument 的打开、合并、渲染、文字缓存等底层操作。
 */
public class PdfPageRenderer {

    /**
     * Current native document; it is opened and freed inside a single method call, so it never
     * stays usable between calls.
     */
    private PDFDocument document;
    private float pageWidth;
    private float pageHeight;

    /**
     * Returns the PDFDocument open code, where 0 means success. The caller must clear and free
     * document whatever the code is. Fonts are unzipped and registered before the document is
     * created.
     */
    private int openDocument(int bookId, int index, String pdfPath, String basefontPath) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException, SQLException {
        // Cleared first, so that a throw before the new document exists leaves no freed one to
        // free again.
        document = null;
        String baseFontDir = CacheFileUtil.getBookDir().getAbsolutePath();
        baseFontDir = StatFileHelper.unzipIfMissing(baseFontDir, "basefont");
        baseFontDir = baseFontDir + "/" + 0;
        PDFDocument.initFontFileResource(baseFontDir, '/');

        document = new PDFDocument(false);
        document.setFontFilePath(basefontPath);

        String parserKey;
        int parserType;
        // Stored info is {key, type}; a missing or malformed record falls back to type 0 with an
        // empty key.
        Long[] pdfInfo = BookDao2.getInstance().getEncryptInfo(bookId, index);
        if (pdfInfo != null && pdfInfo.length == 2) {
            parserKey = pdfInfo[0].toString();
            parserType = pdfInfo[1].intValue();
        } else {
            parserKey = "";
            parserType = 0;
        }

        String sn, key, content;

        // Type 2 signs the stored key. Type 1 uses the book's identifier as both key and content.
        // Any other type uses the app key with empty content.
        if (parserType == 2) {
            // All three branches pass the same fixed array to DemoTool.socialEIrelia for sn; only
            // key and content differ.
            sn = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            key = MyApplication.instance.appInfo.token;
            content = ApiRequestBuilder.signRequest(parserKey);
        } else if (parserType == 1) {
            key = BookDao.getInstance().getBook(bookId).identifier;
            sn = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            content = key;
        } else {
            sn = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            key = MyApplication.instance.appInfo.token;
            content = "";
        }
        document.setFC(sn, key, content);

        int e;
        e = document.open(pdfPath);
        // A non-zero code is logged but still returned, so callers decide whether to retry.
        if (e != 0) {
            ErrorLogger.log(new IllegalStateException("pdf 解析错误：" + e + "  pdfPath=" + pdfPath));
        }

        return e;
    }

    /**
     * Returns the open code. On success, page 1's size is recorded and the text and thumbnail
     * caches are filled. On failure, the file at pdfPath is deleted. The document is freed on
     * every path, including exceptions, which are rethrown.
     */
    private int openAndCacheText(int bookId, int index, String pdfPath, String basefontPath, File thumbFile) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException, SQLException {
        int e;
        try {
            e = openDocument(bookId, index, pdfPath, basefontPath);
            if (e == 0) {
                pageWidth = document.getPageWidth(1);
                pageHeight = document.getPageHeight(1);
                int[] pageSize = {(int) pageWidth, (int) pageHeight};

                document.openPage(1);
                cacheTextXml(bookId, index);
                cacheThumbnail(thumbFile, pageSize);

                document.enforcementClear();
                document.free();
            } else {
                File file = new File(pdfPath);
                if (file.exists()) file.delete();
                document.enforcementClear();
                document.free();
            }
        } catch (Exception ex) {
            if (document != null) {
                document.enforcementClear();
                document.free();
            }
            throw ex;
        }
        return e;
    }

    /**
     * Draws page 1 into a pdfCutWidth by pdfCutHeight bitmap at the scale that fits the page
     * inside width by height. For example, a 600x800 page with width 1080 and height 1440 gives
     * scale 1.8 on both axes. A non-positive cut size returns null.
     */
    private Bitmap renderBitmap(int width, int height, int pdfCutWidth, int pdfCutHeight) {
        Bitmap bitmap;

        if (pdfCutWidth > 0 && pdfCutHeight > 0) {
            bitmap = Bitmap.createBitmap(pdfCutWidth, pdfCutHeight, Bitmap.Config.ARGB_8888);

            float wScale = width / pageWidth;
            float hScale = height / pageHeight;

            float scale = wScale < hScale ? wScale : hScale;

            document.drawPage(1, scale, 0f, 0f, bitmap);
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Text is extracted only if no cached XML exists. A failed write deletes the partial file so
     * the next open tries again.
     */
    private void cacheTextXml(int bookId, int index) {
        File file = CacheFileUtil.getSearchXmlFile(bookId, index);

        if (!file.exists()) {
            document.extractTextXml(1);

            int e = document.textToXMLFile(file.getAbsolutePath());

            if (e != 0 && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Fits the page to the screen. If the screen is relatively narrower than the page, the width
     * is fitted; otherwise the height is. For a 1080x1920 screen (ratio 0.5625) and a 600x800 page
     * (0.75), the width is fitted: ratio 1.8, giving a 1080x1440 image.
     */
    private void cacheThumbnail(File file, int[] pageSize) {
        if (!file.exists()) {
            int visibilityWidth = DisplayUtil.getScreenWidth();
            int visibilityHeight = DisplayUtil.getScreenHeight();

            Bitmap bitmap;
            float visibilityRatio = visibilityWidth / (float) visibilityHeight;
            float pageRatio = pageSize[0] / (float) pageSize[1];

            if (visibilityRatio < pageRatio) {
                float ratio = visibilityWidth / (float) pageSize[0];
                int pdfCutHeight = (int) (pageSize[1] * ratio);
                bitmap = renderBitmap(visibilityWidth, pdfCutHeight, visibilityWidth, (int) (ratio * pageSize[1]));
            } else {
                float ratio = visibilityHeight / (float) pageSize[1];
                int pdfCutWidth = (int) (pageSize[0] * ratio);
                bitmap = renderBitmap((int) (pageSize[0] * ratio), visibilityHeight, pdfCutWidth, visibilityHeight);
            }

            // Written with the same key the reader uses to decrypt page images; nothing is written
            // if the file already exists.
            BitmapUtil.saveEncryptedBitmap(file.getAbsolutePath(), bitmap, getPageImageKey());
        }
    }

    /**
     * The key of the encrypted page images that cacheThumbnail writes and the reader shows.
     */
    public static String getPageImageKey() {
        return DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                1, 12, 14, 27, 34});
    }

    /**
     * Returns false when the auth bytes cannot be read, when decryption returns a non-zero code or
     * when the rename fails. Parser info is stored only when needUpload is set.
     */
    private boolean mergeFile(boolean needUpload, int id, int index, File authFile, int fdcstart, int fdcend, File afterMergePdfPath, File pdfBodyPath, boolean isInner) throws SQLException {
        boolean result;
        byte[] authData = null;
        FileInputStream authIn = null;
        try {
            // The range is inclusive: fdcstart 100 and fdcend 199 read 100 bytes. Any read
            // exception nulls authData, which later counts as missing data.
            authData = new byte[(int) (fdcend - fdcstart + 1)];
            authIn = new FileInputStream(authFile);
            authIn.skip(fdcstart);
            authIn.read(authData);
        } catch (Exception e) {
            authData = null;
            e.printStackTrace();
        } finally {
            if (authIn != null) {
                try {
                    authIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (authData != null && authData.length > 0) {
            // 1 解密
            FDCDocument fdcDocument = new FDCDocument(pdfBodyPath.getAbsolutePath());
            int returnCode = fdcDocument.fileRebirth(authData, authData.length);
            // Native decryptor resources are released before the return code is checked, so they
            // are freed on both outcomes.
            fdcDocument.freeFildcrypt();

            if (returnCode == 0) {
                if (needUpload) {
                    int parserType = isInner ? 1 : 2;

                    // Deleting first keeps a single record per id and index. Inner files are
                    // stored as type 1, others as type 2, which selects the branch in
                    // openDocument.
                    BookDao2.getInstance().deleteParserEncryptInfo(id, index);
                    BookDao2.getInstance().saveParserEncryptInfo(id, index, parserType);
                }

                // 2 合并
                result = pdfBodyPath.renameTo(afterMergePdfPath);
            } else {
                result = false;
                ErrorLogger.log(new IllegalStateException("pdf合并错误：code=" + returnCode + "  pdfBodyPath=" + pdfBodyPath.getAbsolutePath()));
            }
        } else {
            result = false;
            ErrorLogger.log(new IllegalStateException("pdf合并错误 分发数据不存在： pdfBodyPath=" + pdfBodyPath.getAbsolutePath()));
        }

        return result;
    }

    /**
     * A failed open with code 70104 or 70107 leads to one re-merge and one retry; any other
     * non-zero code returns false at once.
     */
    private boolean mergeAndOpen(int bookId, int index, File pdfParserFile, int fileStart, int fileEnd, File pdfBodyFile, File pdfCachePath, File thumbCachePath, String basefontPath, boolean isInner) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException, SQLException {
        int result = openAndCacheText(bookId, index, pdfCachePath.getAbsolutePath(), basefontPath, thumbCachePath);
        if (result == 0) {
            return true;
        } else {
            if ((result == 70104)
                    || (result == 70107)) {
                // The merge result is ignored; only the retried open decides the return value.
                mergeFile(true, bookId, index, pdfParserFile, fileStart, fileEnd, pdfCachePath, pdfBodyFile, isInner);

                return openAndCacheText(bookId, index, pdfCachePath.getAbsolutePath(), basefontPath, thumbCachePath) == 0;
            } else {
                return false;
            }
        }
    }

    private boolean mergeBodyFile(File authFile, File bodyFile, File saveFile) throws SQLException {
        // The whole auth file is the segment, from 0 to length minus 1. needUpload is false, so no
        // parser info is saved and the id and index are unused.
        return mergeFile(false, 0, 0, authFile, 0, (int) authFile.length() - 1, saveFile,
                bodyFile, true);
    }

    /**
     * 渲染页面并进行双线性缩放（最终输出 renderW × renderH bitmap）
     *
     * @param targetW  视口宽度
     * @param targetH  视口高度
     * @param renderX  裁剪区域 X
     * @param renderY  裁剪区域 Y
     * @param renderW  裁剪区域宽度，也是最终 bitmap 宽度
     * @param renderH  裁剪区域高度，也是最终 bitmap 高度
     * @return 缩放后的 PDF 页面 bitmap
     */
    public Bitmap renderScaledPage(int bookId, int index, String pdfPath, String fontPath, int targetW, int targetH, int renderX, int renderY, int renderW, int renderH) {
        Bitmap origionBitmap = null;

        // A negative origin or a zero size skips rendering, and null is returned.
        if (renderX >= 0 && renderY >= 0 && renderW >= 1 && renderH >= 1) {
            boolean canRender = false;
            try {
                canRender = openDocument(bookId, index, pdfPath, fontPath) == 0;
            } catch (Exception e) {
                // Any exception during opening frees the document and returns null.
                if (document != null) {
                    document.enforcementClear();
                    document.free();
                }
                e.printStackTrace();
                return null;
            }
            if (canRender) {
                int pdfWidth = document.getPageWidth(1);
                int pdfHeight = document.getPageHeight(1);

                float wRatio = targetW / (float) pdfWidth;
                float hRatio = targetH / (float) pdfHeight;
                // Uses the fit factor, then maps the viewport crop into render space. For a
                // 600x800 page in a 1080x1920 viewport, the ratio is 1.8 and the rendered page is
                // 1080x1440. A crop at y 960 of size 1080x960 becomes cutY 720 and a cut size of
                // 1080x720.
                float ratio = wRatio < hRatio ? wRatio : hRatio;

                float resWidth = pdfWidth * ratio;
                float resHeight = pdfHeight * ratio;

                // renderX/Y 是视口分辨率（targetW×targetH）下的坐标，需换算到 PDF 渲染空间
                int cutX = (int) (renderX * resWidth / targetW);
                int cutY = (int) (renderY * resHeight / targetH);
                int cutW = (int) (resWidth * renderW / targetW);
                int cutH = (int) (resHeight * renderH / targetH);

                document.openPage(1);
                origionBitmap = Bitmap.createBitmap(cutW, cutH, Bitmap.Config.ARGB_4444);
                // Negative offsets shift the page so the crop origin lands at the bitmap's
                // top-left corner.
                document.drawPage(1, ratio, -cutX, -cutY, origionBitmap);

                document.enforcementClear();
                document.free();

                if (origionBitmap != null) {
                    // Bilinear filtering stretches the cut to exactly renderW by renderH, for
                    // example 1080x720 to 1080x960.
                    return Bitmap.createScaledBitmap(origionBitmap, renderW, renderH, true);
                }
            } else {
                document.enforcementClear();
                document.free();
            }
        }
        return origionBitmap;
    }

    /**
     * Merges only when no cached PDF exists; both source files are required, otherwise an
     * IOException is thrown. The file is then opened and cached through mergeAndOpen.
     */
    public boolean ensurePdfReady(int bookId, int index, File pdfParserFile, int fileStart, int fileEnd, File pdfBodyFile, File pdfCachePath, File thumbCachePath, String basefontPath, boolean isInner) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException, SQLException {
        if (!pdfCachePath.exists()) {
            if (pdfParserFile.exists() && pdfBodyFile.exists()) {
                if (!mergeFile(true, bookId, index, pdfParserFile, fileStart, fileEnd, pdfCachePath, pdfBodyFile, isInner)) {
                    throw new IOException("fail to merge pdf  bookId=" + bookId + "  pageNo=" + index);
                }
            } else {
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookId + "  pageNo=" + index + " authExists=" + pdfParserFile.exists());
            }
        }
        return mergeAndOpen(bookId, index, pdfParserFile, fileStart, fileEnd, pdfBodyFile, pdfCachePath, thumbCachePath, basefontPath, isInner);
    }

    /**
     * Merges at most once, when saveFile is absent. It either returns true or throws, so the
     * return value carries no failure.
     */
    public boolean ensureEpubMerged(File authFile, File saveFile, File bodyFile) throws IOException, SQLException {
        if (!saveFile.exists()) {
            if (authFile.exists() && bodyFile.exists()) {
                if (!mergeBodyFile(authFile, bodyFile, saveFile)) {
                    throw new IOException("fail to merge Epub ");
                }
            } else {
                throw new IOException("epub auth file or body file not exist  ");
            }
        }
        return true;
    }
}
