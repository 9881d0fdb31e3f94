// Stand-in for the Alipay demo's PayResult: reads PayTask's result map.
package com.iqinbao.pay.zhifubao;

import java.util.Map;

/**
 * The status and result of an Alipay answer.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
