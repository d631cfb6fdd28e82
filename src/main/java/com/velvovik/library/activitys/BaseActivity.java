package com.velvovik.library.activitys;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the library's and the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
