/*
 * Extends SimpleAdapter to style each person row by online state. After the standard binding, it
 * sets the head icon and the is_online text colour from the row map's is_online value.
 */
package com.evvinex.zhjs.manager_fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvinex.zhjs.R;

import java.util.List;
import java.util.Map;

public class UserSimpleAdapter extends SimpleAdapter{
    /**
     * The same list given to super, kept so getView can read each row's raw is_online value.
     */
    List<? extends Map<String,?>> data;

    public UserSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position,convertView,parent);
        TextView textView = v.findViewById(R.id.is_online);
        ImageView imageView = v.findViewById(R.id.person_head);
        String onlineState = (String) data.get(position).get("is_online");
        // Only the exact value 在线 (online) gets the online icon and blue text. Null or any other
        // value falls to the offline icon and grey.
        if("在线".equals(onlineState))
        {
            imageView.setImageResource(R.mipmap.head);
            textView.setTextColor(Color.parseColor("#3fa0f3"));
        }
        else{
            imageView.setImageResource(R.mipmap.head_out);
            textView.setTextColor(Color.parseColor("#a2a2a2"));
        }
        return v;
    }


}
