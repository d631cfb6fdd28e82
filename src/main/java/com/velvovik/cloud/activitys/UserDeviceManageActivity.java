/*
 * Lists the user's devices and lets them switch a device on or off, remove it, or forbid new
 * devices from signing in. The screen first fills the list from the device list in CacheStorage,
 * then asks CloudApi for a fresh list. Every request reports back through onResult, which picks a
 * branch by request id. A freshly loaded list replaces the cache and is then read back by
 * refreshDevices. onItemClick records the chosen position and state, and the toggle and remove
 * branches of onResult rely on those fields to find the row to update.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DeviceAdapter2;
import com.velvovik.cloud.data.DeviceData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class UserDeviceManageActivity extends ToolbarActivity implements DeviceAdapter2.OnDeviceClickListener, BaseHttpEngine.ResponseCallback {

    @BindView(R.id.prohibit_new_device_btn)
    SwitchCompat mProhibitDeviceBtn;
    @BindView(R.id.list)
    ListView mDeviceList;
    @BindView(R.id.empty)
    TextView mTV_empty;

    /**
     * One handle per kind of request, kept so onDestroy can cancel whichever are still running.
     */
    private AsyncTask mRemoveTask;
    private AsyncTask mChangeStateTask;
    private AsyncTask mProhibitTask;
    private AsyncTask mLoadTask;

    private DeviceAdapter2 mAdapter;
    private ArrayList<DeviceData> mDevices;
    /**
     * Row index and device state captured in onItemClick, -1 until a row is tapped; onResult uses
     * them to update that row once the server confirms.
     */
    private int mSelectedPosition = -1;
    private int mSelectedState = -1;
    /**
     * Mirrors the switch and is set to the new value as soon as the user flips it; a failed
     * request sets it back to the earlier value.
     */
    private boolean mDisableNewDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_user_device_manage);
        setTitle(R.string.security_device_manage_title);
        ButterKnife.bind(this);
        setupEmptyView();
        initDeviceList();

    }

    private void setupEmptyView() {
        // The ListView shows empty_ll whenever the adapter has no rows, including while mDevices
        // is null.
        mDeviceList.setEmptyView(findViewById(R.id.empty_ll));
    }

    private void initDeviceList() {
        // The empty view shows the loading text until the first fresh list arrives; refreshDevices
        // then swaps it for the empty-list text.
        mTV_empty.setText(R.string.tip_is_loading);
        DeviceListData deviceListData = CacheStorage.loadDeviceList();
        if (deviceListData != null) {
            mDisableNewDevice = deviceListData.isDisableNewDevice();
        }
        // Set before the listener is attached, so restoring the cached flag does not send a
        // request.
        mProhibitDeviceBtn.setChecked(mDisableNewDevice);

        mProhibitDeviceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == mDisableNewDevice) {
                    return;
                }
                // Recorded first so onResult can revert the switch if the server rejects the
                // change; checked sends 1, unchecked sends 0.
                mDisableNewDevice = isChecked;
                if (isChecked) {
                    setDisableNewDevice(1);
                } else {
                    setDisableNewDevice(0);
                }
            }
        });
        // With no cached list the adapter starts with null, and the empty view stays up until the
        // network result arrives.
        mDevices = (deviceListData == null ? null : deviceListData.getList());
        mAdapter = new DeviceAdapter2(this, mDevices, this);
        mDeviceList.setAdapter(mAdapter);

        enableProgress(true);
        // The fresh list comes back in onResult under id 158.
        mLoadTask = CloudApi.getInstance().getDeviceList(this);
    }

    /**
     * Re-reads the list and the new-device flag from the cache, which onResult has just filled,
     * and pushes both into the adapter and the switch.
     */
    private void refreshDevices() {

        DeviceListData deviceListData = CacheStorage.loadDeviceList();
        mDevices = (deviceListData == null ? null : deviceListData.getList());

        if (deviceListData != null) {
            mDisableNewDevice = deviceListData.isDisableNewDevice();
            mProhibitDeviceBtn.setChecked(mDisableNewDevice);
        }

        if (mAdapter != null) {
            mAdapter.setDevices(mDevices);
            mAdapter.notifyDataSetChanged();
        }

        // After the first load the empty view reads as an empty list instead of a loading message.
        mTV_empty.setText(R.string.tip_empty);
    }


    private void changeDeviceState(int deviceId, int state) {
        // Opens the loading dialog; onResult dismisses it whatever the outcome.
        mChangeStateTask = CloudApi.getInstance().toggleDevice(this, deviceId, state);
        if (mChangeStateTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), mChangeStateTask);
        }
    }

    private void removeDevice(int deviceId) {
        mRemoveTask = CloudApi.getInstance().deleteDevice(this, deviceId);
        if (mRemoveTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), mRemoveTask);
        }
    }

    private void setDisableNewDevice(int disableNewDevice) {
        mProhibitTask = CloudApi.getInstance().disableNewDevice(this, disableNewDevice);
        if (mProhibitTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), mProhibitTask);
        }
    }

    @Override
    public void onItemClick(DeviceAdapter2 adapter, View view, int position) {
        // Declared final so the sheet's click listener can still read the device after this method
        // returns.
        final DeviceData device = (DeviceData) adapter.getItem(position);
        mSelectedPosition = position;

        // The clicked menu item id picks the action: activate sends state 1, disable sends state
        // 0, and remove deletes the device by its id.
        BottomSheet bottomSheet = new BottomSheet.Builder(this).sheet(R.menu.yk_menu_device_operation).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.btn_menu_activate:
                        changeDeviceState(device.getDeviceId(), 1);
                        break;
                    case R.id.btn_menu_disable:
                        changeDeviceState(device.getDeviceId(), 0);
                        break;
                    case R.id.btn_menu_remove:
                        removeDevice(device.getDeviceId());
                        break;
                }
            }
        }).build();

        Menu menu = bottomSheet.getMenu();
        MenuItem disableItem = menu.findItem(R.id.btn_menu_disable);
        MenuItem activateItem = menu.findItem(R.id.btn_menu_activate);
        MenuItem removeItem = menu.findItem(R.id.btn_menu_remove);

        // Saved for onResult, which flips the row to the opposite state after a successful toggle.
        mSelectedState = device.getState();

        // State 1 counts as active: such a device offers disable, and a device in any other state
        // offers activate.
        boolean isEnabled = device.getState() == 1;

        // A device the user cannot edit, or the device in use now, gets no actions. Otherwise
        // exactly one of activate and disable is shown, plus remove when deletion is allowed. For
        // example, an editable other device with state 1 and allowDelete false shows only disable.
        if (device.isAllowEdit()) {
            if (!device.isCurrentDevice()) {
                if (!isEnabled) {
                    if (device.isAllowDelete()) {
                        disableItem.setVisible(false);
                    } else {
                        disableItem.setVisible(false);
                        removeItem.setVisible(false);
                    }
                } else {
                    if (device.isAllowDelete()) {
                        activateItem.setVisible(false);
                    } else {
                        activateItem.setVisible(false);
                        removeItem.setVisible(false);
                    }
                }
            } else {
                disableItem.setVisible(false);
                activateItem.setVisible(false);
                removeItem.setVisible(false);
            }

        } else {
            disableItem.setVisible(false);
            activateItem.setVisible(false);
            removeItem.setVisible(false);
        }

        bottomSheet.show();
    }

    @Override
    public void onResult(int id, Object obj, int exceptionCode) {
        // Every result, success or failure, closes the loading dialog and the list's progress
        // indicator first.
        ToastUtils.dismissLoadingDialog(this);

        enableProgress(false);

        // exceptionCode 1 ends handling here with the network-unavailable toast, before any id
        // branch runs; a new-device request first gets its switch restored.
        if (exceptionCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            if (id == 162) {
                mDisableNewDevice = !mDisableNewDevice;
                mProhibitDeviceBtn.setChecked(mDisableNewDevice);
            }
            return;
        }

        ResponseData result;

        if (id == 160) {//启用／禁用设备
            if (obj != null) {
                result = (ResponseData) obj;
                if (result.getCode() == 200) {
                    // Flips the cached row so that 1 becomes 0 and 0 becomes 1; any other stored
                    // state leaves the row unchanged.
                    if (mSelectedState == 1) {
                        mDevices.get(mSelectedPosition).setState(0);
                    } else if (mSelectedState == 0) {
                        mDevices.get(mSelectedPosition).setState(1);
                    }

                    mAdapter.setDevices(mDevices);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToastText(result.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (id == 161) {//移除设备
            if (obj != null) {
                result = (ResponseData) obj;
                if (result.getCode() == 200) {

                    // Removes the row at the position recorded in onItemClick.
                    mDevices.remove(mSelectedPosition);

                    mAdapter.setDevices(mDevices);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToastText(result.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (id == 162) {//禁止新设备
            if (obj != null) {
                result = (ResponseData) obj;
                // Only a failure needs work here, because the switch already shows the new value.
                // Example: the user turns it on, mDisableNewDevice becomes true, the request
                // fails, and setChecked(false) restores the old position.
                if (result.getCode() != 200) {
                    ToastUtils.showToastText(result.getErrorMsg());
                    mDisableNewDevice = !mDisableNewDevice;
                    mProhibitDeviceBtn.setChecked(mDisableNewDevice);
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
                mDisableNewDevice = !mDisableNewDevice;
                mProhibitDeviceBtn.setChecked(mDisableNewDevice);
            }
        } else if (id == 158) {
            if (obj != null) {
                DeviceListData deviceListData = (DeviceListData) obj;
                if (deviceListData.getCode() == 200) {
                    // Saved before refreshDevices runs, because refreshDevices reads the list back
                    // from the cache rather than from deviceListData.
                    CacheStorage.saveDeviceList(deviceListData);
                    refreshDevices();
                } else {
                    ToastUtils.showToastText(deviceListData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any request still running when the screen closes; each handle stays null until
        // its first request.
        if (mRemoveTask != null) {
            mRemoveTask.cancel(true);
        }

        if (mChangeStateTask != null) {
            mChangeStateTask.cancel(true);
        }

        if (mProhibitTask != null) {
            mProhibitTask.cancel(true);
        }

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
    }
}
