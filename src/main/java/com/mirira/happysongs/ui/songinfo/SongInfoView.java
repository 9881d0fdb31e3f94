/*
 * Callbacks through which SongInfoPresenter reports songs, the Alipay result string, the user
 * returned by a purchase, orders and WeChat pay data; loading and error display come from
 * LoadingView.
 */
package com.mirira.happysongs.ui.songinfo;

import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.model.WeChatPayEntity;
import com.mirira.happysongs.ui.base.LoadingView;

import java.util.List;

public interface SongInfoView extends LoadingView {
    void showSongs(List<SongEntity> data);
    void showPayResult(String result);
    void showUser(UserEntity user);
    void showOrders(List<OrderEntity> data);
    void showWeChatPay(WeChatPayEntity result);
}
