/*
 * Lists Bluetooth devices in a RecyclerView, one item_ble_device row per entry showing the device
 * name and hardware address, and passes row taps with the row's position to an optional
 * ItemClickListener.
 */
package com.vallerex.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallerex.R;
import com.vallerex.listener.ItemClickListener;

import java.util.List;

public class BleDevicesAdapter extends RecyclerView.Adapter<BleDevicesAdapter.ViewHolder> {
    /**
     * The caller's list is stored by reference, so changes the caller makes to it appear only
     * after the adapter is notified.
     */
    public List<BluetoothDevice> devices;
    public ItemClickListener itemClickListener;

    public BleDevicesAdapter(List<BluetoothDevice> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * The listener can be set or replaced at any time: each tap reads the field when it happens,
     * so rows bound earlier use the current listener, and a null listener makes taps do nothing.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        holder.nameView.setText(device.getName());
        // The second text view gets the device's address, not a network name.
        holder.ssidView.setText(device.getAddress());
        holder.layout.setOnClickListener(v -> {
            ItemClickListener listener = itemClickListener;
            if (listener != null) {
                listener.onClickItem(v, position);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ble_device, parent, false);
        return new ViewHolder(itemView);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView ssidView;
        public LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.ll_layout);
            nameView = view.findViewById(R.id.tv_name);
            ssidView = view.findViewById(R.id.tv_ssid);
        }
    }


}
