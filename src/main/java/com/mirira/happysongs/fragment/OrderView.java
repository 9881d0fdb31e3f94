/*
 * Declares the view contract for an order screen: it can show loading state and display orders
 * alongside their goods.
 */
package com.mirira.happysongs.fragment;

import com.mirira.happysongs.model.GoodEntity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.ui.base.LoadingView;

import java.util.List;

public interface OrderView extends LoadingView {
    void showOrderGoods(List<OrderEntity> orders, List<GoodEntity> goods);

}
