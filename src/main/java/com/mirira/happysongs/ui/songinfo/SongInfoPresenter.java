/*
 * Drives the song-info screen through a SongInfoView: it loads a category's songs with a database
 * fallback, fetches and replaces the cached order list, submits purchases, and starts Alipay or
 * WeChat payments. Each public method returns early unless a view is attached and shows the
 * loading indicator. It then calls a HappySongsApi method whose ResultCallback sends success,
 * failure, load error and completion back to the view, checking attachment again in most
 * callbacks. Alipay runs on a worker thread, and its result returns through the shared Handler,
 * which parses it and updates the view. startAlipay is reached only after payByAlipay has fetched
 * an order string.
 */
package com.mirira.happysongs.ui.songinfo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.guiying.module.common.utils.AppUtils;
import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.database.MainDataDbHelper;
import com.mirira.happysongs.database.OrderDataDbHelper;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.model.WeChatPayEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;
import com.iqinbao.pay.zhifubao.AuthResult;
import com.iqinbao.pay.zhifubao.PayResult;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoPresenter extends BasePresenter<SongInfoView> {

    /**
     * Message.what code for the map returned by payV2 in startAlipay; the handler casts msg.obj
     * back to that map.
     */
    private final int payResultWhat = 1;

    /**
     * Message.what code under which the handler reads msg.obj as an authorization result map.
     */
    private final int authResultWhat = 2;

    /**
     * Created with the looper of the thread that constructs the presenter, so results sent from
     * the payment thread are handled there, where the view methods are called. Unknown codes reach
     * the default branch and are ignored.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case payResultWhat: {

                    // The cast relies on startAlipay placing the Map from payV2 in msg.obj under
                    // payResultWhat.
                    PayResult alipayResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStr = alipayResult.getResult();
                    try {
                        // Parsing runs before the status check. If the result string is not JSON,
                        // or lacks the response object or any of the four fields read below,
                        // JSONException jumps to the catch branch. The user then sees the
                        // request-failed message whatever the status is.
                        JSONObject jsonObject = new JSONObject(resultStr);
                        JSONObject jsonBody = new JSONObject();
                        jsonBody = jsonObject.getJSONObject("alipay_trade_app_pay_response");
                        String total_amount =  jsonBody.get("total_amount").toString();
                        String seller_id =  jsonBody.get("seller_id").toString();
                        String app_id =  jsonBody.get("app_id").toString();
                        String out_trade_no =  jsonBody.get("out_trade_no").toString();


                        String resultStatus = alipayResult.getResultStatus();
                        // resultStatus 为“9000”代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            ToastUtils.showShort("支付成功");
                            //支付成功
                            if (isViewAttached()) {
                                // The raw result string, not the parsed body, is handed to the
                                // view.
                                getView().showPayResult(resultStr);
                                getView().hideLoading();
                            }
                        } else {
                            //支付失败
                            if (isViewAttached()) {
                                getView().showToast("支付失败...");
                                getView().hideLoading();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //支付失败
                        if (isViewAttached()) {
                            getView().showToast("请求失败：请稍候再试...");
                            getView().hideLoading();
                        }
                    }
                    break;
                }
                case authResultWhat: {
                    // Both branches only show a toast; the loading indicator and the view are left
                    // as they are.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // resultStatus 为“9000”且 result_code 为“200”代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(ContextUtils.getContext(), "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    } else {
                        // 授权失败
                        Toast.makeText(ContextUtils.getContext(), "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }


                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Loads the songs of one category. When AppUtils.getCategoryMark(type) is 0 the list comes
     * from the network; any other mark reads only the local table and makes no network call. For
     * example, the first call for type 3 fetches and marks it, and later calls take the else
     * branch while the mark stays non-zero.
     */
    public void loadSongs(final int type) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        if (AppUtils.getCategoryMark(type) == 0) {
            HappySongsApi.getSongList(type, new ResultCallback<List<SongEntity>>() {
                @Override
                public void onSuccess(List<SongEntity> result) {
                    if (isViewAttached()) {
                        // Marking happens only on success, so a failed fetch leaves the category
                        // unmarked and the next call tries the network again.
                        AppUtils.markCategory(type);
                        // Old rows for this type are removed before the new list is inserted, so
                        // the table holds only the latest server list instead of piling up
                        // duplicates; the 0 here matches the one used when querying.
                        MainDataDbHelper.getInstance(ContextUtils.getContext()).deleteByTypeAndCategory(0,type);
                        MainDataDbHelper.getInstance(ContextUtils.getContext()).insertAll(result);
                        getView().showSongs(result);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    if (isViewAttached()) {
                        // On a network failure, cached rows for the category are shown if there
                        // are any; the server message is shown only when the cache is null or
                        // empty.
                        List<SongEntity> datas = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0,type);
                        if (datas != null && datas.size() > 0) {
                            getView().showSongs(datas);
                        } else {
                            getView().showToast(msg);
                        }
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
        }else{
            // The cache path hides the loading indicator itself because no onComplete callback
            // runs here.
            if (isViewAttached()) {
                List<SongEntity> datas = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0,type);
                if (datas != null && datas.size() > 0) {
                    getView().showSongs(datas);
                } else {
                    getView().showToast("没有相关信息...");
                }
                getView().hideLoading();
            }
        }
    }

    /**
     * Requests the pay sign for orderNo. Failures go to showToast, load errors go to
     * showLoadError, and onComplete hides the loading indicator.
     */
    public void checkOrder(String orderNo) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        HappySongsApi.getPaySign(orderNo, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                isViewAttached();
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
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
     * Fetches a signed Alipay order string for orderNo and price from the server. If the view is
     * still attached, it hands the string to startAlipay with the given activity.
     */
    public void payByAlipay(final Activity activity, String orderNo,double price) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        HappySongsApi.getAlipayOrder(orderNo,price, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                startPay(result);
            }

            // This helper on the callback is the only path into startAlipay, so a payment can
            // start only after the server has returned an order string.
            public void startPay(String orderInfo) {
                if (isViewAttached()) {
                    startAlipay(activity, orderInfo);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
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

    private void startAlipay(final Activity activity, final String orderInfo) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();

        // PayTask.payV2 blocks until the payment flow returns, so it runs on a new thread, and its
        // result map is posted to the handler instead of touching the view directly.
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                com.alipay.sdk.app.PayTask alipay = new com.alipay.sdk.app.PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // what and obj must match what handleMessage expects: payResultWhat with a
                // Map<String, String>.
                Message msg = new Message();
                msg.what = payResultWhat;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Submits a purchase of goodsId under orderNo with the chosen payment value; the server
     * answers with a UserEntity, which goes to showUser.
     */
    public void submitOrder(int userId, String password, int goodsId, String orderNo, String payment) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        HappySongsApi.buyGoods(userId, password, goodsId,
                orderNo, payment, new ResultCallback<UserEntity>() {
                    @Override
                    public void onSuccess(UserEntity result) {
                        if (isViewAttached()) {
                            getView().showUser(result);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        if (isViewAttached()) {
                            getView().showToast(msg);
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
     * Loads the orders for userId and platOrderNo and replaces the local order table with them.
     */
    public void loadOrders(int userId, String platOrderNo) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        HappySongsApi.getOrderList(userId, platOrderNo, new ResultCallback<List<OrderEntity>>() {
            @Override
            public void onSuccess(List<OrderEntity> result) {
                if (isViewAttached()) {
                    // deleteAll before insertAll makes the local table an exact copy of the latest
                    // server list; on failure the table is left untouched and nothing cached is
                    // shown.
                    OrderDataDbHelper.getInstance(ContextUtils.getContext()).deleteAll();
                    OrderDataDbHelper.getInstance(ContextUtils.getContext()).insertAll(result);
                    getView().showOrders(result);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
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
     * Requests WeChat payment data for money, orderNo and subject and passes the returned
     * WeChatPayEntity to showWeChatPay.
     */
    public void payByWeChat(double money, String orderNo, String subject) {
        if (!isViewAttached()) {
            return;
        }
        getView().showLoading();
        HappySongsApi.getWeChatPayOrder(money, orderNo, subject,new ResultCallback<WeChatPayEntity>() {
            @Override
            public void onSuccess(WeChatPayEntity result) {
                 getView().showWeChatPay(result);
             }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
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
