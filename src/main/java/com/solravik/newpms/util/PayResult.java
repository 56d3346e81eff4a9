package com.solravik.newpms.util;

import java.util.Map;

/**
 * The answer of Alipay's PayTask.payV2: resultStatus ("9000" is paid) and memo.
 */
public class PayResult {

	private final Map<String, String> rawResult;
	private String resultStatus;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		this.rawResult = rawResult;
	}

	/** Takes resultStatus and memo out of the answer; a missing memo is "". */
	public void parse() {
		if (rawResult != null) {
			resultStatus = rawResult.get("resultStatus");
			memo = rawResult.get("memo");
		}
		if (memo == null) {
			memo = "";
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
