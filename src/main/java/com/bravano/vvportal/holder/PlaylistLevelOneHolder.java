/*
 * Binds a first-level folder heading in a course playlist. It shows the folder name at the given
 * position in black, or in the text_book_set_ori_price color when the book's display mode is 1 or
 * 2 and the folder id is past the cutoff that CourseViewHelper.findCourseItemId derives from
 * course.freePages.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;

public class PlaylistLevelOneHolder extends RecyclerView.ViewHolder {

    private TextView levelOneText;

    public PlaylistLevelOneHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        levelOneText = (TextView) view.findViewById(R.id.tv_multimedia_playlist_level_one);
    }

    /**
     * Resolves the color through the application's Resources, without an activity theme.
     */
    private void setTextColorRes(TextView textView, int res) {
        textView.setTextColor(MyApplication.instance.getResources().getColor(res));
    }

    public void bind(Course course, Book b, int position) {
        CourseFolder courseFolder = course.items.get(position);
        PriceValidator.setTextOrEmpty(levelOneText, courseFolder.name);
        int displayMode = BookSetUiHelper.getDisplayMode(b.chargeType, b.payStatus);
        // Outside display modes 1 and 2 the text is shown in the unlocked (black) color.
        if (displayMode == 2 || displayMode == 1) {
            // The cutoff is an item id, compared against ids rather than positions. With a cutoff
            // of 7, folder id 7 stays black and id 8 takes the price color.
            int tryListenLessons = CourseViewHelper.findCourseItemId(course.items, course.freePages);
            if (courseFolder.id > tryListenLessons) {
                setTextColorRes(levelOneText, R.color.text_book_set_ori_price);
            } else {
                setTextColorRes(levelOneText, R.color.black);
            }
        } else {
            setTextColorRes(levelOneText, R.color.black);
        }
    }
}
