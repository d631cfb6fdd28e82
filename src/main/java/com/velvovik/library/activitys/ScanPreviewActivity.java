package com.velvovik.library.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.library.R;
import com.scanlibrary.ScanDataManager;
import com.scanlibrary.model.ScannedDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Shows the page just scanned; the user edits its corners, keeps it and scans on, or finishes the PDF. */
public class ScanPreviewActivity extends ToolbarActivity implements View.OnClickListener {

    /** Marks the hand-over from a second instance, so that it is never passed on again. */
    private static final String EXTRA_REENTRY = "extra_scan_preview_reentry";

    private ScanDataManager scanManager;
    private ImageView pageView;
    private TextView editView;
    private TextView continueView;
    private TextView doneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The corner editor comes back here with a plain startActivity. The instance the camera
        // screen waits on (started for result) is brought back instead, closing the editor, so
        // the result still reaches the camera screen.
        if (getCallingActivity() == null && !getIntent().getBooleanExtra(EXTRA_REENTRY, false)) {
            // Finishing first, so the clear-top search skips this instance.
            finish();
            Intent intent = new Intent(this, ScanPreviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_REENTRY, true);
            startActivity(intent);
            return;
        }

        setContentView(R.layout.yk_activity_scan_preview);
        setTitle(R.string.scan_preview_title);
        scanManager = ScanDataManager.getInstance();

        pageView = (ImageView) findViewById(R.id.scan_preview_iv);
        editView = (TextView) findViewById(R.id.scan_preview_edit_tv);
        continueView = (TextView) findViewById(R.id.scan_preview_continue_tv);
        doneView = (TextView) findViewById(R.id.scan_preview_done_tv);
        editView.setOnClickListener(this);
        continueView.setOnClickListener(this);
        doneView.setOnClickListener(this);

        showCurrentPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from the corner editor: the current document now points at the new crop.
        if (scanManager != null) {
            showCurrentPage();
        }
    }

    private void showCurrentPage() {
        String path = pagePath();
        Bitmap bitmap = null;
        if (path != null) {
            int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            bitmap = ScanGalleryActivity.decodeScaled(path, maxSide);
        }
        if (bitmap != null) {
            pageView.setImageBitmap(bitmap);
        } else {
            pageView.setImageResource(R.drawable.ic_gallery_default);
        }
        editView.setEnabled(path != null);
        continueView.setEnabled(path != null);
        doneView.setEnabled(path != null);
    }

    /** The current document's cropped page, or its whole picture when it has no crop. */
    private String pagePath() {
        ScannedDocument document = scanManager.getCurrentDocument();
        if (document == null) {
            return null;
        }
        if (document.cropPath != null && new File(document.cropPath).isFile()) {
            return document.cropPath;
        }
        if (document.originPath != null && new File(document.originPath).isFile()) {
            return document.originPath;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scan_preview_edit_tv) {
            startActivity(new Intent(this, ScanScannerActivity.class));
        } else if (id == R.id.scan_preview_continue_tv) {
            // Back to the camera for the next page; its Done count now includes this one.
            if (keepPage()) {
                finish();
            }
        } else if (id == R.id.scan_preview_done_tv) {
            if (keepPage()) {
                finishDocument();
            }
        }
    }

    /**
     * Copies the shown page into the folder of pages that make up the PDF, under the page's own
     * file name, so keeping an edited page again replaces it.
     */
    private boolean keepPage() {
        String path = pagePath();
        if (path == null) {
            return false;
        }
        File source = new File(path);
        File folder = ScanGalleryActivity.pdfFolder(scanManager);
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            copy(source, new File(folder, source.getName()));
            return true;
        } catch (IOException e) {
            Toast.makeText(this, R.string.scan_keep_page_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** Writes the PDF off the UI thread, then returns its path to the camera screen. */
    private void finishDocument() {
        setButtonsEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String pdfPath = ScanGalleryActivity.buildDocument(scanManager);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pdfPath == null) {
                            setButtonsEnabled(true);
                            Toast.makeText(ScanPreviewActivity.this, R.string.scan_pdf_failed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent result = new Intent();
                        result.putExtra(ScanGalleryActivity.EXTRA_SCANNED_RESULT, pdfPath);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    private void setButtonsEnabled(boolean enabled) {
        editView.setEnabled(enabled);
        continueView.setEnabled(enabled);
        doneView.setEnabled(enabled);
    }

    private static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
