/*
 * Shows a settings dialog with two image buttons that act as a radio pair for the int preference
 * stored under sleepTime_KEY. onCreateDialog reads the saved value to pick the initial selection.
 * Each button writes its value, 0 or 1, straight to PreferenceHelper and swaps both images, so the
 * choice is saved on tap with no confirm step. The dialog closes through the close icon or a touch
 * outside it.
 */
package com.mirira.happysongs.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.mirira.happysongs.R;
import com.zhy.autolayout.utils.AutoUtils;

public class MyDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
                R.layout.dialog_setting, null);
        AutoUtils.auto(view);

        ImageView closeBtn = view.findViewById(R.id.iv_btn_close);
        final ImageButton checkButton1 = view.findViewById(R.id.ib_setting_check1);
        final ImageButton checkButton2 = view.findViewById(R.id.ib_setting_check2);

        // Defaults to 0 when nothing is stored; only the exact value 1 selects the second button,
        // so 0 or any other stored number shows the first as selected.
        int timerType = PreferenceHelper.getInstance().getInt("sleepTime_KEY", 0);
        if (timerType == 1) {
            checkButton1.setImageResource(R.drawable.sz_rabox_dis);
            checkButton2.setImageResource(R.drawable.sz_rabox_sel);
        } else {
            checkButton1.setImageResource(R.drawable.sz_rabox_sel);
            checkButton2.setImageResource(R.drawable.sz_rabox_dis);
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.activity_DialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题dialog.
        dialog.setContentView(view);
        // 点击空白关闭对话框
        dialog.setCanceledOnTouchOutside(true);

        checkButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved immediately, so the next time the dialog is built the read above selects
                // this button again.
                PreferenceHelper.getInstance().putInt("sleepTime_KEY", 0);

                checkButton1.setImageResource(R.drawable.sz_rabox_sel);
                checkButton2.setImageResource(R.drawable.sz_rabox_dis);
            }

        });
        checkButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 1, the only value that makes the next opening select the second button.
                PreferenceHelper.getInstance().putInt("sleepTime_KEY", 1);

                checkButton1.setImageResource(R.drawable.sz_rabox_dis);
                checkButton2.setImageResource(R.drawable.sz_rabox_sel);
            }

        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain dismiss; the preference was already written by the button clicks, so
                // nothing is left to save.
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
