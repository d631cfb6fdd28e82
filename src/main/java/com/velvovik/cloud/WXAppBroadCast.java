/*
 * On every broadcast this receiver gets, it creates a WeChat API object with no app id and
 * registers the app id string with it.
 */
package com.velvovik.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 收到广播时向微信注册App Id
 */
public class WXAppBroadCast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WXAPIFactory.createWXAPI(context, null).registerApp("YOUR_WECHAT_APP_ID");
	}
}
