/*
 * Turns each server endpoint into one static method that builds an ordered parameter map and
 * passes it to the shared call helper, together with the Gson type that the data field should be
 * read as. The helper sends the request through HttpClient, parses the raw string reply and sends
 * the outcome to the caller's ResultCallback. A null callback makes the request fire-and-forget.
 * Nothing is kept between calls except the shared Gson and the base URL, which is fixed when the
 * class loads.
 */
package com.mirira.happysongs.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.guiying.module.common.http.HttpClient;
import com.guiying.module.common.http.ResultListener;
import com.mirira.happysongs.model.AppVersion;
import com.mirira.happysongs.model.BaseResult;
import com.mirira.happysongs.model.GoodEntity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.model.WeChatPayEntity;
import com.mirira.happysongs.ui.base.ResultCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's server calls. Every reply is {"code":0,"msg":"...","data":...}: code 0 hands data to
 * onSuccess, another code hands msg to onFailure, a transport or HTTP error calls onLoadError;
 * onComplete comes last, all on the main thread.
 * <pre>
 * path (under BASE_URL)  params                                  data
 * user/code              type (0 register, 1 reset), mobile      "0" (the code is printed by the server)
 * user/register          mobile, password, code                  user
 * user/login             mobile, password                        user
 * user/password          mobile, password, code                  user
 * user/update            uid, password, nikename, birth, sex     user (empty fields stay)
 * user/avatar            uid, password + multipart "avatar"      user
 * goods/list             -                                       [goods]
 * order/list             uid, password                           [order]
 * order/buy              uid, password, goods_id, order_id, payment   user
 * songs/list             catid                                   [song]
 * ver/{catid}            -                                       flat {"list_ver","notes"} (read by SongPresenter)
 * pay/sign               order_no                                sign
 * pay/alipay             order_no, price                         Alipay order string
 * pay/wechat             money, order_no, subject                WeChat pay fields
 * play                   conid                                   play count
 * app/ver                -                                       the app's latest version {ver, constraint, msg, url}
 * </pre>
 */
public class HappySongsApi {
    /**
     * Read once when the class loads; if the system property is set it replaces the default server
     * root, and every request passes this value as its baseUrl.
     */
    public static final String BASE_URL = System.getProperty("happysongs.api", "https://songs.example/api/");

    /**
     * One Gson instance is shared by every reply, so no parser is built per request.
     */
    private static final Gson GSON = new Gson();

    public static void login(String mobile, String password, ResultCallback<UserEntity> callback) {
        call("user/login", params("mobile", mobile, "password", password), null, UserEntity.class, callback);
    }

    public static void register(String mobile, String password, String code, ResultCallback<UserEntity> callback) {
        call("user/register", params("mobile", mobile, "password", password, "code", code), null, UserEntity.class, callback);
    }

    /**
     * Requests user/code; the reply's data is read as a String and passed on unchanged.
     */
    public static void checkMobileRegistered(int type, String mobile, ResultCallback<String> callback) {
        call("user/code", params("type", String.valueOf(type), "mobile", mobile), null, String.class, callback);
    }

    public static void changePassword(String mobile, String password, String code, ResultCallback<UserEntity> callback) {
        call("user/password", params("mobile", mobile, "password", password, "code", code), null, UserEntity.class, callback);
    }

    public static void updateUserInfo(int uid, String password, String nickname, String birth, String sex,
                                      ResultCallback<UserEntity> callback) {
        // nickname goes out under the key nikename; a null argument becomes an empty string
        // through params.
        call("user/update", params("uid", String.valueOf(uid), "password", password, "nikename", nickname,
                "birth", birth, "sex", sex), null, UserEntity.class, callback);
    }

    public static void uploadAvatar(int uid, String password, List<File> files, ResultCallback<UserEntity> callback) {
        // The files go out as multipart parts named avatar, and uid and password go as ordinary
        // parameters.
        call("user/avatar", params("uid", String.valueOf(uid), "password", password), files, UserEntity.class, callback);
    }

    public static void getGoodsList(ResultCallback<List<GoodEntity>> callback) {
        // The anonymous TypeToken subclass keeps the generic List<GoodEntity> type at runtime, so
        // Gson builds GoodEntity elements rather than plain maps.
        call("goods/list", params(), null, new TypeToken<List<GoodEntity>>() {}.getType(), callback);
    }

