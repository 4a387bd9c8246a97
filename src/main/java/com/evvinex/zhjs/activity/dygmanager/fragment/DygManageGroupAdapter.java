/*
 * Binds department rows to list items for the management screen, using the same row layout as the
 * attendance-set adapter but leaving the company line blank. Each bind writes the department name,
 * a choose label and the remote clock-in text, greys them, then turns them blue for the row last
 * tapped. A tap passes the position to the supplied callback, then marks that row chosen and
 * redraws. data_list is the caller's own list object, so in-place edits by the caller appear after
 * notifyDataSetChanged.
 */
package com.evvinex.zhjs.activity.dygmanager.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.help.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单位组织列表适配器
 */

public class DygManageGroupAdapter extends BaseAdapter {
    private Context context;
    /**
     * The initial empty list is replaced by the constructor argument, so getCount depends on the
     * caller passing a list.
     */
    private ArrayList<HashMap<String, String>> data_list = new ArrayList<>();
    private InterfaceClass.DygAdapterClick onItemClick;
    /**
     * -1 means no row chosen; only a tap changes it.
     */
    private int choose = -1;// 被选中的行

    public DygManageGroupAdapter(Context context, ArrayList<HashMap<String, String>> data_list,
                               InterfaceClass.DygAdapterClick onItemClick) {
        this.context = context;
        this.data_list = data_list;
        this.onItemClick = onItemClick;
    }

    public void setData(ArrayList<HashMap<String, String>> data) {
        data_list = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data_list.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns the position, not the row map.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int index, View v, ViewGroup arg2) {
        addview adv = null;

        try {
            if (v == null) {
                adv = new addview();
                v = LayoutInflater.from(context).inflate(R.layout.dyg_attend_set_item, null);
                adv.dyg_set_item_bg = v.findViewById(R.id.dyg_set_item_bg);
                adv.dyg_set_item_tv1 = v.findViewById(R.id.dyg_set_item_tv1);
                adv.dyg_set_item_tv2 = v.findViewById(R.id.dyg_set_item_tv2);
                adv.dyg_set_item_tv3 = v.findViewById(R.id.dyg_set_item_tv3);
                adv.companyName = v.findViewById(R.id.dyg_set_item_company_name);
                v.setTag(adv);
            } else {
                adv = (addview) v.getTag();
            }
            try {

                // Cleared on every bind since this screen shows no company name while the row
                // layout has a field for it.
                adv.companyName.setText("");


                String text= data_list.get(index).get("department_name");
                // A name that Utils.isEmpty rejects shows as blank rather than a placeholder.
                adv.dyg_set_item_tv1.setText(Utils.isEmpty(text)?"":text);

                adv.dyg_set_item_tv2.setText("请选择部门");
                // Only "1" shows the enabled text; DygGroupList stores "" for a missing field,
                // which shows as not enabled.
                if(data_list.get(index).get("is_mobile_attend").equals("1")){
                    adv.dyg_set_item_tv3.setText("已开通远程打卡");
                }else{
                    adv.dyg_set_item_tv3.setText("暂未开通远程打卡");
                }
                // Reset to grey on each bind so a recycled view does not keep the blue of an
                // earlier chosen row.
                adv.dyg_set_item_tv1.setTextColor(Color.parseColor("#777777"));
                adv.dyg_set_item_tv2.setTextColor(Color.parseColor("#777777"));
                adv.dyg_set_item_tv3.setTextColor(Color.parseColor("#777777"));

                if(choose == index){
                    adv.dyg_set_item_tv2.setText("已选择该部门");
                    adv.dyg_set_item_tv1.setTextColor(Color.parseColor("#3fa0f3"));
                    adv.dyg_set_item_tv2.setTextColor(Color.parseColor("#3fa0f3"));
                    adv.dyg_set_item_tv3.setTextColor(Color.parseColor("#3fa0f3"));
                }

                // A fresh listener on each bind captures the current position, so a recycled view
                // reports the row it now shows.
                adv.dyg_set_item_bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // The callback runs first; if it throws, the selection is not moved.
                            onItemClick.OnClick(index);
                            choose=index;
                            notifyDataSetChanged();
                        }catch (Exception err){
                            err.printStackTrace();
                        }
                    }
                });

            } catch (Exception err1) {
                err1.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return v;
    }

    /**
     * Holder kept in each row view's tag so recycled views skip the findViewById lookups.
     */
    class addview {
        LinearLayout dyg_set_item_bg;
        TextView dyg_set_item_tv1;
        TextView dyg_set_item_tv2;
        TextView dyg_set_item_tv3;
        TextView companyName;
    }
}
