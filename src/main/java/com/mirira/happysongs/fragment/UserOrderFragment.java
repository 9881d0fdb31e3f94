/*
 * Fragment listing the signed-in user's paid orders. onActivityCreated binds an adapter to
 * paidOrders and asks OrderPresenter to load goods and orders. showOrderGoods then refills
 * paidOrders and allOrders in place and notifies the adapter, so the adapter and the fragment
 * share one list object. A reload button repeats the load, failures reveal the empty layout, and
 * the presenter is detached in onDestroyView so late responses are dropped.
 */
package com.mirira.happysongs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.adapter.UserOrderAdapter;
import com.mirira.happysongs.model.GoodEntity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.BaseFragment;
import com.mirira.happysongs.util.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 订单
 */

public class UserOrderFragment extends BaseFragment implements OrderView {

    private static final String ARG_PARAM1 = "param1";
    private OrderPresenter presenter;
    private String mParam1;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ImageButton reloadButton;
    private UserOrderAdapter adapter;
    /**
     * Shared with the adapter by reference: it must be cleared and refilled, not reassigned, or
     * the adapter keeps showing the old list.
     */
    private List<OrderEntity> paidOrders = new ArrayList<>();
    /**
     * Holds every order after a load, sorted the same way as paidOrders, but it is not given to
     * the adapter here.
     */
    private List<OrderEntity> allOrders = new ArrayList<>();


    public UserOrderFragment() {
    }

    public static UserOrderFragment newInstance(String param1) {
        UserOrderFragment fragment = new UserOrderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = view.findViewById(R.id.my_recycler);
        this.emptyLayout = view.findViewById(R.id.lin_msg);
        this.emptyText = view.findViewById(R.id.tv_reset);
        reloadButton = view.findViewById(R.id.ib_reset_load);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the session user at click time; with no user the click does nothing.
                UserEntity user = UserSession.getCurrentUser();
                if (user != null) {
                    emptyText.setVisibility(View.GONE);
                    presenter.loadOrders(user.getUid(), user.getPassword());
                }

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built before loading starts, so showOrderGoods always has one to notify.
        adapter = new UserOrderAdapter(paidOrders);
        recyclerView.setAdapter(adapter);
        presenter = new OrderPresenter();
        presenter.attachView(this);
        UserEntity user = UserSession.getCurrentUser();
        if (user != null)
            presenter.loadOrders(user.getUid(), user.getPassword());

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_order;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once detached, the presenter's isViewAttached checks drop any response that arrives
        // after the views are gone.
        presenter.detachView();
    }

    @Override
    public void showToast(String message) {
        super.showToast(message);
        // A failure shows the empty area with its text hidden, unlike the no-data case, which
        // shows both.
        this.emptyLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    @Override
    public void showOrderGoods(List<OrderEntity> orders, List<GoodEntity> goods) {
        Log.e("showOrderList======", (orders == null ? null : orders.size()) + "=======" + (goods == null ? null : goods.size()));
        // A missing or empty list on either side returns before the lists are cleared or the
        // adapter notified, so rows from an earlier load stay on screen.
        if (orders == null || orders.size() <= 0 || goods == null || goods.size() <= 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            ToastUtils.showShort("没有相关信息...");
            return;
        } else {
            this.emptyLayout.setVisibility(View.GONE);
            allOrders.clear();
            paidOrders.clear();

        }
        for (OrderEntity entity : orders) {
            for (GoodEntity goodEntity : goods) {
                // Finds the order's good by id and copies its name in; the first match wins, and
                // an order with no match keeps its existing goods_name.
                if (entity.getGoods_id() == goodEntity.getId()) {
                    entity.setGoods_name(goodEntity.getName());
                    break;
                }
            }
            // Only an exact "支付宝" or a payment containing "微信支付" counts as paid; every other order
            // goes only into allOrders.
            if (entity.getPayment().equals("支付宝") || entity.getPayment().contains("微信支付")) {
                paidOrders.add(entity);
            }
            allOrders.add(entity);
        }

        //倒序
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByCreateTime((OrderEntity) o1, (OrderEntity) o2);
            }

            // Compares info2 to info1, reversing getCreate_at's natural order, so the largest
            // create_at comes first.
            public int compareByCreateTime(OrderEntity info1, OrderEntity info2) {

                //在这里定义排序的逻辑

                return info2.getCreate_at().compareTo(info1.getCreate_at());

            }

        };
        // With no paid orders, this returns before sorting, after both lists have already been
        // cleared, so the list drops the rows it showed before.
        if (paidOrders.size() == 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            ToastUtils.showShort("没有相关信息...");
            adapter.notifyDataSetChanged();
            return;
        }
        // Both lists are sorted in place, and the adapter picks up the new order of paidOrders on
        // notifyDataSetChanged.
        Collections.sort(allOrders, comparator);
        Collections.sort(paidOrders, comparator);
        adapter.notifyDataSetChanged();
    }
}
