/*
 * Lists scanned Bluetooth devices as rows showing name, MAC address, a three-level signal label
 * and bond state. Each row has one button whose caption depends on the bond state. Tapping the
 * button hands both the button and its BlueDevice to the registered OnItemClickListener, so the
 * caller can act on the device and update the caption.
 */
package com.evvinex.zhjs.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.javabean.BlueDevice;

import java.util.List;

public class AdapterBlue extends RecyclerView.Adapter<AdapterBlue.MyViewHolder> {

    private List<BlueDevice> list;
    private Activity activity;
    private OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the tapped button together with that row's device, so the caller can change the
     * button text while pairing or connecting.
     */
    public interface OnItemClickListener{
        void onItemClick(Button btn,BlueDevice device);
    }

    public AdapterBlue(Activity activity, List<BlueDevice> list) {
        this.activity = activity;
        this.list = list;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_blue, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        final BlueDevice data = list.get(position);

        String info = "名称：" + data.getDeviceName() + "\n地址：" + data.getDeviceMac();

        // RSSI in dBm: -50 to 0 reads strong, -70 to -51 medium, and anything below -70 or above 0
        // weak; for example, -65 gives the medium label.
        int rssi = data.getRssi();
        String signal;
        if (-50 <= rssi && rssi <=0)
            signal = "强";
        else if (-70<=rssi && rssi <-50)
            signal = "中";
        else
            signal = "弱";

        String deviceRSSI;
        // Bonded devices get a connect caption and bonding devices an in-progress caption. Every
        // other state, such as not bonded, gets a pair caption. The second text line joins that
        // state with the signal label.
        switch (data.getBondState()){
            case BluetoothDevice.BOND_BONDED:
                holder.btnConnect.setText("连    接");
                deviceRSSI = "已配对"+"\n信号"+signal;
                break;
            case BluetoothDevice.BOND_BONDING:
                holder.btnConnect.setText("配对中");
                deviceRSSI = "配对中"+"\n信号"+signal;
                break;
            default:
                holder.btnConnect.setText("配    对");
                deviceRSSI = "未配对"+"\n信号"+signal;
        }

        holder.deviceInfo.setText(info);
        holder.deviceRSSI.setText(deviceRSSI);

        // The listener is set again on every bind, so a recycled holder reports the device it
        // currently shows.
        holder.btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(holder.btnConnect,data);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView deviceInfo;
        private TextView deviceRSSI;
        private Button btnConnect;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            deviceInfo = itemView.findViewById(R.id.adapter_blue_info);
            deviceRSSI = itemView.findViewById(R.id.adapter_blue_rssi);
            btnConnect = itemView.findViewById(R.id.adapter_blue_connect);
        }
    }
}
