// Stand-in for com.stspdf.PDFDocument, the native PDF engine: it hands on to Apache PDFBox, which
// loads the file, measures and renders its pages and extracts their text. Pages are numbered
// from 1. The font and credential calls are kept and need no further work here.
package com.stspdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class PDFDocument {

    /** open: the file is missing or can't be read. */
    public static final int ERROR_FILE = 1;
    /** open: the file is no readable PDF (e.g. a body that is still encrypted); merging again helps. */
    public static final int ERROR_DAMAGED = 70104;

    private static String fontResourceDir;

    private String fontFilePath;
    private String serialNumber;
    private String licenceKey;
    private String licenceContent;

    private PDDocument document;
    private int currentPage;
    private String extractedText;
    private int extractedPage;

    public PDFDocument(boolean readOnly) {
    }

    public static void initFontFileResource(String dir, char separator) {
        fontResourceDir = dir;
    }

    public void setFontFilePath(String path) {
        fontFilePath = path;
    }

    /**
     * Keeps the engine credentials (serial number, key, content).
     */
    public void setFC(String sn, String key, String content) {
        serialNumber = sn;
        licenceKey = key;
        licenceContent = content;
    }

    /**
     * Returns 0 when the file loads, ERROR_FILE when it is missing, ERROR_DAMAGED when it is no PDF.
     */
    public int open(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return ERROR_FILE;
        }
        try {
            document = PDDocument.load(file);
        } catch (IOException e) {
            return ERROR_DAMAGED;
        }
        return 0;
    }

    /** Width in points of the page as shown (rotation applied), 0 for no such page. */
    public int getPageWidth(int page) {
        PDPage p = page(page);
        if (p == null) {
            return 0;
        }
        PDRectangle box = p.getCropBox();
        return (int) (isTurned(p) ? box.getHeight() : box.getWidth());
    }

    /** Height in points of the page as shown (rotation applied), 0 for no such page. */
    public int getPageHeight(int page) {
        PDPage p = page(page);
        if (p == null) {
            return 0;
        }
        PDRectangle box = p.getCropBox();
        return (int) (isTurned(p) ? box.getWidth() : box.getHeight());
    }

    public void openPage(int page) {
        currentPage = page;
    }

    /**
     * Draws the page at scale into the bitmap, the page's top-left corner at (x, y) in the bitmap.
     * Returns 0 on success, 1 when the page can't be rendered.
     */
    public int drawPage(int page, float scale, float x, float y, Bitmap bitmap) {
        PDPage p = page(page);
        if (p == null) {
            return 1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // the renderer clears the page area with the background colour
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(x, y);
            new PDFRenderer(document).renderPageToGraphics(page - 1, graphics, scale);
        } catch (IOException e) {
            return 1;
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    /**
     * Extracts the text of the page for textToXMLFile. Returns 0 on success, 1 otherwise.
     */
    public int extractTextXml(int page) {
        extractedText = null;
        if (page(page) == null) {
            return 1;
        }
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            extractedText = stripper.getText(document);
            extractedPage = page;
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes the extracted text as XML: &lt;page index="n"&gt; holding one &lt;line&gt; per text
     * line. Returns 0 on success, 1 when there is no text extracted or the file can't be written.
     */
    public int textToXMLFile(String path) {
        if (extractedText == null) {
            return 1;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<page index=\"").append(extractedPage).append("\">\n");
        for (String line : extractedText.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                xml.append("<line>").append(escape(line)).append("</line>\n");
            }
        }
        xml.append("</page>\n");
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(xml.toString());
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    /** Drops the extracted text. */
    public void enforcementClear() {
        extractedText = null;
        currentPage = 0;
    }

    /** Closes the document; it may be opened again. */
    public void free() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            document = null;
        }
    }

    private PDPage page(int page) {
        if (document == null || page < 1 || page > document.getNumberOfPages()) {
            return null;
        }
        return document.getPage(page - 1);
    }

    private static boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
