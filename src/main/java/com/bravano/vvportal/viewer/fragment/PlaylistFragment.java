/*
 * Holds the lesson list of a course player and passes every row event (select, click, download,
 * locked, trial) on to one BookDataListener, the player. The course, book and playing index come
 * in through newInstance's arguments and are written back under the same keys in
 * onSaveInstanceState, so onCreate can restore them from either source. selectItem and setBook
 * store their value even before the view exists, and onCreateView hands the stored values to a new
 * PlaylistAdapter. The listener is not saved: after recreation it stays null, and events are
 * dropped until setListener is called again.
 */
package com.bravano.vvportal.viewer.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.PlaylistAdapter;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;

/**
 * The playlist panel of the video and multimedia course players. Its rows report to the player
 * through this fragment, so a player that is recreated only has to set itself as the listener
 * again.
 */
public class PlaylistFragment extends BaseFragment implements BookDataListener {

    private Course course;
    private Book book;
    /**
     * -1 when neither the saved state nor the arguments hold a position.
     */
    private int currentPos;
    /**
     * Null until setListener; every forwarding method below checks it, so row events arriving
     * before then are dropped.
     */
    private BookDataListener listener;
    private PlaylistAdapter adapter;

    /**
     * currentPos is the 0-based index of the playing lesson.
     */
    public static PlaylistFragment newInstance(Course course, Book book, int currentPos) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", course);
        args.putSerializable("KEY_BOOK_DATA", book);
        args.putInt("KEY_CURRENT_LESSON_POS", currentPos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over the arguments because it holds the position last set
        // through selectItem; the arguments still hold the position given to newInstance.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        course = (Course) args.getSerializable("KEY_COURSE_DATA");
        book = (Book) args.getSerializable("KEY_BOOK_DATA");
        currentPos = args.getInt("KEY_CURRENT_LESSON_POS", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_playlist, container, false);
        TextView titleView = (TextView) result.findViewById(R.id.tv_playlist_title);
        // The title is the playlist label followed by the lesson count in brackets; e.g. a course
        // with 12 lessons ends in "(12)".
        PriceValidator.setTextOrEmpty(titleView, getString(R.string.sts_17002) + "(" + course.lessons.size() + ")");
        RecyclerView listView = (RecyclerView) result.findViewById(R.id.rv_playlist);
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setItemAnimator(new ListItemAnimator());
        adapter = new PlaylistAdapter(inflater.getContext(), course, book, this);
        listView.setAdapter(adapter);
        // The selection is applied after the adapter is attached, using the stored position, so a
        // selectItem made before the view existed still takes effect.
        adapter.selectLesson(currentPos);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match newInstance's, so onCreate reads saved state and arguments the same
        // way.
        outState.putSerializable("KEY_COURSE_DATA", course);
        outState.putSerializable("KEY_BOOK_DATA", book);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentPos);
    }

    public void setListener(BookDataListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds the row of the lesson at index position (e.g. after a download state change).
     */
    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.updateLesson(position);
        }
    }

    /**
     * Marks the lesson at index position as the playing one and scrolls to it.
     */
    public void selectItem(int position) {
        // Stored before the adapter check, so a selection made with no view is kept for
        // onCreateView and for onSaveInstanceState.
        currentPos = position;
        if (adapter != null) {
            adapter.selectLesson(position);
        }
    }

    public void scrollTo(int position) {
        // Scrolling is done through selection, so this also marks the lesson as playing.
        selectItem(position);
    }

    public void setBook(Book book) {
        // Kept in the field as well, so a later onCreateView and onSaveInstanceState use the new
        // book.
        this.book = book;
        if (adapter != null) {
            adapter.setBookData(book);
        }
    }

    @Override
    public void onLessonSelect(Lesson lesson) {
        // Each callback below passes the row's event straight on to the player, or drops it while
        // no listener is set.
        if (listener != null) listener.onLessonSelect(lesson);
    }

    @Override
    public void onLessonClick() {
        if (listener != null) listener.onLessonClick();
    }

    @Override
    public void onDownloadClick(Lesson lesson) {
        if (listener != null) listener.onDownloadClick(lesson);
    }

    @Override
    public void onDownloadingClick(Lesson lesson) {
        if (listener != null) listener.onDownloadingClick(lesson);
    }

    @Override
    public void onLockedClick() {
        if (listener != null) listener.onLockedClick();
    }

    @Override
    public void onTryReadLockedClick() {
        if (listener != null) listener.onTryReadLockedClick();
    }
}
