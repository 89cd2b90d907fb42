package com.bravano.vvportal.viewer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.dialog.PayDialogTest;
import com.bravano.vvportal.viewer.ReaderTest;
import com.ecnup.aAyu8S3.R;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the course players' tests: the host's media players are kept, so that a test sees what
 * the player plays; and the steps a user takes in a player's lists and its buy dialog.
 */
public abstract class CourseTest extends ReaderTest {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Override
    protected void detail(int bookId, String identifier) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        super.detail(bookId, identifier);
    }

    /** The media player that a lesson was given to. */
    protected MediaPlayer player() {
        for (MediaPlayer player : players) {
            if (shadowOf(player).getDataSource() != null) {
                return player;
            }
        }
        throw new AssertionError("no lesson in a player");
    }

    protected boolean playing() {
        return player().isPlaying();
    }

    /** The line of this lyrics list that shows highlighted, or null. */
    protected String highlighted(RecyclerView lines) {
        int plain = shown.getResources().getColor(R.color.lrc_def);
        for (int i = 0; i < lines.getChildCount(); i++) {
            TextView line = lines.getChildAt(i).findViewById(R.id.tv_lrc);
            if (line.getCurrentTextColor() != plain) {
                return line.getText().toString();
            }
        }
        return null;
    }

    /** Taps the row of this lesson in a playlist, or its download button. */
    protected void tapLesson(RecyclerView list, String title, boolean download) throws Exception {
        View row = shownText(list, title);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        tapView(row.findViewById(download ? R.id.ic_multimedia_playlist_download : R.id.rl_multimedia_playlist_lesson));
    }

    protected DialogFragment payDialog() {
        return (DialogFragment) shown.getFragmentManager().findFragmentByTag("FRAG_PAY");
    }

    /** Buys the open book in the buy dialog that the player shows, the payment answered paid. */
    protected void buy(String name, double price) throws Exception {
        run(10000, () -> payDialog().getDialog() != null && name.equals(text(R.id.tv_pay_item_name)));
        String lastOrder = PortalServer.lastOrderNo();
        tap(R.id.tv_pay_guest_buy);
        PayDialogTest.answerPaid(lastOrder, name, price);
        run(10000, () -> payDialog() == null);
    }
}
