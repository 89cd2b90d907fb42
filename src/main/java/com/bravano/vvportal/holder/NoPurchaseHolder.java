/*
 * Fills the empty-state row of a purchase list. A loading call cancels any pending update and
 * clears the icon, sorry view and message right away. Otherwise the update is posted to a Handler
 * on the constructing thread's Looper, and the Runnable picks the icon and message by state and
 * sizes the group view from HeightProvider. Because the update is posted rather than applied at
 * once, a later loading call can still discard it.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;

public class NoPurchaseHolder extends RecyclerView.ViewHolder {

    private TextView messageView;
    private ImageView iconView;
    private View groupView;
    private View sorryView;
    private Handler handler;
    private HeightProvider heightProvider;

    public NoPurchaseHolder(View itemView, HeightProvider heightProvider) {
        super(itemView);
        bindViews(itemView);
        // The Handler binds to the Looper of the thread that builds the holder, so the posted
        // Runnable runs on that thread.
        handler = new Handler();
        this.heightProvider = heightProvider;
    }

    private void bindViews(View view) {
        groupView = view.findViewById(R.id.group_my_purchase_no_purchase);
        messageView = (TextView) view.findViewById(R.id.tv_my_purchase_no_purchase);
        iconView = (ImageView) view.findViewById(R.id.iv_my_purchase_no_purchase);
        sorryView = view.findViewById(R.id.tv_purchase_sorry);
    }

    public void showNoPurchaseState(int state, boolean isLoading) {
        final Resources resources = MyApplication.instance.getResources();
        // A final copy lets the anonymous Runnable capture the state value.
        final int finalState = state;
        if (isLoading) {
            // A null token removes every pending callback and message on this handler, so an
            // earlier posted result cannot overwrite the loading state.
            handler.removeCallbacksAndMessages(null);
            iconView.setVisibility(View.GONE);
            sorryView.setVisibility(View.GONE);
            messageView.setText("");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //显示图标
                    iconView.setVisibility(View.VISIBLE);

                    //显示文案
                    if (finalState == 0) {
                        // State 0 and any value other than 1 use the cry icon, state 1 uses
                        // ic_no_msg, and all three show sorryView. Only the message text differs
                        // between them.
                        iconView.setImageResource(R.mipmap.ic_cry);
                        PriceValidator.setTextOrEmpty(messageView, resources.getString(R.string.sts_13025));
                        sorryView.setVisibility(View.VISIBLE);
                    } else if (finalState == 1) {
                        iconView.setImageResource(R.mipmap.ic_no_msg);
                        PriceValidator.setTextOrEmpty(messageView, resources.getString(R.string.sts_15036));
                        sorryView.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setImageResource(R.mipmap.ic_cry);
                        PriceValidator.setTextOrEmpty(messageView, resources.getString(R.string.sts_15035));
                        sorryView.setVisibility(View.VISIBLE);
                    }
                    ((RecyclerView.LayoutParams)(groupView.getLayoutParams())).height = heightProvider.getHeight() - 200;
                }
            });
        }
    }

    /**
     * Supplies the height the posted Runnable subtracts 200 pixels from: 1200 gives a 1000-pixel
     * group. The cast there assumes groupView is the RecyclerView item root.
     */
    public interface HeightProvider {
        int getHeight();
    }
}
