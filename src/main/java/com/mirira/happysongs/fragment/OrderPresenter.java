/*
 * Loads a user's orders in two chained requests, first the full goods list and then the order
 * list, and hands both to OrderView.showOrderGoods so the view can join orders to goods. The goods
 * from the first response are carried into fetchOrders, so the order request is sent only after
 * the goods request succeeds. A goods failure or load error stops the chain and is reported
 * instead. Each request calls showLoading and each onComplete calls hideLoading, and every
 * callback checks isViewAttached so a response that arrives after detachView does not touch the
 * view.
 */
package com.mirira.happysongs.fragment;

import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.model.GoodEntity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;

import java.util.List;

public class OrderPresenter extends BasePresenter<OrderView> {

    /**
     * Entry point; uid and password are passed on unchanged to the order request.
     */
    public void loadOrders(int uid, String password) {
        if (!isViewAttached())
            return;
        getView().showLoading();
        HappySongsApi.getGoodsList(new ResultCallback<List<GoodEntity>>() {
            @Override
            public void onSuccess(final List<GoodEntity> goods) {
                if (isViewAttached()) {
                    fetchOrders(uid, password, goods);
                }
            }

            @Override
            public void onFailure(String message) {
                if (isViewAttached()) {
                    getView().showToast(message);
                }
            }

            @Override
            public void onLoadError() {
                if (isViewAttached()) {
                    getView().showLoadError();
                }
            }

            @Override
            public void onComplete() {
                if (isViewAttached()) {
                    getView().hideLoading();
                }
            }
        });
    }

    /**
     * Second step, called only from the goods success callback; the orders it receives are
     * delivered together with those goods.
     */
    private void fetchOrders(int uid, String password, final List<GoodEntity> goods) {
        if (!isViewAttached())
            return;
        getView().showLoading();
        HappySongsApi.getOrderList(uid, password, new ResultCallback<List<OrderEntity>>() {
            @Override
            public void onSuccess(List<OrderEntity> orders) {
                if (isViewAttached()) {
                    getView().showOrderGoods(orders, goods);
                }
            }

            @Override
            public void onFailure(String message) {
                if (isViewAttached()) {
                    getView().showToast(message);
                }
            }

            @Override
            public void onLoadError() {
                if (isViewAttached()) {
                    getView().showLoadError();
                }
            }

            @Override
            public void onComplete() {
                if (isViewAttached()) {
                    getView().hideLoading();
                }
            }
        });
    }
}
