/*
 * Renders one lesson row of a course playlist and routes its taps to a BookDataListener. bind
 * finds the row's CourseFolder by adapter position and its Lesson by the folder's one-based
 * lessonNo, then runs exactly one bind*State method: bindLockedState when the book's display mode
 * is 1 or 2 and the lesson number is past course.freePages, otherwise the method chosen by
 * lessonInfo.state. Each state method stores a downloadState code that onClick reads later, so a
 * tap always acts on the most recent bind. Every state method ends in updateLessonState, which
 * colors the title and picks the type icon from playSelected.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.CourseFolder;
import com.bravano.vvportal.viewer.course.model.Lesson;

public class MultimediaPlaylistLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Both are replaced on every bind and read by onClick and the state helpers, so bind must run
     * before the row can be tapped.
     */
    private Lesson lessonInfo;
    private CourseFolder lessonData;

    private final View rootView;
    private final BookDataListener listener;

    // text
    private TextView downloadTextView;
    private TextView durationView;
    private TextView lessonNameView;

    // image icon
    private ImageView downloadIcon;
    private ImageView typeIcon;

    // layout
    private RelativeLayout levelLayout;
    private View lessonItemView;

    /**
     * Pixel start margins for the three indent depths. They are read once per holder and chosen by
     * applyLevelMargin.
     */
    private final int levelOneMargin;
    private final int levelTwoMargin;
    private final int levelThreeMargin;

    /**
     * Codes held in downloadState and only compared, never displayed. ERROR and LOCKED are set
     * only by bindLockedState. DOWNLOADING is set for audio rows and hidden rows, and onClick's
     * download-icon branch does nothing for it.
     */
    static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    static final int DOWNLOAD_STATUS_DOWNLOAD = 2;
    static final int DOWNLOAD_STATUS_UNDOWNLOADED = 3;
    static final int DOWNLOAD_STATUS_ERROR = 5;
    static final int DOWNLOAD_STATUS_LOCKED = 6;

    /**
     * Display mode computed on each bind from the book's chargeType and payStatus. bindLockedState
     * uses it to choose LOCKED or ERROR.
     */
    private int accessState;
    private int downloadState;

    /**
     * Views are found and click listeners attached once here. bind only updates content, so a
     * recycled holder keeps the same listeners.
     */
    public MultimediaPlaylistLessonHolder(View itemView, BookDataListener listener) {
        super(itemView);

        rootView = itemView;
        this.listener = listener;

        Resources r = MyApplication.instance.getResources();
        levelOneMargin = r.getDimensionPixelSize(R.dimen.multimedia_playlist_level_one_margin_l);
        levelTwoMargin = r.getDimensionPixelSize(R.dimen.multimedia_playlist_level_two_margin_l);
        levelThreeMargin = r.getDimensionPixelSize(R.dimen.multimedia_playlist_level_three_margin_l);
        bindViews(rootView);
        bindListeners();
    }

    public void bind(Course course, Book book, int position) {
        // position indexes course.items, and lessonNo is one-based: lessonNo 3 reads
        // course.lessons.get(2). A lessonNo below 1 or beyond the list size throws
        // IndexOutOfBoundsException.
        lessonData = course.items.get(position);
        lessonInfo = course.lessons.get(lessonData.lessonNo - 1);

        // ui init
        setLessonItemVisibility(lessonData.level);
        // Runs on every bind because recycled holders keep the margin from their previous row.
        applyLevelMargin();
        PriceValidator.setTextOrEmpty(lessonNameView, lessonInfo.title);
        CourseViewHelper.setDuration(durationView, lessonInfo.duration);

        accessState = BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus);

        // 锁定情况下，设置的课件类型
        if ((accessState == 2 || accessState == 1) && lessonInfo.lessonNo > course.freePages) {

            bindLockedState();
        } else {
            // state 1 selects playing, 4 download, 2 not downloaded, 3 hidden and 5 error. Any
            // other value falls through to bindUnavailableState.
            if (lessonInfo.state == 1) {

                bindPlayingState();
            } else if (lessonInfo.state == 4) {

                bindDownloadState();
            } else if (lessonInfo.state == 2) {

                bindNotDownloadedState();
            } else if (lessonInfo.state == 3) {

                bindHiddenState();
            } else if (lessonInfo.state == 5) {

                bindErrorState();
            } else {

                bindUnavailableState();
            }
        }
    }

    /**
     * 设置正在播放状态
     */
    private void bindPlayingState() {
        // media type 2 is audio
        if (lessonInfo.mediaType == 2) {
            // Both media types show the pause icon and progress text. Only downloadState differs:
            // for audio the download-icon tap does nothing, and for other types it calls
            // onDownloadingClick.
            downloadState = DOWNLOAD_STATUS_DOWNLOADING;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_pause);
            downloadIcon.setVisibility(View.VISIBLE);
            // downloadProgress is shown as a whole percentage, so 45 becomes "45%".
            setTextColorAndText(downloadTextView, R.color.multimedia_playlist_def, String.format("%d%%", lessonInfo.downloadProgress));
        } else {
            downloadState = DOWNLOAD_STATUS_DOWNLOAD;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_pause);
            downloadIcon.setVisibility(View.VISIBLE);
            setTextColorAndText(downloadTextView, R.color.multimedia_playlist_def, String.format("%d%%", lessonInfo.downloadProgress));

        }
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置下载状态
     */
    private void bindDownloadState() {
        // Audio rows hide both download controls. Other rows show the download icon and the
        // sts_18001 label, and their icon tap calls onDownloadingClick.
        if (lessonInfo.mediaType == 2) {
            downloadState = DOWNLOAD_STATUS_DOWNLOADING;
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadTextView.setVisibility(View.INVISIBLE);
        } else {
            downloadState = DOWNLOAD_STATUS_DOWNLOAD;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            downloadIcon.setVisibility(View.VISIBLE);
            setTextColorAndText(downloadTextView, R.color.multimedia_playlist_def, MyApplication.instance.getResources().getString(R.string.sts_18001));
        }
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置未下载状态
     */
    private void bindNotDownloadedState() {
        // For non-audio rows UNDOWNLOADED makes a tap on the download icon call onDownloadClick.
        if (lessonInfo.mediaType == 2) {
            downloadState = DOWNLOAD_STATUS_DOWNLOADING;
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadTextView.setVisibility(View.INVISIBLE);
        } else {
            downloadState = DOWNLOAD_STATUS_UNDOWNLOADED;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            downloadIcon.setVisibility(View.VISIBLE);
            setTextColorAndText(downloadTextView, R.color.multimedia_playlist_def, MyApplication.instance.getResources().getString(R.string.sts_14010));
        }
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置隐藏状态
     */
    private void bindHiddenState() {
        // The same for every media type: both download controls are hidden and the icon tap does
        // nothing.
        downloadState = DOWNLOAD_STATUS_DOWNLOADING;
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        downloadIcon.setVisibility(View.INVISIBLE);
        downloadTextView.setVisibility(View.INVISIBLE);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置错误状态
     */
    private void bindErrorState() {
        // Same layout as the not-downloaded state, but the label uses the red color. The String
        // cast holds only while the resource has no styling, because getText then returns a
        // Spanned.
        if (lessonInfo.mediaType == 2) {
            downloadState = DOWNLOAD_STATUS_DOWNLOADING;
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadTextView.setVisibility(View.INVISIBLE);
        } else {
            downloadState = DOWNLOAD_STATUS_UNDOWNLOADED;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            downloadIcon.setVisibility(View.VISIBLE);
            setTextColorAndText(downloadTextView, R.color.multimedia_playlist_red, (String) MyApplication.instance.getResources().getText(R.string.sts_18007));
        }
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置不可操作状态
     */
    private void bindUnavailableState() {
        // Non-audio rows keep a tappable download icon with no label. UNDOWNLOADED still routes
        // that tap to onDownloadClick.
        if (lessonInfo.mediaType == 2) {
            downloadState = DOWNLOAD_STATUS_DOWNLOADING;
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadTextView.setVisibility(View.INVISIBLE);
        } else {
            downloadState = DOWNLOAD_STATUS_UNDOWNLOADED;
            downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_download);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadTextView.setVisibility(View.INVISIBLE);
        }
        setTextColorRes(durationView, R.color.seek_bar_multimedia_buf);
        updateLessonState(R.color.seek_bar_multimedia_play, false);
    }

    /**
     * 设置图标为选择状态 (视/音频选择)
     */
    private void setAudioOrVideoSelectedIcon() {
        // Reached only through updateLessonState. mediaType 2 takes the audio artwork and every
        // other value takes the video artwork; the two helpers below follow the same rule.
        if (lessonInfo.mediaType == 2) {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_audio_selected);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_video_selected);
        }
    }

    /**
     * 设置图标为默认状态 (视/音频默认)
     */
    private void setAudioOrVideoDefaultIcon() {
        if (lessonInfo.mediaType == 2) {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_audio_def);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_video_def);
        }
    }

    /**
     * 设置图标为禁用状态 (视/音频禁用)
     */
    private void setAudioOrVideoDisabledIcon() {
        if (lessonInfo.mediaType == 2) {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_audio_disable);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_multimedia_list_video_disable);
        }
    }

    /**
     * 课程按类型缩进
     */
    private void applyLevelMargin() {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) levelLayout.getLayoutParams();
        // level 2 takes the deepest margin, 1 the middle one, and any other value, including 0,
        // the shallowest.
        rlp.setMarginStart(lessonData.level == 2 ? levelThreeMargin : (lessonData.level == 1 ? levelTwoMargin : levelOneMargin));
    }

    /**
     * 除去文件夹类型使得 lv1和lv2不可见
     */
    private void setLessonItemVisibility(int level) {
        // Only level 0 rows show the lesson content. Any nonzero level collapses it with GONE, so
        // it takes no space.
        if (level == 0)
            lessonItemView.setVisibility(View.VISIBLE);
        else
            lessonItemView.setVisibility(View.GONE);
    }

    /**
     * bind views with ids
     */
    private void bindViews(View view) {
        // The casts assume the item layout's widget types. An id missing from the layout leaves
        // the field null.
        lessonItemView = view.findViewById(R.id.bl_multimedia_playlist_lesson_item);
        levelLayout = (RelativeLayout) view.findViewById(R.id.rl_multimedia_playlist_lesson);
        typeIcon = (ImageView) view.findViewById(R.id.ic_multimedia_playlist);
        lessonNameView = (TextView) view.findViewById(R.id.tv_multimedia_playlist_lesson);
        durationView = (TextView) view.findViewById(R.id.tv_multimedia_playlist_duration);
        downloadIcon = (ImageView) view.findViewById(R.id.ic_multimedia_playlist_download);
        downloadTextView = (TextView) view.findViewById(R.id.tv_multimedia_playlist_download);
    }

    private void setTextColorRes(TextView view, int res) {
        // Resolves the color through the application's Resources, without an activity theme.
        view.setTextColor(MyApplication.instance.getResources().getColor(res));
    }

    private void setTextColorAndText(TextView view, int res, String text) {
        // Forcing VISIBLE undoes the INVISIBLE that an earlier bind may have left on a recycled
        // holder. setTextColorRes leaves visibility unchanged.
        view.setVisibility(View.VISIBLE);
        view.setTextColor(MyApplication.instance.getResources().getColor(res));
        view.setText(text);
    }

    private void updateLessonState(int color, boolean del) {
        // playSelected 1 overrides the color and del arguments, so a selected locked row still
        // shows blue text and the selected icon. Only bindLockedState passes del as true, which
        // swaps in the disabled icon.
        if (lessonInfo.playSelected == 1) {
            setTextColorRes(lessonNameView, R.color.blue);
            setAudioOrVideoSelectedIcon();
        } else {
            setTextColorRes(lessonNameView, color);
            if (del) setAudioOrVideoDisabledIcon();
            else setAudioOrVideoDefaultIcon();
        }
    }

    private void bindListeners() {
        // Both views share onClick, which tells them apart by view id.
        levelLayout.setOnClickListener(this);
        downloadIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null listener turns every tap into a no-op.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.rl_multimedia_playlist_lesson:
                    // Locked rows report the lock instead of selecting. Otherwise onLessonSelect
                    // fires only if the lesson isn't already selected, and onLessonClick fires in
                    // both cases.
                    if (downloadState == DOWNLOAD_STATUS_ERROR) {
                        listener.onLockedClick();
                    } else if (downloadState == DOWNLOAD_STATUS_LOCKED) {
                        listener.onTryReadLockedClick();
                    } else {
                        if (lessonInfo.playSelected != 1) {
                            listener.onLessonSelect(lessonInfo);
                        }
                        listener.onLessonClick();
                    }
                    break;
                case R.id.ic_multimedia_playlist_download:
                    // Download-icon taps handle locks the same way. DOWNLOAD calls
                    // onDownloadingClick, UNDOWNLOADED calls onDownloadClick, and DOWNLOADING
                    // falls through silently.
                    if (downloadState == DOWNLOAD_STATUS_ERROR) {
                        listener.onLockedClick();
                    } else if (downloadState == DOWNLOAD_STATUS_LOCKED) {
                        listener.onTryReadLockedClick();
                    } else {
                        if (downloadState == DOWNLOAD_STATUS_DOWNLOAD) {
                            listener.onDownloadingClick(lessonInfo);
                        } else if (downloadState == DOWNLOAD_STATUS_UNDOWNLOADED) {
                            listener.onDownloadClick(lessonInfo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绑定锁住状态
     */
    private void bindLockedState() {
        // bind reaches this only with display mode 1 or 2. Mode 1 maps to LOCKED, so taps call
        // onTryReadLockedClick, and mode 2 maps to ERROR, so taps call onLockedClick.
        if (accessState == 1) {
            downloadState = DOWNLOAD_STATUS_LOCKED;
        } else {
            downloadState = DOWNLOAD_STATUS_ERROR;
        }
        setTextColorRes(durationView, R.color.text_book_set_ori_price);
        downloadIcon.setImageResource(R.mipmap.btn_multimedia_list_lock);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadTextView.setVisibility(View.INVISIBLE);
        updateLessonState(R.color.text_book_set_ori_price, true);
    }
}
