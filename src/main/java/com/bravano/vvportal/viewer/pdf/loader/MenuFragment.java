/*
 * Builds a dialog listing the open book's catalogue entries, then its bookmarks, and opens the
 * page of the tapped row. onCreateView fills the adapter's labels and the pages field in the same
 * order, so a row position indexes its page. onItemClick reads that page, sends the reader there
 * and dismisses the dialog, and onDismiss then tells the reader the menu has closed.
 */
package com.bravano.vvportal.viewer.pdf.loader;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.data.MenuItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The PDF reader's catalogue: the book's menu entries, indented by level, then its bookmarks. A
 * tap opens the entry's page.
 */
public class MenuFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Parallel to the adapter's labels: entry i holds the page of row i.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.viewer_menu);
        View view = inflater.inflate(R.layout.viewer_fragment_menu, container, false);

        BookState state = ((BookActivity) getActivity()).viewerState;
        ArrayList<String> labels = new ArrayList<>();
        // Cleared so that a second onCreateView on the same fragment does not append to old pages
        // and put them out of step with the new labels.
        pages.clear();
        if (state.catalogs != null) {
            for (MenuItem item : state.catalogs) {
                StringBuilder label = new StringBuilder();
                // Four spaces per level above 1: a level-3 entry gets eight spaces, and level 1 or
                // lower gets none.
                for (int i = 1; i < item.level; i++) {
                    label.append("    ");
                }
                labels.add(label.append(item.value).append("  ").append(item.page).toString());
                pages.add(item.page);
            }
        }
        // Sorting a copy orders the bookmark rows by ascending page and leaves state.bookmarks as
        // it was.
        ArrayList<Integer> bookmarks = new ArrayList<>(state.bookmarks);
        Collections.sort(bookmarks);
        for (Integer page : bookmarks) {
            labels.add(getString(R.string.viewer_bookmark_page, page));
            pages.add(page);
        }

        ListView list = (ListView) view.findViewById(R.id.lv_viewer_menu);
        // With no catalogue and no bookmarks, the empty view shows in place of the list.
        list.setEmptyView(view.findViewById(R.id.tv_viewer_menu_empty));
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BookActivity) getActivity()).goToPage(pages.get(position));
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Checked because by dismissal the fragment may no longer have a BookActivity attached.
        if (getActivity() instanceof BookActivity) {
            ((BookActivity) getActivity()).onMenuDismissed();
        }
    }
}
