/*
 * Binds a list of DeviceData to rows showing name, OS version, a state mark and a "more" area, and
 * forwards taps on that area to an OnDeviceClickListener with the row's position. getView recycles
 * rows through a ViewHolder stored as the row's tag, and it tags the more area with the current
 * position on every bind so that clicks report the right row. The current device gets its own
 * colors and a state label, with the more area hidden. Other devices are styled by whether their
 * state equals 1.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DeviceData;

import java.util.ArrayList;

public class DeviceAdapter2 extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private ArrayList<DeviceData> devices;
    private Context context;
    private OnDeviceClickListener listener;

    public DeviceAdapter2(Context context, ArrayList<DeviceData> devices, OnDeviceClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Swaps only the list reference and does not notify observers, so the list redraws only after
     * notifyDataSetChanged is called.
     */
    public void setDevices(ArrayList<DeviceData> data) {
        this.devices = data;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the Integer position set in getView; the listener gets the clicked view
            // and that position, not the item itself.
            int position = (Integer) v.getTag();
            listener.onItemClick(this, v, position);
        }
    }

    @Override
    public int getCount() {
        // Expects a non-null list from the constructor or setDevices, since no null check is made
        // here.
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items shift in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the layout params of the item root are not applied.
            convertView = inflater.inflate(R.layout.yk_user_device_manage_item, null);
            holder = new ViewHolder();
            holder.deviceNameTv = (TextView) convertView.findViewById(R.id.yk_device_name_tv);
            holder.deviceVersionTv = (TextView) convertView.findViewById(R.id.yk_device_version_tv);
            holder.deviceStateTv = (TextView) convertView.findViewById(R.id.yk_device_state_tv);
            holder.deviceMarkIv = (ImageView) convertView.findViewById(R.id.yk_device_mark_iv);
            holder.deviceMoreLayout = convertView.findViewById(R.id.yk_device_more_ll);
            // One listener, the adapter itself, serves every row and reads the row position from
            // the view's tag.
            holder.deviceMoreLayout.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled row still carries the tag of the position it showed
        // before.
        holder.deviceMoreLayout.setTag(position);
        DeviceData deviceData = devices.get(position);
        if (deviceData.isCurrentDevice()) {
            holder.deviceStateTv.setVisibility(View.VISIBLE);
            holder.deviceMoreLayout.setVisibility(View.GONE);
            holder.deviceStateTv.setText(R.string.device_using_text);
            holder.deviceMarkIv.setImageResource(R.drawable.yk_user_device_mark_bg_blue);
            holder.deviceNameTv.setText(deviceData.getDeviceName());
            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.yk_user_device_manage_using_color));
            // A null or empty OS version shows a fixed placeholder string instead.
            holder.deviceVersionTv.setText(TextUtils.isEmpty(deviceData.getOsVersion()) ? "\u2014\u2014" : deviceData.getOsVersion());
            holder.deviceVersionTv.setTextColor(ContextCompat.getColor(context, R.color.yk_user_device_manage_using_color));
        } else {
            holder.deviceStateTv.setVisibility(View.GONE);
            holder.deviceMoreLayout.setVisibility(View.VISIBLE);
            holder.deviceNameTv.setText(deviceData.getDeviceName());
            holder.deviceVersionTv.setText(TextUtils.isEmpty(deviceData.getOsVersion()) ? "\u2014\u2014" : deviceData.getOsVersion());
            // State 1 gets the gray mark with color_2 and color_6 texts; any other state value
            // gets the disabled icon with color_9 for both texts.
            if (deviceData.getState() == 1) {
                holder.deviceMarkIv.setImageResource(R.drawable.yk_user_device_mark_bg_gray);
                holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.color_2));
                holder.deviceVersionTv.setTextColor(ContextCompat.getColor(context, R.color.color_6));
            } else {
                holder.deviceMarkIv.setImageResource(R.drawable.yk_ic_user_device_disable);
                holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.color_9));
                holder.deviceVersionTv.setTextColor(ContextCompat.getColor(context, R.color.color_9));
            }
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        TextView deviceNameTv;
        TextView deviceVersionTv;
        TextView deviceStateTv;
        ImageView deviceMarkIv;
        View deviceMoreLayout;
    }

    /**
     * Callback for taps on a row's more area; the position indexes the adapter's current device
     * list.
     */
    public interface OnDeviceClickListener {
        void onItemClick(DeviceAdapter2 adapter, View view, int position);
    }
}
