/*
 * Keeps only the status string from the map that payV2 returns.
 */
package com.quaratra.teacherassistant.util;

import java.util.Map;

/** Alipay's payV2 result map; resultStatus "9000" means paid. */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // If the map has no such key, the status is null, and TextUtils.equals then treats it as
        // not paid.
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
