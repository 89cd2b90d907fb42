package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * A place in an EPUB book: the chapter, the page in it and the chapter's page count.
 */
public class EpubLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public int sectionNo;
    public int pageNo;
    public int totalPages;
}
