/*
 * Shows the playing lesson's lyric lines in a list, marks the sung line and scrolls to it, and
 * turns a tap on a line into a seek of the player. onCreateView builds the list, then fills it at
 * once if MultimediaActivity already holds parsed lyrics (mediaInfo) and a current lesson, or else
 * starts it empty and hidden. After that the activity drives the page through setLrc with showLrc,
 * clearLrc and highlightLine, and these do nothing until the view exists. currentLine is the
 * highlighted index they share, and it goes back to -1 whenever the lines are replaced.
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
import com.bravano.vvportal.holder.LrcViewHolder;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.lrc.LrcInfo;
import com.bravano.vvportal.viewer.lrc.LrcLine;

import java.util.ArrayList;

/**
 * The lyrics page of the multimedia player: the lesson title over its lyric lines, the sung line
 * highlighted and scrolled into view. A tap on a line seeks the player to it.
 */
public class AudioPageFragment extends BaseFragment implements LrcViewHolder.LrcClickListener {

    private TextView titleView;
    private RecyclerView lineList;
    private LineAdapter adapter;
    /**
     * -1 means no line is marked; highlightLine passes this index on so the adapter can unmark the
     * old line before marking the new one.
     */
    private int currentLine = -1;

    public static AudioPageFragment newInstance() {
        return new AudioPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_audio_page, container, false);
        titleView = (TextView) result.findViewById(R.id.tv_audio_page_title);
        lineList = (RecyclerView) result.findViewById(R.id.rv_audio_page);
        lineList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        lineList.setItemAnimator(new ListItemAnimator());
        adapter = new LineAdapter(inflater);
        lineList.setAdapter(adapter);

        // The lyrics of the playing lesson may be parsed before this page is made.
        MultimediaActivity activity = (MultimediaActivity) getActivity();
        if (activity.mediaInfo != null && activity.getCurrentLesson() != null) {
            setLrc(activity.mediaInfo, activity.getCurrentLesson().title);
            showLrc();
        } else {
            clearLrc();
        }
        return result;
    }

    public void setLrc(LrcInfo lrcInfo, String title) {
        // Before onCreateView the adapter is null, so the activity's early calls are ignored; the
        // lyrics then arrive through the check in onCreateView.
        if (adapter == null) return;
        PriceValidator.setTextOrEmpty(titleView, title);
        // The new lines come in unmarked, so a stale index would make highlightLine skip that line
        // as if it were already marked.
        currentLine = -1;
        adapter.setLines(lrcInfo.lines);
    }

    public void showLrc() {
        if (lineList != null) {
            lineList.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void clearLrc() {
        if (adapter == null) return;
        currentLine = -1;
        adapter.setLines(new ArrayList<LrcLine>());
        // INVISIBLE rather than GONE keeps the list's and title's space in the layout while no
        // lyrics are shown.
        lineList.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
    }

    public void highlightLine(int line) {
        // Repeated calls for the line already marked are dropped, so the row is not rebound and
        // the list is not scrolled again; e.g. highlightLine(3) twice returns early the second
        // time. Indexes outside the list are ignored.
        if (adapter == null || line == currentLine || line < 0 || line >= adapter.getItemCount()) return;
        adapter.highlight(currentLine, line);
        currentLine = line;
        lineList.smoothScrollToPosition(line);
    }

    @Override
    public void onLineClick(int position) {
        MultimediaActivity activity = (MultimediaActivity) getActivity();
        // The position check covers a tap on a row whose list was replaced, e.g. by clearLrc, in
        // the meantime; the player seeks to the time stored on the tapped line.
        if (activity != null && activity.service != null && position < adapter.getItemCount()) {
            activity.service.seekTo(adapter.lines.get(position).time);
        }
    }

    private class LineAdapter extends RecyclerView.Adapter<LrcViewHolder> {

        private final LayoutInflater inflater;
        /**
         * The fragment reads this list in onLineClick; setLines replaces its contents, but the
         * LrcLine objects themselves are the caller's.
         */
        private final ArrayList<LrcLine> lines = new ArrayList<>();

        LineAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        void setLines(ArrayList<LrcLine> newLines) {
            // The flags are reset on the caller's own LrcLine objects (setLrc passes
            // lrcInfo.lines), so lyrics that are set again start with no line left marked.
            for (LrcLine line : newLines) {
                line.highlighted = false;
            }
            lines.clear();
            lines.addAll(newLines);
            notifyDataSetChanged();
        }

        void highlight(int lastLine, int line) {
            // lastLine may be -1 (nothing marked) or past the end after a shorter list; only a
            // valid index is unmarked, while line was already checked by highlightLine.
            if (lastLine >= 0 && lastLine < lines.size()) {
                lines.get(lastLine).highlighted = false;
                notifyItemChanged(lastLine);
            }
            lines.get(line).highlighted = true;
            notifyItemChanged(line);
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public LrcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row gets the fragment as its click listener, which routes taps to onLineClick.
            return new LrcViewHolder(inflater.inflate(R.layout.holder_lrc, parent, false), AudioPageFragment.this);
        }

        @Override
        public void onBindViewHolder(LrcViewHolder holder, int position) {
            holder.bind(lines.get(position), position);
        }
    }
}
