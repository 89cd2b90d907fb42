/*
 * Shows a bottom-sheet dialog listing a course's lessons, with a title, a lesson count and a close
 * button. Course, book and the current lesson position arrive as serialized arguments from
 * newInstance and are read in onCreate. In onCreateView they are overridden by saved state, and
 * onSaveInstanceState writes them back. PlaylistAdapter receives the listener when the view is
 * built, so setListener has to come earlier for the adapter to get it. setCurrentLesson,
 * setBookData and highlightLesson forward to the adapter and need the view built first.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.PlaylistAdapter;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.model.Course;

public class PlaylistDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ContentAudioActivity activity;

    /**
     * 标题
     */
    private TextView titleView;

    /**
     * 标题右侧课程数量
     */
    private TextView countView;

    /**
     * 关闭列表
     */
    private TextView closeView;

    private RecyclerView playlistView;

    private PlaylistAdapter adapter;

    private Course courseData;

    private Book bookData;

    /**
     * Index of the selected lesson; it is -1 when absent from the arguments or saved state.
     */
    private int currentPos;

    private BookDataListener listener;

    /**
     * Course and Book go through putSerializable, so both are stored by serialization rather than
     * by reference.
     */
    public static PlaylistDialogFragment newInstance(Course courseData, Book bookData, int currentPos) {
        PlaylistDialogFragment fragment = new PlaylistDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", courseData);
        args.putSerializable("KEY_BOOK_DATA", bookData);
        args.putInt("KEY_CURRENT_LESSON_POS", currentPos);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();

        if (args != null) {
            courseData = (Course) args.getSerializable("KEY_COURSE_DATA");
            bookData = (Book) args.getSerializable("KEY_BOOK_DATA");
            currentPos = args.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    /**
     * After recreation, saved values replace the arguments, so changes made through setBookData
     * and setCurrentLesson survive.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (Course) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            currentPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_audio_playlist_title);
        countView = (TextView) view.findViewById(R.id.tv_audio_playlist_title_count);
        closeView = (TextView) view.findViewById(R.id.tv_audio_playlist_close);
        playlistView = (RecyclerView) view.findViewById(R.id.rv_audio_playlist);
    }

    private void setupViews() {
        closeView.setOnClickListener(this);

        PriceValidator.setTextOrEmpty(titleView, getString(R.string.sts_17002));
        // Requires courseData to be non-null; for example, a course with 12 lessons shows "(12)".
        PriceValidator.setTextOrEmpty(countView, "(" + courseData.lessons.size() + ")");

        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The listener is captured here; a later setListener does not reach this adapter.
        adapter = new PlaylistAdapter(activity, courseData, bookData, listener);
        playlistView.setItemAnimator(new ListItemAnimator());
        playlistView.setAdapter(adapter);
        // The selection is applied once the list has been attached, when the adapter can act on
        // it.
        playlistView.post(new Runnable() {
            @Override
            public void run() {
                setCurrentLesson(currentPos);
            }
        });
    }

    public void setCurrentLesson(int currentPos) {
        adapter.selectLesson(currentPos);
        // The position is stored so that onSaveInstanceState keeps it.
        this.currentPos = currentPos;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (ContentAudioActivity) getActivity();
    }

    public void setBookData(Book bookData) {
        this.bookData = bookData;
        adapter.setBookData(bookData);
    }

    public void setListener(BookDataListener listener) {
        this.listener = listener;
    }

    public void highlightLesson(int lessonPos) {
        // Unlike setCurrentLesson, this leaves currentPos unchanged, so the saved position does
        // not follow it.
        adapter.updateLesson(lessonPos);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_audio_playlist_close:
                // Allowing state loss lets the close button work even after the instance state has
                // been saved.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog window is configured before the layout is inflated into it.
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        DialogLayoutUtil.setWindowAnimations(getDialog(), R.style.bot_playlist);

        View result = inflater.inflate(R.layout.fragment_audio_playlist, container, false);

        restoreState(savedInstanceState);

        bindViews(result);

        setupViews();

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recreated dialog has no listener until setListener is called again.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", courseData);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentPos);
    }

    @Override
    public void onStart() {
        super.onStart();

        // DialogFragment shows its dialog in super.onStart, so the bottom-sheet layout is applied
        // to a window that is already showing.
        DialogLayoutUtil.setBottomSheetLayout(getDialog());
    }
}
