// Stand-in for the Alipay SDK's PayTask: no payment is made; it answers unpaid unless a test sets it.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers an order with the Alipay result map. It answers "6001" (cancelled, unpaid); only after a
 * test's call to setPaidForTest(true) does it answer "9000" with the order's own out_trade_no and
 * total_amount in the result JSON.
 */
public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes payV2 answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (!paidForTest) {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
            return result;
        }
        try {
            Map<String, String> params = parse(orderInfo);
            String biz = params.get("biz_content");
            JSONObject content = biz == null ? new JSONObject() : new JSONObject(biz);
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", value(params, content, "app_id"));
            response.put("seller_id", value(params, content, "seller_id"));
            response.put("out_trade_no", value(params, content, "out_trade_no"));
            response.put("total_amount", value(params, content, "total_amount"));
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息有误");
            result.put("result", "");
        }
        return result;
    }

    private static String value(Map<String, String> params, JSONObject content, String key) {
        String v = params.get(key);
        return content.optString(key, v == null ? "" : v);
    }

    private static Map<String, String> parse(String orderInfo) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
