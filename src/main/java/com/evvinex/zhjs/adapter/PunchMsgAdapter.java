/*
 * Renders a ListView of PunchInfoData records, one row each showing name, punch date and time,
 * device type with an icon, work state and work group. Row taps are reported by position to an
 * InterFace.punchClickItem. In the text fields, an empty string and the literal "null" both mean
 * missing and get a fallback label. All binding sits in one try block; an exception is printed and
 * the row view is still returned.
 */
package com.evvinex.zhjs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvinex.zhjs.R;

import java.util.ArrayList;

public class PunchMsgAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with a copy of the caller's list. setData instead adopts the
     * passed list itself, so later edits to that list appear after the next refresh.
     */
    private ArrayList<PunchInfoData> list_data = new ArrayList<PunchInfoData>();
    private InterFace.punchClickItem click;
    /**
     * Holds the index passed to setChooseItem; -1 means none has been set.
     */
    private int choose = -1;
    private Context context;

    /**
     * Copies each element reference into a new list, so adding or removing items in the caller's
     * list afterwards leaves this adapter unchanged.
     */
    public PunchMsgAdapter(Context context, ArrayList<PunchInfoData> data, InterFace.punchClickItem click) {
        this.list_data = new ArrayList<PunchInfoData>();
        for (int i = 0; i < data.size(); i++) {
            this.list_data.add(data.get(i));
        }
        this.context = context;
        this.click = click;
    }

    public void setChooseItem(int choose) {
        this.choose = choose;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<PunchInfoData> data) {
        this.list_data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list_data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PunchInfoData at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            PunchView holder = null;
            if (convertView == null) {
                holder = new PunchView();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.punch_list_item, null);

                holder.punch_lay_bg = convertView
                        .findViewById(R.id.punch_lay_bg);
                holder.punch_device_img = convertView
                        .findViewById(R.id.punch_device_img);
                holder.punch_name_tv = convertView
                        .findViewById(R.id.punch_name_tv);

                holder.punch_state_tv = convertView
                        .findViewById(R.id.punch_state_tv);

                holder.punch_date_tv = convertView
                        .findViewById(R.id.punch_date_tv);
                holder.punch_time_tv = convertView
                        .findViewById(R.id.punch_time_tv);
                holder.punch_group_tv = convertView
                        .findViewById(R.id.punch_group_tv);
                holder.punch_device_tv = convertView
                        .findViewById(R.id.punch_device_tv);

                convertView.setTag(holder);
            } else {
                holder = (PunchView) convertView.getTag();
            }
            // Both colors are reset to blue first because a recycled row may still carry the
            // orange set for an end-of-work punch.
            holder.punch_time_tv.setTextColor(Color.parseColor("#3fa0f3"));
            holder.punch_state_tv.setTextColor(Color.parseColor("#3fa0f3"));
            if (list_data.get(position).name.equals("null") || list_data.get(position).name.equals("")) {
                holder.punch_name_tv.setText("无姓名,请联系管理员");
            } else {
                holder.punch_name_tv.setText(list_data.get(position).name);
            }


            if (list_data.get(position).date.equals("null") || list_data.get(position).date.equals("")) {
                holder.punch_date_tv.setText("无打卡时间");
            } else {
                // Fixed offsets split the value. For the form yyyy-MM-dd HH:mm:ss, the first 10
                // characters give the date here. From index 11, past the separator, comes the
                // HH:mm:ss time shown below.
                holder.punch_date_tv.setText(list_data.get(position).date
                        .substring(0, 10));
            }

            if (list_data.get(position).date.equals("null")
                    || list_data.get(position).date.equals("")) {
                holder.punch_time_tv.setText("无打卡时间");
            } else {
                holder.punch_time_tv.setText("打卡于    "
                        + list_data.get(position).date
                        .substring(11));
            }

            if (list_data.get(position).device.equals("null")
                    || list_data.get(position).device.equals("")) {
                holder.punch_device_tv.setText("未知设备");
                holder.punch_device_img
                        .setBackgroundResource(R.mipmap.device_unknow);
            } else {
                // Device ids starting with 999 show the Android label and those starting with 998
                // the Apple label, both with the phone icon. Any other non-empty id shows the
                // attendance-machine label and icon.
                if (list_data.get(position).device.startsWith("999")) {
                    holder.punch_device_tv.setText("安卓打卡");
                    holder.punch_device_img
                            .setBackgroundResource(R.mipmap.device_phone);
                } else if (list_data.get(position).device.startsWith("998")) {
                    holder.punch_device_tv.setText("苹果打卡");
                    holder.punch_device_img
                            .setBackgroundResource(R.mipmap.device_phone);
                } else {
                    holder.punch_device_tv.setText("考勤机打卡");
                    holder.punch_device_img
                            .setBackgroundResource(R.mipmap.device_punch);
                }
            }

            if (list_data.get(position).WorkState.equals("null") || list_data.get(position).WorkState.equals("")) {
                holder.punch_state_tv.setText("普通状态");
            } else {
                // "0", missing and unrecognized values all show the normal-state label. "1" marks
                // start of work in blue and "2" end of work in orange, and both colors apply to
                // the state and time texts.
                if (list_data.get(position).WorkState.equals("0")) {
                    holder.punch_state_tv.setText("普通状态");
                } else if (list_data.get(position).WorkState.equals("1")) {
                    holder.punch_state_tv.setText("上班打卡");
                    holder.punch_time_tv.setTextColor(Color.parseColor("#3fa0f3"));
                    holder.punch_state_tv.setTextColor(Color.parseColor("#3fa0f3"));
                } else if (list_data.get(position).WorkState.equals("2")) {
                    holder.punch_state_tv.setText("下班打卡");
                    holder.punch_time_tv.setTextColor(Color.parseColor("#f49d36"));
                    holder.punch_state_tv.setTextColor(Color.parseColor("#f49d36"));
                } else {
                    holder.punch_state_tv.setText("普通状态");
                }
            }
            // Unlike the other fields, WorkGroup is checked for a Java null before the string
            // comparisons.
            if (list_data.get(position).WorkGroup == null || list_data.get(position).WorkGroup.equals("null")
                    || list_data.get(position).WorkGroup.equals("")) {
                holder.punch_group_tv.setText("未知班组");
            } else {
                holder.punch_group_tv.setText(list_data.get(position).WorkGroup);
            }

            // The listener is recreated on every bind, so it reports the row's current position.
            holder.punch_lay_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    click.click(position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

}