    public static void getOrderList(int uid, String password, ResultCallback<List<OrderEntity>> callback) {
        call("order/list", params("uid", String.valueOf(uid), "password", password), null,
                new TypeToken<List<OrderEntity>>() {}.getType(), callback);
    }

    public static void buyGoods(int uid, String password, int goodsId, String orderNo, String payment,
                                ResultCallback<UserEntity> callback) {
        // The order number goes out under order_id here, while the pay endpoints call it order_no.
        call("order/buy", params("uid", String.valueOf(uid), "password", password, "goods_id", String.valueOf(goodsId),
                "order_id", orderNo, "payment", payment), null, UserEntity.class, callback);
    }

    public static void getSongList(int category, ResultCallback<List<SongEntity>> callback) {
        call("songs/list", params("catid", String.valueOf(category)), null,
                new TypeToken<List<SongEntity>>() {}.getType(), callback);
    }

    public static void getPaySign(String orderNo, ResultCallback<String> callback) {
        call("pay/sign", params("order_no", orderNo), null, String.class, callback);
    }

    public static void getAlipayOrder(String orderNo, double price, ResultCallback<String> callback) {
        // Locale.US keeps the decimal point a period on any device locale; for example 9.5 is sent
        // as "9.50" and 3.456 as "3.46".
        call("pay/alipay", params("order_no", orderNo, "price", String.format(Locale.US, "%.2f", price)), null,
                String.class, callback);
    }

    public static void getWeChatPayOrder(double money, String orderNo, String subject,
                                         ResultCallback<WeChatPayEntity> callback) {
        call("pay/wechat", params("money", String.format(Locale.US, "%.2f", money), "order_no", orderNo,
                "subject", subject), null, WeChatPayEntity.class, callback);
    }

    public static void getAppVersion(ResultCallback<AppVersion> callback) {
        call("app/ver", params(), null, AppVersion.class, callback);
    }

    /** Counts one play of a song; nobody waits for the answer. */
    public static void reportPlay(int conid) {
        // With a null callback the request is still sent, but both result paths return at once, so
        // the play count in the reply is dropped.
        call("play", params("conid", String.valueOf(conid)), null, Integer.class, null);
    }

    /**
     * Takes keys and values in turn and keeps their order; a null value is stored as "". For
     * example params("uid","7","password",null) gives {uid=7, password=}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps the later value.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return map;
    }

    private static <T> void call(String path, Map<String, String> params, List<File> files, final Type type,
                                 final ResultCallback<T> callback) {
        // The multipart part name is fixed to avatar, so only uploadAvatar passes files.
        HttpClient.Builder builder = new HttpClient.Builder().baseUrl(BASE_URL).url(path).params(params);
        if (files != null) {
            builder.files("avatar", files);
        }
        builder.build().request(new ResultListener() {
            @Override
            public void onSuccess(Object result) {
                if (callback == null) return;
                BaseResult reply;
                T data = null;
                try {
                    // The raw result must be a String holding a JSON object; a non-string result,
                    // malformed JSON or a non-object root throws and lands in the catch.
                    JsonObject json = JsonParser.parseString((String) result).getAsJsonObject();
                    reply = GSON.fromJson(json, BaseResult.class);
                    // data is decoded only for code 0, so an error reply whose data has the wrong
                    // shape still reaches onFailure with its msg.
                    if (reply.getCode() == 0) {
                        data = GSON.fromJson(json.get("data"), type);
                    }
                } catch (RuntimeException e) {
                    // Parse errors are treated like a transport failure: the caller gets
                    // onLoadError rather than onFailure, and onComplete still runs.
                    onFailure(e.getMessage());
                    return;
                }
                // reply is always set here, because any throw above has already returned. The
                // callbacks run outside the try, so an exception in the caller's code is not taken
                // for a parse error.
                if (reply.getCode() == 0) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure(reply.getMsg());
                }
                callback.onComplete();
            }

            @Override
            public void onError(int statusCode, String content) {
                // HTTP error statuses join the same load-error path; statusCode and content are
                // not passed on.
                onFailure(content);
            }

            @Override
            public void onFailure(String message) {
                if (callback == null) return;
                // onLoadError is followed by onComplete, as on the success path, so callers can do
                // their final cleanup in onComplete alone.
                callback.onLoadError();
                callback.onComplete();
            }
        });
    }
}
