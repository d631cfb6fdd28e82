package com.velvovik.cloud.cursor;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.DocumentsContract;

/**
 * The rows the documents provider hands to the system file picker, with the two extras the picker
 * reads: that more rows are still being loaded (the picker shows a progress bar and waits for the
 * notification URI to change) and an error message to show instead of the rows.
 */
public class DocumentCursor extends MatrixCursor {
    private final Bundle extras = new Bundle();

    public DocumentCursor(String[] columnNames) {
        super(columnNames);
    }

    public void setLoading(boolean loading) {
        extras.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
    }

    public void setErrorMessage(String message) {
        extras.putString(DocumentsContract.EXTRA_ERROR, message);
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
