/*
 * Lists devices, each with a name, an OS icon and a release button, and reports release taps
 * through DeviceReleaseListener. getView writes the row position into the button's tag, and
 * onClick reads it back and passes it with the adapter to the listener, which can then call
 * removeItem to drop the row. The adapter keeps the list reference it was given, so removals also
 * change the caller's list.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DeviceData;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private DeviceReleaseListener listener;
    private ArrayList<DeviceData> devices;

    public DeviceAdapter(Context context, ArrayList<DeviceData> deviceDatas, DeviceReleaseListener deviceReleaseListener) {
        inflater = LayoutInflater.from(context);
        this.devices = deviceDatas;
        this.listener = deviceReleaseListener;
    }

    /**
     * The tag is the row position set in getView, and a view with no tag is ignored.
     */
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            int position = (Integer) tag;
            if (this.listener != null) {
                this.listener.onItemRelease(this, position);
            }
        }
    }

    public int getCount() {
        return this.devices.size();
    }

    public Object getItem(int position) {
        return this.devices.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Does nothing for a null or empty list, and a position outside the list throws
     * IndexOutOfBoundsException from ArrayList.remove. notifyDataSetChanged then rebinds the rows
     * so each button tag matches its shifted position.
     */
    public void removeItem(int position) {
        if (this.devices != null && this.devices.size() > 0) {
            this.devices.remove(position);
            notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.active_device_item, null);
            holder = new DeviceViewHolder();
            holder.deviceNameView = (TextView) convertView.findViewById(R.id.active_device_item_device_name_tv);
            holder.releaseButton = (Button) convertView.findViewById(R.id.active_device_item_release_btn);
            holder.osTypeView = (ImageView) convertView.findViewById(R.id.active_device_item_os_type_img);
            // The adapter is the click handler for every button, set once when the row view is
            // first created.
            holder.releaseButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        DeviceData data = this.devices.get(position);
        holder.deviceNameView.setText(data.getDeviceName());
        // Rewritten on every bind, because a recycled row still carries the tag of its previous
        // position.
        holder.releaseButton.setTag(position);
        if (!TextUtils.isEmpty(data.getOsName())) {
            // The check reads the OS name; anything not starting with "Android" gets the iPhone
            // icon.
            if (data.getOsName().startsWith("Android")) {
                holder.osTypeView.setImageResource(R.drawable.yk_ic_device_limit_device_type_android);
            } else {
                holder.osTypeView.setImageResource(R.drawable.yk_ic_device_limit_device_type_iphone);
            }
        } else {
            // Resource 0 clears the icon, so a recycled row does not keep the previous device's OS
            // image.
            holder.osTypeView.setImageResource(0);
        }
        return convertView;
    }

    public interface DeviceReleaseListener {
        void onItemRelease(DeviceAdapter adapter, int position);
    }

    private static class DeviceViewHolder {
        TextView deviceNameView;
        Button releaseButton;
        ImageView osTypeView;
    }
}
