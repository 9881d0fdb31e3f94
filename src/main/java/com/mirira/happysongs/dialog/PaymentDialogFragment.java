/*
 * Shows a payment dialog with a title and price taken from the fragment arguments, and lets the
 * user pick one of two pay methods before tapping pay. onCreate copies the arguments into fields.
 * onCreateDialog formats them into the view and wires the two radio image buttons to
 * selectedPayMethod. The pay button reports that choice as an empty message to the Handler given
 * through setResultHandler. The dialog itself neither starts a payment nor closes on pay; that is
 * left to whoever handles the message.
 */
package com.mirira.happysongs.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.happysongs.R;
import com.zhy.autolayout.utils.AutoUtils;

public class PaymentDialogFragment extends DialogFragment {
    /**
     * Argument keys the caller fills before the fragment is created; onCreate reads each of them.
     */
    public static String KEY_PRICE_INT = "priceInt";
    public static String KEY_PRICE_DOUBLE = "priceDouble";
    public static String KEY_TITLE = "title";
    public static String KEY_PRODUCT_NAME = "productName";

    private int priceInt = 0;
    /**
     * Starting value only; onCreate overwrites it with getDouble, which yields 0.0 if the key is
     * absent.
     */
    private double priceDouble = 0.01;
    private String title = "";
    private String productName = "";

    /**
     * 0 for the first pay method, 1 for the second; it starts at 0, so the first method is chosen
     * unless the second radio is tapped.
     */
    int selectedPayMethod = 0;
    /**
     * Must be set through setResultHandler before the pay button is tapped, since the click
     * handler calls it without a null check.
     */
    Handler resultHandler = null;

    public void setResultHandler(Handler handler) {
        this.resultHandler = handler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments must have been set, as the bundle is used without a null check; missing int
        // and double keys read as 0 and missing strings as empty.
        Bundle bundle = getArguments();
        priceInt = bundle.getInt(KEY_PRICE_INT);
        productName = bundle.getString(KEY_PRODUCT_NAME, "");
        priceDouble = bundle.getDouble(KEY_PRICE_DOUBLE);
        title = bundle.getString(KEY_TITLE, "");

        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private LinearLayout wxPayLayout;
    private ImageButton firstPayRadio;
    private ImageButton secondPayRadio;

    private LinearLayout wxPayContainer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pay,
                null);
        AutoUtils.auto(view);

        ImageView btnClose = view.findViewById(R.id.iv_btn_close);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMoney = view.findViewById(R.id.tv_money);
        TextView tvPayBtn = view.findViewById(R.id.tv_pay_btn);
        secondPayRadio = view.findViewById(R.id.ib_setting_check2);
        firstPayRadio = view.findViewById(R.id.ib_setting_check1);

        wxPayLayout = view.findViewById(R.id.lin_wx_pay);
        wxPayContainer = view.findViewById(R.id.lin_wx_pay);

        tvTitle.setText(title);
        // Two decimals in the default locale, for example a priceDouble of 0.5 shows as 0.50, with
        // a comma separator in some locales.
        tvMoney.setText(String.format("%.2f", priceDouble));

        // The label is 支付 followed by the same two-decimal amount and 元, for example 支付 12.00 元
        // for 12.0.
        tvPayBtn.setText("支付 " + String.format("%.2f", priceDouble) + " 元");

        firstPayRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only updates the selection and the images; nothing is sent until the pay button
                // is tapped.
                selectedPayMethod = 0;
                firstPayRadio.setImageResource(R.drawable.radio_seletced);
                secondPayRadio.setImageResource(R.drawable.radio_normal);
            }
        });

        secondPayRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPayMethod = 1;
                firstPayRadio.setImageResource(R.drawable.radio_normal);
                secondPayRadio.setImageResource(R.drawable.radio_seletced);
            }
        });

        final Dialog dialog = new Dialog(getActivity(), R.style.activity_DialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题dialog.
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        tvPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPayMethod == 0) {
                    // The message's what field carries the pay method index, 0 or 1; the dialog
                    // stays open after sending.
                    resultHandler.sendEmptyMessage(0);
                } else if (selectedPayMethod == 1) {
                    resultHandler.sendEmptyMessage(1);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here or by an outside touch sends no message, so the handler is not told
                // when the user backs out.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
