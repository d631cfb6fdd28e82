/*
 * Browses one library. The "mount_id" extra names the library, which is read from the local mount
 * store and handed to a FileListFragment2 before the fragment is shown, so its first loadData knows
 * the mount. The fragment reads the rest of this activity's intent itself: "is_redirect" with
 * "fullpath" and "dir" opens a folder, or the folder holding a file, instead of the root. Back walks
 * up one folder until the root is reached. The activity is declared singleTask, so callers that
 * return to it (an upload that finished, a file sent to a member) reach onNewIntent, which either
 * switches to another library, redirects to a path, or shows the uploaded file.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.fragmentitem.FileListFragment2;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.ToastUtils;

import java.lang.ref.WeakReference;

public class FileListActivity extends ToolbarActivity {

    /**
     * The list screen in front, for refreshOptionsMenu; cleared when that screen is destroyed.
     */
    private static WeakReference<FileListActivity> current;

    private FileListFragment2 fileFragment;
    private int mountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        current = new WeakReference<>(this);

        mountId = getIntent().getIntExtra("mount_id", 0);
        LibraryMember mount = MountDataBaseManager.getInstance().getMountById(mountId);
        // A library that is not in the local store cannot be shown: it was removed or is not
        // synced yet.
        if (mount == null) {
            ToastUtils.show(R.string.lib_be_moved_or_have_not_be_synced);
            finish();
            return;
        }
        setTitle(mount.getLibraryName());

        // After a restart the fragment manager brings the old fragment back; it only needs the
        // mount again, because loadMountInfo state is not saved.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (restored instanceof FileListFragment2) {
            fileFragment = (FileListFragment2) restored;
            fileFragment.loadMountInfo(mount);
        } else {
            showMount(mount);
        }
    }

    private void showMount(LibraryMember mount) {
        fileFragment = new FileListFragment2();
        // Must run before the fragment's loadData, which reads the mount's status and storage.
        fileFragment.loadMountInfo(mount);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, fileFragment)
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (fileFragment == null) {
            return;
        }

        if (intent.hasExtra("mount_id")) {
            int newMountId = intent.getIntExtra("mount_id", 0);
            setIntent(intent);
            if (newMountId != mountId) {
                // Another library: a fresh fragment reads the new intent, redirect included.
                LibraryMember mount = MountDataBaseManager.getInstance().getMountById(newMountId);
                if (mount == null) {
                    ToastUtils.show(R.string.lib_be_moved_or_have_not_be_synced);
                    return;
                }
                mountId = newMountId;
                setTitle(mount.getLibraryName());
                showMount(mount);
            } else if (intent.getBooleanExtra("is_redirect", false) && fileFragment.isAdded()) {
                fileFragment.handleRedirect(intent);
            }
        } else if (intent.getBooleanExtra("refresh_view", false) && fileFragment.isAdded()) {
            // An upload into this library finished: the list moves to the uploaded file. The
            // intent keeps the current mount so the fragment's menu still finds it.
            intent.putExtra("mount_id", mountId);
            setIntent(intent);
            String redirectPath = intent.getStringExtra("redirect_file_path");
            if (TextUtils.isEmpty(redirectPath)) {
                fileFragment.reloadData();
            } else {
                fileFragment.redirectToFile(redirectPath, mountId);
            }
        }
        // An intent with neither extra only brings the list back to the front.
    }

    @Override
    public void onBackPressed() {
        // Inside a folder, back goes to the parent folder; at the root it leaves the library.
        if (fileFragment != null && fileFragment.isAdded() && !fileFragment.isRootFolder()) {
            fileFragment.openParentFolder();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current != null && current.get() == this) {
            current = null;
        }
    }

    /**
     * Rebuilds the action bar menu of the list screen in front, so its items follow a download that
     * changed the shown files. Does nothing when no list screen exists.
     */
    public static void refreshOptionsMenu() {
        FileListActivity activity = current == null ? null : current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Tells every open file list that the library with this mount id changed; their
     * onMountChanged reloads the library's details.
     */
    public static void sendMountBroadcast(Context context, int mountId) {
        Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_LIBRARY_BY_MOUNT_ID);
        intent.putExtra("mount_id", mountId);
        context.sendBroadcast(intent);
    }
}
