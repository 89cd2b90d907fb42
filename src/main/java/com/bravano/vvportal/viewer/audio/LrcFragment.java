/*
 * Lists the lyric lines of the current audio, highlights the line that the activity reports as
 * playing, and seeks playback when a line is tapped. The activity drives it through setLrcData and
 * updateIndex. updateIndex marks lines through LrcAdapter and auto-scrolls unless the user is
 * dragging. userScrolling turns true on a drag and is cleared 2 seconds after the next
 * scroll-state change. lastIndex and curIndex survive recreation through the saved instance state.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.holder.LrcViewHolder;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.lrc.LrcInfo;
import com.bravano.vvportal.viewer.lrc.LrcLine;

import java.util.ArrayList;

public class LrcFragment extends BaseFragment implements LrcViewHolder.LrcClickListener {

    private ContentAudioActivity activity;

    /**
     * The line currently marked highlighted in the adapter, or -1 for none.
     */
    private int lastIndex;

    /**
     * The most recent index from updateIndex; it is the target when the list snaps back after a
     * fling.
     */
    private int curIndex;

    /**
     * Created in onCreate on the main thread; it is used only for the delayed reset of
     * userScrolling.
     */
    private Handler handler;

    private RecyclerView lrcList;

    private LrcAdapter adapter;

    private LrcInfo lrcData;

    /**
     * 用户是否正在拖动歌词
     */
    public boolean userScrolling;

    public static LrcFragment newInstance() {
        LrcFragment fragment = new LrcFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no saved state, both indices become -1 through reset.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastIndex = savedInstanceState.getInt("key_last_index");
            curIndex = savedInstanceState.getInt("key_cur_index");
        } else {
            reset();
        }
    }

    private void bindViews(View view) {
        lrcList = (RecyclerView) view.findViewById(R.id.rv_lrc);
    }

    private void setupList() {
        lrcList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LrcAdapter(activity, this);
        lrcList.setAdapter(adapter);
        lrcList.setItemAnimator(new ListItemAnimator());

        lrcList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // 用户拖拽歌词时
                    userScrolling = true;
                } else {
                    // 其他时间段
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 定位歌词跳回动画
                            userScrolling = false;
                            // newState is captured per callback, so only a change to settling (a
                            // fling) scrolls back to curIndex after the delay, while a change to
                            // idle only clears the flag.
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                                // 定位歌词位置
                                lrcList.smoothScrollToPosition(curIndex);
                            }
                        }
                    }, 2000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });

        // If audio is already loaded when the view is built, its lyrics are shown at once; this
        // must follow setAdapter because setLrcData uses adapter.
        if (activity.currentAudio != null) {
            setLrcData(activity.currentAudio);
        }
    }

    @Override
    public void onLineClick(int lrcIndex) {
        // Taps before data arrives or outside the loaded lines are ignored; otherwise playback
        // seeks to that line's time.
        if (lrcData != null && lrcIndex >= 0 && lrcIndex < lrcData.lines.size()) {
            LrcLine line = lrcData.lines.get(lrcIndex);
            activity.setCurrentPosition(line.time);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (ContentAudioActivity) getActivity();
    }

    /**
     * Needs adapter, so it is callable only after onCreateView; lrcInfo must be non-null because
     * setData reads its lines.
     */
    public void setLrcData(LrcInfo lrcInfo) {
        lrcData = lrcInfo;
        adapter.setData(lrcData);
    }

    /**
     * With -1 for both indices, the next updateIndex treats any index as a change.
     */
    public void reset() {
        lastIndex = -1;
        curIndex = -1;
    }

    public void updateIndex(int nowIndex) {
        curIndex = nowIndex;
        if (lastIndex != nowIndex) {
            adapter.highlightLine(lastIndex, nowIndex);
            lastIndex = nowIndex;
        }
        if (!userScrolling) lrcList.smoothScrollToPosition(nowIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_audio_lrc, container, false);
        // Indices are restored before setupList so that loading data does not start from stale
        // values.
        restoreState(savedInstanceState);
        bindViews(result);
        setupList();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_last_index", lastIndex);
        outState.putInt("key_cur_index", curIndex);
    }

    private class LrcAdapter extends RecyclerView.Adapter<LrcViewHolder> {

        private final LayoutInflater inflater;

        private ArrayList<LrcLine> lines;

        private LrcViewHolder.LrcClickListener listener;

        public LrcAdapter(Context context, LrcViewHolder.LrcClickListener listener) {
            inflater = LayoutInflater.from(context);
            lines = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public LrcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LrcViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(LrcViewHolder holder, int position) {
            holder.bind(lines.get(position), position);
        }

        /**
         * The list is cleared and refilled with the same line objects, then fully rebound.
         */
        public void setData(LrcInfo data) {
            lines.clear();
            lines.addAll(data.lines);
            notifyDataSetChanged();
        }

        /**
         * Out-of-range indices, including -1, are skipped, so after reset only the new line gets
         * highlighted.
         */
        public void highlightLine(int lastIndex, int nowIndex) {
            int count = lines.size();
            if (lastIndex >= 0 && lastIndex < count) {
                lines.get(lastIndex).highlighted = false;
                notifyItemChanged(lastIndex);
            }
            if (nowIndex >= 0 && nowIndex < count) {
                lines.get(nowIndex).highlighted = true;
                notifyItemChanged(nowIndex);
            }
        }

        public LrcViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.holder_lrc, parent, false);
            return new LrcViewHolder(view, listener);
        }
    }
}
