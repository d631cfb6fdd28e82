package com.velvovik.cloud.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.a_2;
import com.tencent.mm.sdk.openapi.b_2;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.i;

/**
 * Activity opened to hand back the result of a share; it finishes as soon as the response has been
 * handled.
 */
public class WXEntryActivity extends Activity implements e {

    private final String TAG = "WXEntryActivity";
    private d api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = i.a(this, "YOUR_WECHAT_APP_ID", false);
        api.a(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void a(a_2 request) {

    }

    @Override
    public void a(b_2 response) {
        // Only code 0 shows a toast; -2 and every other code close the screen without any message.
        switch (response.a) {
            case -2:
                break;
            case 0:
                ToastUtils.showToast(R.string.shared_successfully);
                break;
            default:
                break;
        }
        // Runs for every response code, so this screen never stays open after a result arrives.
        finish();
    }
}
