/*
 * Builds a status-only result from a Bundle's "code" and "response", tagged with the caller's
 * request code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class OperationResult extends ResponseData {

	private int requestCode;

	/**
	 * Returns null for a missing or unparseable response; on code 200 the body is not read, so
	 * only code and requestCode are set.
	 */
	public static OperationResult fromBundle(Bundle bundle, int requestCode) {
		OperationResult result = new OperationResult();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {
		}

		if (jsonObject == null) {
			return null;
		}

		int code = bundle.getInt("code");
		result.setCode(code);
		result.setRequestCode(requestCode);

		if (code != 200) {
			result.setErrorCode(jsonObject.optInt("error_code"));
			result.setErrorMsg(jsonObject.optString("error_msg"));
		}

		return result;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
}
