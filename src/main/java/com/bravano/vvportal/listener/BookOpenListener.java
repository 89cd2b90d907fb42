package com.bravano.vvportal.listener;

/**
 * The action button of a book on the book-set home.
 */
public interface BookOpenListener {
    void openBook(int bookId, int type, int bookType, String name, String companyIdentifier, String identifier,
                  int companyId, String cover);
}
