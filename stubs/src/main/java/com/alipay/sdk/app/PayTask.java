package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for PayTask of Alipay's app-pay SDK, which no reachable registry serves. There is no
 * Alipay here, so nothing is ever paid: payV2 answers unpaid (resultStatus 6001, as when the payer
 * leaves the cashier) unless a test's own call to answerNext set the next answer. The order string
 * last handed to payV2 is kept in lastOrder.
 */
public class PayTask {

	public static volatile String lastOrder;
	private static Map<String, String> next;

	public PayTask(Activity activity) {
	}

	/** For a test: the next payV2 answers this status ("9000" is paid) and memo. */
	public static synchronized void answerNext(String resultStatus, String memo) {
		next = new HashMap<String, String>();
		next.put("resultStatus", resultStatus);
		next.put("memo", memo);
		next.put("result", "");
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		lastOrder = orderInfo;
		synchronized (PayTask.class) {
			Map<String, String> answer = next;
			next = null;
			if (answer == null) {
				answer = new HashMap<String, String>();
				answer.put("resultStatus", "6001");
				answer.put("memo", "未支付");
				answer.put("result", "");
			}
			return answer;
		}
	}
}
