/*
 * Receives result callbacks from the messaging SDK: onCreate builds an IWXAPI and hands it the
 * launching intent with this activity as the handler, and the SDK then calls onReq or onResp.
 * onResp shows the shared-successfully toast only for error code 0.
 */
package com.velvovik.cloud.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private final String TAG = "WXEntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq request) {

    }

    @Override
    public void onResp(BaseResp response) {
        switch (response.errCode) {
            case -2:
                break;
            case 0:
                ToastUtils.showToast(R.string.shared_successfully);
                break;
            default:
                break;
        }
        // finish runs after the switch for every code, so the activity closes as soon as any
        // response arrives.
        finish();
    }
}
