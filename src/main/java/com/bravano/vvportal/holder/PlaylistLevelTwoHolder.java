/*
 * Binds a second-level folder heading with the same rule as the first-level holder. The name comes
 * from course.items at the position, and the text is black unless display mode 1 or 2 applies and
 * the folder id exceeds the cutoff from findCourseItemId.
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

public class PlaylistLevelTwoHolder extends RecyclerView.ViewHolder {

    private TextView levelTwoText;

    public PlaylistLevelTwoHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        levelTwoText = (TextView) view.findViewById(R.id.tv_multimedia_playlist_level_two);
    }

    /**
     * Uses the application's Resources, so theme attributes play no part in the color.
     */
    private void setTextColorRes(TextView textView, int res) {
        textView.setTextColor(MyApplication.instance.getResources().getColor(res));
    }

    public void bind(Course course, Book b, int position) {
        CourseFolder courseFolder = course.items.get(position);
        PriceValidator.setTextOrEmpty(levelTwoText, courseFolder.name);
        int displayMode = BookSetUiHelper.getDisplayMode(b.chargeType, b.payStatus);
        // Outside display modes 1 and 2 the text is shown in black.
        if (displayMode == 2 || displayMode == 1) {
            // The comparison is strict: a folder whose id equals the cutoff still counts as within
            // the free range and stays black.
            int tryListenLessons = CourseViewHelper.findCourseItemId(course.items, course.freePages);
            if (courseFolder.id > tryListenLessons) {
                setTextColorRes(levelTwoText, R.color.text_book_set_ori_price);
            } else {
                setTextColorRes(levelTwoText, R.color.black);
            }
        } else {
            setTextColorRes(levelTwoText, R.color.black);
        }
    }
}
