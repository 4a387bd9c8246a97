/*
 * Shows a list of people, one row per map holding name, department, phone and sex, and highlights
 * the row that was tapped last. The owner supplies the list and a click callback when it builds
 * the adapter, and can later pass a new list through setData. getView reuses each row's child
 * views through a holder stored in the view's tag. It fills in the text and the gender icon, and
 * colours the row blue when its position equals choose. A tap on the row background first calls
 * the callback with that position, then stores the position in choose and redraws every row.
 */
package com.evvinex.zhjs.activity.dygmanager.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;

import java.util.ArrayList;
import java.util.HashMap;

public class DygManagePersonAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so changes the caller makes to that same list appear
     * at the next redraw.
     */
    private ArrayList<HashMap<String, String>> data_list = new ArrayList<>();
    private Context context;
    private InterfaceClass.DygAdapterClick onItemClick;
    /**
     * Position of the last tapped row, where -1 means no row is highlighted; setData does not
     * reset it, so the same index stays highlighted after new data arrives.
     */
    private int choose = -1;
    public DygManagePersonAdapter(Context context,
                                  ArrayList<HashMap<String, String>> data_list,
                                  InterfaceClass.DygAdapterClick onItemClick) {
        this.context = context;
        this.data_list = data_list;
        this.onItemClick = onItemClick;
    }
    public void setData(ArrayList<HashMap<String, String>> data_list) {
        this.data_list = data_list;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.data_list.size();
    }
    /**
     * Returns the position rather than the row map, so callers look rows up in their own list by
     * that index.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            addview adview;
            // On first inflation the child views are found once and kept in the tag, and recycled
            // rows read them back from there.
            if (convertView == null) {
                adview = new addview();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.dyg_person_item, null);
                adview.dyg_person_bg = convertView.findViewById(R.id.dyg_person_bg);
                adview.dyg_person_name = convertView.findViewById(R.id.dyg_person_name);
                adview.dyg_person_group = convertView.findViewById(R.id.dyg_person_group);
                adview.dyg_person_contact = convertView.findViewById(R.id.dyg_person_contact);
                adview.dyg_person_gender_tv = convertView.findViewById(R.id.dyg_person_gender_tv);
                adview.dyg_person_gender = convertView.findViewById(R.id.dyg_person_gender);
                convertView.setTag(adview);
            } else {
                adview = (addview) convertView.getTag();
            }
            try {
                // String concatenation turns a missing key's null into the text "null" instead of
                // throwing.
                adview.dyg_person_name.setText(""+data_list.get(position).get("real_name"));
                adview.dyg_person_group.setText(""+data_list.get(position).get("department_name"));
                adview.dyg_person_contact.setText(""+data_list.get(position).get("phone"));
                // A sex of "0" selects the dyg_person_man icon and 男, and any other value,
                // including "", selects the woman icon and 女. A null value throws here, and the
                // inner catch then skips the rest of this row's binding.
                if(data_list.get(position).get("sex").equals("0")){
                    adview.dyg_person_gender.setBackgroundResource(R.mipmap.dyg_person_man);
                    adview.dyg_person_gender_tv.setText("男");
                }else{
                    adview.dyg_person_gender.setBackgroundResource(R.mipmap.dyg_person_woman);
                    adview.dyg_person_gender_tv.setText("女");
                }
                // Every bind resets the colours to their defaults, because a recycled row may
                // still carry the blue highlight from another position.
                adview.dyg_person_name.setTextColor(Color.parseColor("#333333"));
                adview.dyg_person_group.setTextColor(Color.parseColor("#777777"));
                adview.dyg_person_contact.setTextColor(Color.parseColor("#777777"));
                adview.dyg_person_gender_tv.setTextColor(Color.parseColor("#777777"));
                if(choose == position){
                    adview.dyg_person_name.setTextColor(Color.parseColor("#3fa0f3"));
                    adview.dyg_person_group.setTextColor(Color.parseColor("#3fa0f3"));
                    adview.dyg_person_contact.setTextColor(Color.parseColor("#3fa0f3"));
                    adview.dyg_person_gender_tv.setTextColor(Color.parseColor("#3fa0f3"));
                }
                // A new listener is created on each bind and captures this row's position. The
                // callback runs before choose changes, so the owner reacts to the tap before the
                // highlight moves.
                adview.dyg_person_bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            onItemClick.OnClick(position);
                            choose = position;
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
    class addview {
        TextView dyg_person_name,dyg_person_group,dyg_person_contact,dyg_person_gender_tv;
        LinearLayout dyg_person_bg;
        ImageView dyg_person_gender;
    }
}
