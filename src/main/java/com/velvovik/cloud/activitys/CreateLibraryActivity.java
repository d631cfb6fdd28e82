/*
 * Creates a library in the enterprise of the "ent_id" extra. On open it asks
 * CloudApi.getLibraryServers (task 139) for the enterprise's storage points and offers them in a
 * spinner. Saving checks the name the way the rename screen does and sends CloudApi.createLibrary
 * (task 140) with the chosen storage point; success asks the library page to sync from the server
 * and closes the screen.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.StoragePoint;
import com.velvovik.cloud.data.StoragePointList;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class CreateLibraryActivity extends SaveFormActivity {

    private EditText nameInput;
    private EditText descriptionInput;
    private Spinner serverSpinner;
    private int entId;
    /**
     * The list is kept in the order of the spinner's entries, so a spinner position indexes it
     * directly.
     */
    private final ArrayList<StoragePoint> storagePoints = new ArrayList<>();
    /**
     * The storage point request, kept so onDestroy can stop it; it is cleared once its reply
     * arrives.
     */
    private AsyncTask serverTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_library);
        setTitle(R.string.scr_title_create_library);

        entId = getIntent().getIntExtra("ent_id", 0);
        nameInput = (EditText) findViewById(R.id.create_library_name_et);
        descriptionInput = (EditText) findViewById(R.id.create_library_description_et);
        serverSpinner = (Spinner) findViewById(R.id.create_library_server_sp);

        // The progress shows until the storage points arrive. Until then save() finds no spinner
        // entry and refuses.
        enableProgress(true);
        serverTask = CloudApi.getInstance().getLibraryServers(this, entId);
    }

    @Override
    void save() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.scr_tip_name_empty));
            return;
        }
        // The checks run in order and stop at the first failure, so one field error shows at a
        // time. A name that passes isValidName but has 21 characters gets the second error.
        if (!TextFormatter.isValidName(name)) {
            nameInput.setError(getString(R.string.create_lib_name_error_one));
            return;
        }
        // The length counts the characters of the trimmed name, so 20 is the most allowed.
        if (name.length() > 20) {
            nameInput.setError(getString(R.string.create_lib_name_error_two));
            return;
        }
        // The single character 0 is refused even though it passes the checks above.
        if (name.equals("0")) {
            nameInput.setError(getString(R.string.create_lib_name_error_three));
            return;
        }
        int position = serverSpinner.getSelectedItemPosition();
        // The position is -1 when the spinner has no entries, as before the list loads or when it
        // came back empty; both cases land on the toast.
        if (position < 0 || position >= storagePoints.size()) {
            ToastUtils.show(R.string.scr_tip_no_storage_point);
            return;
        }
        // This is tested after the field checks, so input errors still show while a create request
        // is pending.
        if (saveTask != null) {
            return;
        }
        enableProgress(true);
        // The server gets the chosen point's storage point value, not its shown name.
        saveTask = CloudApi.getInstance().createLibrary(this, name, String.valueOf(entId),
                descriptionInput.getText().toString().trim(), "", storagePoints.get(position).getStoragePoint());
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        // The progress is turned off for either reply.
        enableProgress(false);
        if (errorType == 1) {
            saveTask = null;
            ToastUtils.show(R.string.tip_net_is_not_available);
            return;
        }
        if (requestId == 139) {
            // It is cleared here so onDestroy does not cancel a finished task.
            serverTask = null;
            if (result == null) {
                ToastUtils.show(R.string.tip_connect_server_failed);
                return;
            }
            StoragePointList list = (StoragePointList) result;
            if (list.getCode() != 200) {
                ToastUtils.show(list.getErrorMsg());
                return;
            }
            storagePoints.clear();
            storagePoints.addAll(list.getItems());
            ArrayList<String> names = new ArrayList<>();
            for (StoragePoint point : storagePoints) {
                // A point without a name is shown by its storage point value.
                names.add(TextUtils.isEmpty(point.getName()) ? point.getStoragePoint() : point.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(adapter);
            // The empty adapter stays set, and save() then refuses with the same toast.
            if (storagePoints.isEmpty()) {
                ToastUtils.show(R.string.scr_tip_no_storage_point);
            }
        } else if (requestId == 140) {
            saveTask = null;
            if (result == null) {
                ToastUtils.show(R.string.tip_connect_server_failed);
                return;
            }
            ResponseData response = (ResponseData) result;
            if (response.getCode() == 200) {
                ToastUtils.show(R.string.scr_tip_library_created);
                LibraryFragment.sendRefreshBroadcast(this, false);
                finish();
            } else {
                ToastUtils.show(response.getErrorMsg());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the storage point request when the screen closes before it answers.
        if (serverTask != null) {
            serverTask.cancel(true);
        }
    }
}
