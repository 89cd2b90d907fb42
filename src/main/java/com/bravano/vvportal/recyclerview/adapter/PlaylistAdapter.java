/*
 * Shows a course's playlist from course.items and tracks which lesson is playing. Each entry gets
 * a holder chosen by its type and level. When the course has no items, the constructor builds one
 * lesson entry per lesson and writes that list back into course.items. The Course object itself is
 * therefore changed, and later users see the built list. Lessons map to rows through findRow,
 * which matches an entry's lessonNo against the 0-based lesson index plus one. selectLesson
 * scrolls only while the adapter is attached, which the attach and detach callbacks track.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.holder.MultimediaPlaylistLessonHolder;
import com.bravano.vvportal.holder.PlaylistLevelOneHolder;
import com.bravano.vvportal.holder.PlaylistLevelTwoHolder;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;
import com.bravano.vvportal.viewer.course.model.Lesson;

import java.util.ArrayList;

/**
 * The rows of a course's playlist, one per entry of course.items: first- and second-level folders
 * and lessons (CourseFolder type 2). A course without a menu (audio and video courses) gets one
 * lesson entry per lesson. Taps on a lesson go to the BookDataListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LEVEL_ONE = 1;
    private static final int TYPE_LEVEL_TWO = 2;
    private static final int TYPE_LESSON = 3;

    private final LayoutInflater inflater;
    private final Course course;
    private final BookDataListener listener;
    private Book book;
    private RecyclerView recyclerView;

    public PlaylistAdapter(Context context, Course course, Book book, BookDataListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.course = course;
        this.book = book;
        this.listener = listener;
        if (course.items == null || course.items.isEmpty()) {
            ArrayList<CourseFolder> items = new ArrayList<>();
            // One entry is built per lesson, in lesson order, so course.lessons must be non-null
            // whenever items are missing.
            for (int i = 0; i < course.lessons.size(); i++) {
                Lesson lesson = course.lessons.get(i);
                items.add(new CourseFolder(course.id, 0, 0, lesson.title, 0, i + 1, 2, lesson.lessonId, lesson.lessonNo));
            }
            course.items = items;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The RecyclerView is kept only so selectLesson can scroll, and it is cleared on detach so
        // no stale view is held.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        CourseFolder item = course.items.get(position);
        // Type 2 wins over level, so a lesson entry is a lesson row whatever its level. Any other
        // entry is level one only at level 1; otherwise it is level two, so level 3 also gets the
        // level-two row.
        if (item.type == 2) {
            return TYPE_LESSON;
        }
        return item.level == 1 ? TYPE_LEVEL_ONE : TYPE_LEVEL_TWO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LEVEL_ONE) {
            return new PlaylistLevelOneHolder(inflater.inflate(R.layout.item_playlist_level_one, parent, false));
        } else if (viewType == TYPE_LEVEL_TWO) {
            return new PlaylistLevelTwoHolder(inflater.inflate(R.layout.item_playlist_level_two, parent, false));
        }
        return new MultimediaPlaylistLessonHolder(inflater.inflate(R.layout.item_playlist_lesson, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder gets the whole course, the book and its position, and reads its own entry
        // from course.items.
        if (holder instanceof PlaylistLevelOneHolder) {
            ((PlaylistLevelOneHolder) holder).bind(course, book, position);
        } else if (holder instanceof PlaylistLevelTwoHolder) {
            ((PlaylistLevelTwoHolder) holder).bind(course, book, position);
        } else {
            ((MultimediaPlaylistLessonHolder) holder).bind(course, book, position);
        }
    }

    @Override
    public int getItemCount() {
        return course.items.size();
    }

    /**
     * The row of the lesson at index lessonPos of course.lessons, or -1.
     */
    private int findRow(int lessonPos) {
        for (int i = 0; i < course.items.size(); i++) {
            CourseFolder item = course.items.get(i);
            // Folder entries are skipped. lessonNo is 1-based, so lessonPos 0 matches lessonNo 1,
            // and the first match wins.
            if (item.type == 2 && item.lessonNo == lessonPos + 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the lesson at index lessonPos as the playing one and scrolls it into view.
     */
    public void selectLesson(int lessonPos) {
        for (int i = 0; i < course.lessons.size(); i++) {
            // At most one lesson gets playSelected 1; an out-of-range lessonPos clears them all
            // and then finds no row, so nothing scrolls.
            course.lessons.get(i).playSelected = i == lessonPos ? 1 : 0;
        }
        // A full redraw is used because the row that was playing before is not tracked, so it
        // cannot be rebound on its own.
        notifyDataSetChanged();
        int row = findRow(lessonPos);
        if (row >= 0 && recyclerView != null) {
            recyclerView.scrollToPosition(row);
        }
    }

    /**
     * Rebinds the row of the lesson at index lessonPos, e.g. after a download state change.
     */
    public void updateLesson(int lessonPos) {
        int row = findRow(lessonPos);
        if (row >= 0) {
            // Only the one row is rebound, and a lesson with no row is ignored.
            notifyItemChanged(row);
        }
    }

    public void setBookData(Book book) {
        this.book = book;
        // Every holder receives the book, so all rows are redrawn.
        notifyDataSetChanged();
    }
}
