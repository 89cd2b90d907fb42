/*
 * Static helpers for the course media viewer. They pick lessons by index, turn media positions
 * into progress values and time text, choose between a local cached video file and a network URL,
 * attach and find the video toolbar fragment by one shared tag, and save playback progress through
 * BookManager for the current member.
 */
package com.bravano.vvportal.control;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;

import java.io.File;
import java.util.ArrayList;

public class CourseViewHelper {
    /**
     * Steps an index back by one but never below 0: 3 gives 2, and 0 stays 0.
     */
    public static int previousIndex(int old) {
        return old == 0 ? 0 : --old;
    }

    // 获取媒体进度百分比
    public static int scaleProgress(int curr, int duration, int maxValue) {
        // Float division keeps fractions: curr 30000, duration 120000 and maxValue 100 give 25. A
        // duration of 0 makes the quotient infinite or NaN, which Math.round turns into
        // Integer.MAX_VALUE or 0.
        return Math.round(1f * curr / duration * maxValue);
    }

    // 获取媒体文件id
    public static int findCourseItemId(ArrayList<CourseFolder> originFolders, int pageNumber) {
        // Returns the id of the first folder with type 2 and a matching lessonNo. A null list or
        // no match gives 0, so callers cannot tell "no match" from a real id of 0.
        if (originFolders != null) {
            for (int i = 0; i < originFolders.size(); i++) {
                CourseFolder folder = originFolders.get(i);
                // 匹配pageNumber媒体资源
                if (folder.type == 2 && folder.lessonNo == pageNumber) {
                    // 返回id
                    return folder.id;
                }
            }
        }
        return 0;
    }

    /**
     * Adds the four objects under fixed keys and returns the same Intent. The receiving screen
     * must read those exact keys.
     */
    public static Intent putCourseExtras(Intent start, Book book, Course cm, MediaState mediaState, Series series) {
        start.putExtra("KEY_COURSE_DATA", cm);
        start.putExtra("KEY_BOOK_DATA", book);
        start.putExtra("KEY_SERIES_DATA", series);
        start.putExtra("KEY_MEDIA_STATE_DATA", mediaState);

        return start;
    }

    public static com.bravano.vvportal.viewer.audio.ControlFragment findVideoToolbar(FragmentManager fm) {
        return (com.bravano.vvportal.viewer.audio.ControlFragment) fm.findFragmentByTag("FRAG_VIDEO_TOOLBAR");
    }

    public static Lesson getLesson(Course cm, int currState) {
        Lesson lesson;
        // An out-of-range index or a null course yields null instead of an exception.
        if (cm != null && currState >= 0 && currState < cm.lessons.size()) {
            lesson = cm.lessons.get(currState);
        } else {
            lesson = null;
        }
        return lesson;
    }

    private static File getCacheFile(int bookId, String source) throws StorageException {
        return CacheFileUtil.getHashedFile(bookId, source);
    }

    private static String buildVideoUrl(String source) {
        return DownloadUtils.getCryptPath(source, 22);
    }

    public static void addVideoToolbar(FragmentTransaction fmTrans, Fragment videoControlFragment) {
        // The tag must match the one findVideoToolbar looks up. The transaction is committed here,
        // so callers must not commit it again.
        fmTrans.add(R.id.frag_container_video_toolbar, videoControlFragment, "FRAG_VIDEO_TOOLBAR");
        fmTrans.commit();
    }

    public static void setDuration(TextView duration, int totalDuration) {
        // totalDuration is in milliseconds and is truncated to whole seconds, so 125900 ms shows
        // as 02:05.
        formatTime(duration, totalDuration / 1000);
    }

    public static void setVideoSource(VideoView videoView, Lesson lesson) {
        File videoFile = null;
        try {
            // A StorageException leaves videoFile null, which falls through to the network URL
            // below.
            videoFile = getCacheFile(lesson.courseId, lesson.url);
        } catch (StorageException e) {
            // 无本地文件时改用网络地址
        }
        if (videoFile == null || !videoFile.exists()) {
            videoView.setVideoURI(Uri.parse(buildVideoUrl(lesson.url)));
        } else {
            videoView.setVideoPath(videoFile.getAbsolutePath());
        }
    }

    // 存储进度
    public static void recordProgress(Course sm, int clickCurrentState, int currPosition) {
        // currentNo is stored 1-based, so clicking lesson index 0 saves 1. The member id comes
        // from MyApplication.instance.pushSetting, which must be non-null.
        sm.currentNo = clickCurrentState + 1;
        // progress record
        BookManager.getInstance().saveProgressAndRecord(sm.id, MyApplication.instance.pushSetting.memberId, sm.currentNo, currPosition, System.currentTimeMillis(), sm.currentNo);
    }

    // 下一个课程项
    public static Lesson nextCourseItem(Course cm, int diff) {
        Lesson lesson;
        // diff is the current 0-based index. With 3 lessons, diff 1 returns index 2, while diff 2
        // (the last) or anything larger returns null.
        int newIndex = diff + 1;
        if (cm != null) {
            int maxIndex = cm.lessons.size() - 1;
            if (maxIndex == diff || maxIndex < newIndex) {
                lesson = null;
            } else {
                lesson = cm.lessons.get(newIndex);
            }
        } else {
            lesson = null;
        }
        return lesson;
    }

    private static void formatTime(TextView timeTV, int time) {
        // Minutes are not capped at 60: 3725 seconds shows as 62:05.
        int minute = time / 60;
        int second = time % 60;
        timeTV.setText(
                (minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" +
                        second));
    }

    // 记录位置
    public static void recordPosition(Course sm, int currPosition) {
        // Unlike recordProgress, leaves currentNo unchanged and only saves the new position.
        BookManager.getInstance().saveProgressAndRecord(sm.id, MyApplication.instance.pushSetting.memberId, sm.currentNo, currPosition, System.currentTimeMillis(),
                sm.currentNo);
    }
}
