/*
 * Fills a ListView with User rows showing a round avatar, name, ID number, sex, group, online
 * state and today's clock-in state. Views are looked up once per inflated row and kept in a
 * ViewHolder tag. getView rewrites every field on each call, so values from the previous user do
 * not remain, and empty values get placeholder text.
 */
package com.evvinex.zhjs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class ManagerPersonAdapter extends BaseAdapter {

    private Context context;
    private List<User> list;
    private LayoutInflater inflater;
    private RequestOptions requestOptions;

    public ManagerPersonAdapter(Context context, List<User> datas){
        this.context=context;
        this.list=datas;
        inflater=LayoutInflater.from(context);
        // Avatars are cropped to circles, skip Glide's memory cache, and show the default head
        // image while loading.
        requestOptions = RequestOptions.circleCropTransform()
                .skipMemoryCache(true)
                .placeholder(context.getResources().getDrawable(R.mipmap.head_out));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.person_list_item,null);
            holder.icon=convertView.findViewById(R.id.person_head);
            holder.name=convertView.findViewById(R.id.person_name);
            holder.idCard = convertView.findViewById(R.id.person_id);
            holder.sex=convertView.findViewById(R.id.person_sex);
            holder.groupName=convertView.findViewById(R.id.person_group);
            holder.onLine=convertView.findViewById(R.id.is_online);
            holder.work_on_off = convertView.findViewById(R.id.work_on_off);
            convertView.setTag(holder);
        }else holder = (ViewHolder) convertView.getTag();

        // If the position is out of range, the row is returned with whatever content it last held.
        if (list!=null && list.size()>position && list.size()!=0 && position>=0){
            User user = list.get(position);

            if(!Utils.isEmpty(user.getFace_url()))
                Glide.with(context).applyDefaultRequestOptions(requestOptions).load(user.getFace_url()).into(holder.icon);
            else {
                // Clearing first cancels any Glide load still pending for this recycled ImageView,
                // so an earlier user's photo cannot arrive after the default head is set.
                Glide.with(context).clear(holder.icon);
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.head_out));
            }

            holder.name.setText(Utils.isEmpty(user.getUser_name())?"未  知":user.getUser_name());
            holder.idCard.setText(Utils.isEmpty(user.getIdCard())?"---暂无---":user.getIdCard() );
            holder.sex.setText(user.getSex());
            holder.groupName.setText(Utils.isEmpty(user.getGroup_name())?"未知":user.getGroup_name());
            // Only the exact value "在线" counts as online; null or any other value shows offline.
            // The text is then read back to pick blue or gray.
            holder.onLine.setText("在线".equals(user.getIsOnLine())?"在线":"离线");
            String online_color = "";
            if (holder.onLine.getText().toString().trim().equals("在线")){
                online_color = "#FF0090FF";
                holder.onLine.setTextColor(Color.parseColor(online_color));
            }

            else {
                online_color = "#a2a2a2";
                holder.onLine.setTextColor(Color.parseColor(online_color));
            }


            // Defaults are set before parsing so the finally block always has a label and a color.
            // A null or non-numeric value makes Integer.valueOf throw, the catch prints it, and
            // the row shows the not-clocked-in text in gray.
            String wordOnOff = "未打卡";
            String color = "#a2a2a2";
            try {
                // 1 shows the start-of-work label in #FF0090FF, 2 the end-of-work label in
                // #FFFF7D7D, and 3 both; any other number falls to the default. For example, "3"
                // gives the both-shifts label in #FFFFB300.
                switch (Integer.valueOf(list.get(position).getWork_on_off())){
                    case 1:
                        wordOnOff = "今日上班已打";
                        color = "#FF0090FF";
                        break;
                    case 2:
                        wordOnOff = "今日下班已打";
                        color = "#FFFF7D7D";
                        break;
                    case 3:
                        wordOnOff = "今日上下班已打";
                        color = "#FFFFB300";
                        break;
                    default:
                        wordOnOff = "未打卡";
                        color = "#a2a2a2";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                holder.work_on_off.setTextColor(Color.parseColor(color));
                holder.work_on_off.setText(wordOnOff);
            }
        }
        return convertView;
    }

    private class ViewHolder{
        private ImageView icon;
        private TextView name;
        private TextView idCard;
        private TextView sex;
        private TextView groupName;
        private TextView onLine;
        private TextView work_on_off;
    }
}
