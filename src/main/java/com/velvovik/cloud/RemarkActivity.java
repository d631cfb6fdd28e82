/*
 * Lets the user write a remark on the file or folder passed in the "chat_meta_data" extra.
 * onCreate derives the display name and small thumbnail URL before initViews, because initViews
 * needs them to draw the preview. The preview is a folder icon, a loaded thumbnail for image
 * files, or a type icon for other files. The send button starts disabled and is handed to
 * RemarkTextWatcher. A reply to request 111 with code 200 confirms and closes the screen; other
 * replies show an error.
 */
package com.velvovik.cloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.library.BaseActivity;
import com.velvovik.library.ResultCallback;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

public class RemarkActivity  extends BaseActivity implements ResultCallback {
    ChatMetaData metaData;
    EditText commentEdit;
    AsyncTask sendTask;
    private ImageLoader imageLoader;
    private ImageView thumbView;
    private TextView nameView;
    private String fileName;
    private String thumbUrl;

    private void initViews() {
        setContentView(R.layout.remark_layout);
        getTitleBar().showBack();
        setTitle(R.string.remark);

        Button sendButton = addRightButton(R.string.send);
        // The button is disabled at first so an empty remark cannot be sent before the watcher has
        // seen any text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new RemarkSendClickListener(this));

        commentEdit = (EditText) findViewById(R.id.remark_comment_content_et);
        commentEdit.addTextChangedListener(new RemarkTextWatcher(this, sendButton));

        thumbView = (ImageView) findViewById(R.id.remark_img_iv);
        nameView = (TextView) findViewById(R.id.remark_filename_tv);
        // A dir value of 1 marks a folder, which gets the folder icon whatever its name.
        if (metaData.getDir() == 1) {
            thumbView.setImageResource(R.drawable.ic_dir);
        } else {
            if (FileUtils.isImageFile(fileName)) {
                // Only image files load a remote thumbnail; while it loads, the loader shows the
                // ic_img default set in onCreate.
                imageLoader.display(thumbUrl, thumbView, false);
            } else {
                thumbView.setImageResource(FileUtils.getFileIcon(this, fileName));
            }
        }

        nameView.setText(fileName);
    }

    @Override
    public void onResult(int requestCode, Object result, int type) {
        // The loading dialog is dismissed for every result, before the type or request code is
        // checked.
        ToastUtils.dismissLoading(this);

        if (type == 1) {
            ToastUtils.hideLoading();
        } else if (requestCode == 111) {
            if (result != null) {
                ResponseData data = (ResponseData) result;
                if (data.getCode() != 200) {
                    ToastUtils.showToast(this, data.getErrorMsg());
                } else {
                    // On success the screen closes right after the toast, so the toast outlives
                    // the activity.
                    ToastUtils.showToast(R.string.remark_has_been_sended);
                    finish();
                }
            } else {
                ToastUtils.showToast(this, R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onLoadStart(int requestCode) {

    }

    @Override
    public void onLoadEnd(int requestCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = createImageLoader();
        imageLoader.setDefaultImage(R.drawable.ic_img);

        metaData = getIntent().getParcelableExtra("chat_meta_data");
        // Every slash in the name returned by getFileName is removed, so a result of "photos/"
        // becomes "photos".
        fileName = NetUtils.getFileName(metaData.getFullpath()).replace("/", "");
        thumbUrl = metaData.getThumbSmall();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sendTask != null) {
            // The field is cleared after cancelling so the activity no longer holds the finished
            // task.
            sendTask.cancel(true);
            sendTask = null;
        }
    }
}
