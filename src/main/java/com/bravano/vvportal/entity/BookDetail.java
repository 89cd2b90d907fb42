package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A book's detail page: the book and what the server sends beside it (parseBookDetail).
 */
public class BookDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public Book book;
    /** ISBN. */
    public String subtitle;
    /** The book's labels (book_label). */
    public String tips;
    public long showTime;
    public String fileSize;
    public int categoryId;
    public String categoryName;
    public int buyCount;
    public int readCount;
    public ArrayList<Book> relatedBooks;
    /** 1 when the book is in the member's collection. */
    public int collectState;
    /** Server status; 1 is success. */
    public int status;
    /** Word count. */
    public int duration;

    public BookDetail(Book book, String subtitle, String tips, long showTime, String fileSize, int categoryId,
                      String categoryName, int buyCount, int readCount, ArrayList<Book> relatedBooks,
                      int collectState, int status, int duration) {
        this.book = book;
        this.subtitle = subtitle;
        this.tips = tips;
        this.showTime = showTime;
        this.fileSize = fileSize;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.buyCount = buyCount;
        this.readCount = readCount;
        this.relatedBooks = relatedBooks;
        this.collectState = collectState;
        this.status = status;
        this.duration = duration;
    }
}
