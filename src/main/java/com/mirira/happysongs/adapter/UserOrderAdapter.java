/*
 * Lists purchase orders in a RecyclerView, one card per order with goods name, order number,
 * creation time, payment method and a status line. The order number has a button that copies it to
 * the system clipboard and shows a toast. Row clicks go to an optional listener with the
 * OrderEntity stored in the row's tag.
 */
package com.mirira.happysongs.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.DateUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.model.OrderEntity;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class UserOrderAdapter extends RecyclerView.Adapter<UserOrderAdapter.MyHolder> {
    private OnItemClickListener onItemClickListener;
    private List<OrderEntity> orders;

    public UserOrderAdapter(List<OrderEntity> orders) {
        this.orders = orders;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(ContextUtils.getContext()).inflate(R.layout.item_user_order, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        final OrderEntity order = orders.get(position);
        // The goods name is set only when the goods id is nonzero; otherwise the text view is left
        // as it was.
        if (order.getGoods_id() != 0) {
            holder.goodsNameText.setText(order.getGoods_name());
        }
        // The copy button is wired only for orders with an id, and it copies the id of the order
        // captured at this bind.
        if (order.getOrder_id() != null) {
            holder.orderIdText.setText("订单编号：" + order.getOrder_id());
            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast is shown before the clipboard write, and both use the
                    // application-wide context from ContextUtils.
                    Toast.makeText(ContextUtils.getContext(), "订单编号,复制成功", Toast.LENGTH_SHORT).show();
                    ClipboardManager cmb = (ClipboardManager) ContextUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(order.getOrder_id());
                }
            });
        }
        if (order.getCreate_at() != null) {
            // DateUtils.format turns the creation time into display text; when the time is null
            // this line is not touched.
            holder.createTimeText.setText("下单时间：" + DateUtils.format(order.getCreate_at()));
        }
        holder.paymentText.setText("支付方式：" + order.getPayment());
        // Fixed text; the order's own state is not read here.
        holder.statusText.setText("支付状态：成功");

        if (onItemClickListener != null) {
            holder.itemView.setTag(order);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, (OrderEntity) v.getTag());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, OrderEntity orderEntity);
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public TextView goodsNameText;
        public TextView paymentText;
        public TextView orderIdText;
        public TextView createTimeText;
        public TextView statusText;
        public ImageButton copyButton;

        public MyHolder(View itemView) {
            super(itemView);

            // The ids map in order to goods name, order number, time, payment and status;
            // textView6 is the ImageButton used for copying.
            goodsNameText = itemView.findViewById(R.id.textView1);
            orderIdText = itemView.findViewById(R.id.textView2);
            createTimeText = itemView.findViewById(R.id.textView3);
            paymentText = itemView.findViewById(R.id.textView4);
            statusText = itemView.findViewById(R.id.textView5);
            copyButton = itemView.findViewById(R.id.textView6);
            AutoUtils.autoSize(itemView);
        }
    }

}
