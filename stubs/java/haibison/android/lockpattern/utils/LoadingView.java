/*
 * Stand-in for LoadingView of android-lockpattern (haibison.android.lockpattern.utils): an
 * AsyncTask that shows a progress view when its work takes longer than a short delay, and hides it
 * when the work ends or is cancelled.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Work finishing sooner than this never shows the progress view, in milliseconds. */
    public static final long DELAY_TIME = 500;

    private final Context context;
    private final View loadingView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished;

    private final Runnable showLoadingView = new Runnable() {
        @Override
        public void run() {
            if (!finished && loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    };

    public LoadingView(Context context, View loadingView) {
        this.context = context;
        this.loadingView = loadingView;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        finished = false;
        if (loadingView != null) {
            handler.postDelayed(showLoadingView, DELAY_TIME);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        hideLoadingView();
    }

    @Override
    protected void onCancelled() {
        hideLoadingView();
        super.onCancelled();
    }

    private void hideLoadingView() {
        finished = true;
        handler.removeCallbacks(showLoadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
