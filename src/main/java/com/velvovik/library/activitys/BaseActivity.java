package com.velvovik.library.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the library's and the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
    private int[] transitionAnimations;

    /**
     * The animations of this screen: openEnter and openExit (this screen and the one under it)
     * when it opens, closeEnter and closeExit when it finishes. Opening takes them only when this
     * is called before super.onCreate.
     */
    public void setTransitionAnimations(int openEnter, int openExit, int closeEnter, int closeExit) {
        transitionAnimations = new int[]{openEnter, openExit, closeEnter, closeExit};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (transitionAnimations != null) {
            overridePendingTransition(transitionAnimations[0], transitionAnimations[1]);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (transitionAnimations != null) {
            overridePendingTransition(transitionAnimations[2], transitionAnimations[3]);
        }
    }
}
