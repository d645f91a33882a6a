/*
 * Adapts a map of IP to a '|'-separated value into rows showing a name, an IP and a radio button.
 * updateDataset replaces the map and rebuilds ipList, which fixes row order. Tapping a row's icon
 * or radio button records the selection, reports it through the context's IDeviceSelectCallback
 * and rebinds all rows, so only the selected IP's radio button stays checked. getHexIP turns a
 * dotted IP into a hex string.
 */
package com.quadator.kneura.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quadator.kneura.IDeviceSelectCallback;
import com.quadator.kneura.R;
import com.quadator.kneura.SharePrefHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyDeviceHolder> {

    private HashMap<String, String> mDeviceHash;
    private Context mContext;
    private IDeviceSelectCallback mDeviceSelectCallback;
    /**
     * Decides which row's radio button is checked; starts as the stored paired IP and is replaced
     * by each tap.
     */
    private String selectedIP;
    private String selectedName;
    private boolean isPaired;
    /**
     * Row order comes from the map's key set at the last update; HashMap gives no fixed order, so
     * rows can reorder between updates.
     */
    private ArrayList<String> ipList;

    public DeviceListAdapter(Context context) {
        this.mContext = context;
        // The context must implement IDeviceSelectCallback, otherwise this cast throws
        // ClassCastException.
        mDeviceSelectCallback = (IDeviceSelectCallback) context;
        selectedIP = SharePrefHelper.getInstance(context).getPairedDeviceIP();
        selectedName = SharePrefHelper.getInstance(context).getPairedDeviceName();
    }

    public synchronized void updateDataset(HashMap<String,String> deviceList,boolean isPaired){
        // Keeps the caller's map itself, so entries the caller adds later show up in getItemCount
        // before ipList is rebuilt.
        this.mDeviceHash = deviceList;
        this.isPaired = isPaired;
        // ip list
        if(this.mDeviceHash != null) {
            ipList = new ArrayList<>(mDeviceHash.keySet());
        }
        notifyDataSetChanged();
    }


    @Override
    public MyDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devicelist_item_view, parent, false);

        return new MyDeviceHolder(v);
    }

    @Override
    public void onBindViewHolder(MyDeviceHolder holder, final int position) {
        // Because the live map can grow ahead of ipList, positions beyond ipList are left unbound
        // rather than indexed.
        if(position < ipList.size()) {
            // The name shown is the second '|'-separated field of the stored value, for example
            // "class|Room 4" shows "Room 4".
            String[] split = mDeviceHash.get(ipList.get(position)).split("\\|");
            holder.name.setText(split[1]);
            try {
                holder.ip.setText(ipList.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The radio button handler reads the IP back from this tag.
            holder.ip.setTag(ipList.get(position));
            setRadioButton(holder, position);
        }
    }

    public static String getHexIP(String ip) {
        if (ip != null && !ip.isEmpty()) {
            String[] split = ip.split("\\.");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < split.length; i++) {
                if (split[i] != null & !split[i].equalsIgnoreCase("null")) {
                    String s = Integer.toHexString(Integer.parseInt(split[i]));
                    // Pads single digits so every part takes two characters, e.g. 1 becomes "01".
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    builder.append(s);
                }
            }
            ip = builder.toString().toUpperCase();
        }
        return ip;
    }

    @Override
    public int getItemCount() {
        // Counts the live map, not ipList, so it reads 0 until updateDataset has supplied a map.
        return mDeviceHash == null ? 0 : mDeviceHash.size() ;
    }

    public class MyDeviceHolder extends RecyclerView.ViewHolder {

        public RadioButton radioButton;
        public TextView name, ip;
        public ImageView icon;
        public ImageView connectedIcon;

        public MyDeviceHolder(View itemView) {
            super(itemView);

            radioButton = itemView.findViewById(R.id.select_device_radio);
            name = itemView.findViewById(R.id.class_name);
            ip = itemView.findViewById(R.id.class_ip);
            icon = itemView.findViewById(R.id.device_icon);
            connectedIcon = itemView.findViewById(R.id.connected_icon);

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIP = ip.getText().toString();
                    selectedName = name.getText().toString();
                    // Reports the map's full stored value and the IP, then rebinds every row so
                    // the radio buttons follow the new selection.
                    mDeviceSelectCallback.onDeviceSelected(mDeviceHash.get(selectedIP),selectedIP);
                    notifyDataSetChanged();
                }
            });

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIP = ip.getTag().toString();
                    selectedName = name.getText().toString();
                    mDeviceSelectCallback.onDeviceSelected(mDeviceHash.get(selectedIP),selectedIP);
                    notifyDataSetChanged();
                }
            });
        }
    }

    // Sets the radio button for selected device
    private void setRadioButton(MyDeviceHolder holder, int position) {
        if (!isPaired) {
            holder.radioButton.setChecked(false);
        }
        // Each bound row is explicitly checked or unchecked because recycled holders keep the
        // checked state from the row they showed before.
        if(selectedIP != null && selectedIP.equals(ipList.get(position))){
            holder.radioButton.setChecked(true);
        }else{
            holder.radioButton.setChecked(false);
        }
    }
}
