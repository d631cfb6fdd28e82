/*
 * Receives another app's share (ACTION_SEND / ACTION_SEND_MULTIPLE) and shows nothing of its own.
 * It keeps the shared streams, the EXTRA_STREAM list of a multiple share or the single stream, for
 * MainViewActivity, which hands them to the folder picker. Then it opens the start screen, which
 * goes on to the main view when an account is signed in, and finishes.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvovik.cloud.GKApplication;

import java.util.ArrayList;

public class ShareReceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Uri> uris = Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                ? getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM) : new ArrayList<Uri>();
        Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) uris.add(stream);
        GKApplication.getInstance().setUploadUris(uris);
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
