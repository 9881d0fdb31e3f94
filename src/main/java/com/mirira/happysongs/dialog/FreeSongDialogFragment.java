/*
 * Shows a non-cancelable gift dialog whose number of visible gift icons follows an int passed to
 * newInstance, and reports a claim to an optional listener. newInstance stores the int in the
 * arguments bundle, and onCreate copies it into type. onCreateDialog then reads type to build the
 * view. The listener only has to be set before the download button's click animation ends for the
 * callback to fire.
 */
package com.mirira.happysongs.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.mirira.happysongs.R;
import com.mirira.happysongs.util.AnimationUtil;
import com.zhy.autolayout.utils.AutoUtils;

public class FreeSongDialogFragment extends DialogFragment {

    /**
     * Bundle key for the icon-count value; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * 0, 1 or 2 selects one, two or three gift icons; any other value falls back to the
     * single-icon case.
     */
    private int type = 0;
    /**
     * Optional; with a null listener the download button only dismisses the dialog.
     */
    private OnFreeSongClaimedListener listener;

    public void setListener(OnFreeSongClaimedListener listener) {
        this.listener = listener;
    }

    public interface OnFreeSongClaimedListener {
        public void onClaimed();
    }

    public static FreeSongDialogFragment newInstance(int step) {
        FreeSongDialogFragment fragment = new FreeSongDialogFragment();
        Bundle args = new Bundle();
        // The int is autoboxed to an Integer, which getInt in onCreate still reads back as an int.
        args.putSerializable(ARG_PARAM1, step);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments survive fragment recreation, so type is restored from here rather than
            // kept only in memory; a missing key yields 0, the single-icon case.
            type = getArguments().getInt(ARG_PARAM1, 0);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Keeps the base behaviour; the visible content is built in onCreateDialog instead.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_free_get_song, null);
        AutoUtils.auto(view);
        ImageView giftImage = view.findViewById(R.id.iv_gift);
        ImageView giftIcon = view.findViewById(R.id.iv_gift_icon);
        ImageView gift2Icon = view.findViewById(R.id.iv_gift2_icon);
        ImageView gift3Icon = view.findViewById(R.id.iv_gift3_icon);
        ImageView downloadButton = view.findViewById(R.id.download_free);

        // type decides how many gift icons are shown (1, 2 or 3)
        if (type == 2) {
            gift3Icon.setVisibility(View.VISIBLE);
            gift2Icon.setVisibility(View.VISIBLE);
            giftIcon.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            gift3Icon.setVisibility(View.GONE);
            gift2Icon.setVisibility(View.VISIBLE);
            giftIcon.setVisibility(View.VISIBLE);
        } else {
            // Covers type 0 and any unexpected value; every branch leaves the first icon visible.
            gift3Icon.setVisibility(View.GONE);
            gift2Icon.setVisibility(View.GONE);
            giftIcon.setVisibility(View.VISIBLE);
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.activity_DialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题dialog.
        dialog.setContentView(view);
        // With the key listener below, neither cancel nor an outside touch closes the dialog;
        // among its own controls only the download button does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes the first back press so the dialog stays open; repeated back events
                // pass through, but setCancelable(false) still keeps them from cancelling it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal and the claim callback wait for the click animation to end, so the
                // press feedback is seen before the dialog closes.
                AnimationUtil.playClickAnimation(downloadButton, getActivity(), new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Dismiss runs before the callback, so the listener is called with the
                        // dialog already closing.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClaimed();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        return dialog;
    }
}
