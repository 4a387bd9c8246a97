/*
 * Backs a list of project rows, each a string map, and shows the project name, whether remote
 * clock-in is on, and whether the row is the chosen one. The host sets the chosen index with
 * setChooseItem, which redraws every row. getView then colors that one row blue with its check
 * image showing, and draws all the others in grey. Taps on a row go to the ClickItem callback
 * given at construction, along with the row's position and view.
 */
package com.evvinex.zhjs.adapter;

import android.annotation.SuppressLint;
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

import java.util.List;
import java.util.Map;

public class AdapterCompany extends BaseAdapter {

    /**
     * Index of the highlighted row; -1 matches no position, so no row is highlighted until
     * setChooseItem is called.
     */
    private int choose = -1;
    private Context context;
    /**
     * Held by reference, and each map is read through the keys project_name and long_attend.
     */
    private List<Map<String, String>> list;
    private ClickItem click;

    /**
     * Receives the position bound to the tapped row and the row view that was tapped.
     */
    public interface ClickItem {
        void click(int p, View v);
    }

    public AdapterCompany(Context context, List<Map<String, String>> data, ClickItem click) {
        this.context = context;
        this.list = data;
        this.click = click;
    }

    /**
     * An index outside 0..count-1 highlights nothing; notifyDataSetChanged makes getView run again
     * so the old highlight is cleared and the new one drawn.
     */
    public void setChooseItem(int choose) {
        this.choose = choose;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            MyViewHolder viewHolder;
            // Views are recycled: a row is inflated only when none is offered, and its child views
            // are cached in a holder stored as the tag, so reused rows skip the lookups.
            if (convertView == null) {
                viewHolder = new MyViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settings, null);
                viewHolder.row = convertView.findViewById(R.id.bgbgbg);
                viewHolder.name = convertView.findViewById(R.id.project_name);
                viewHolder.chooseText = convertView.findViewById(R.id.tv111);
                viewHolder.remoteText = convertView.findViewById(R.id.tv222);
                viewHolder.img = convertView.findViewById(R.id.img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder) convertView.getTag();
            }
            try {
                final String projectName = this.list.get(position).get("project_name");
                // Remote counts as on only when long_attend is exactly "1"; a missing key or any
                // other value counts as off.
                final boolean remote = "1".equals(list.get(position).get("long_attend"));
                viewHolder.name.setText(projectName);
                // Every color and text is reset to the unchosen state first, because a recycled
                // view may still carry the highlight of the row it showed before.
                viewHolder.name.setTextColor(Color.parseColor("#818181"));
                viewHolder.chooseText.setTextColor(Color.parseColor("#818181"));
                viewHolder.chooseText.setText("请选择项目");
                viewHolder.remoteText.setTextColor(Color.parseColor("#818181"));
                if (remote) {
                    viewHolder.remoteText.setText("已开启远程打卡");
                    viewHolder.remoteText.setTextColor(Color.parseColor("#f3833f"));
                } else {
                    viewHolder.remoteText.setText("未开启远程打卡");
                    viewHolder.remoteText.setTextColor(Color.parseColor("#ababab"));
                }
                // INVISIBLE rather than GONE keeps the image's space, so chosen and unchosen rows
                // share the same layout.
                viewHolder.img.setVisibility(View.INVISIBLE);
                // Example: after setChooseItem(2), only position 2 takes this branch and gets blue
                // texts and a visible image.
                if (choose == position) {
                    viewHolder.img.setVisibility(View.VISIBLE);
                    viewHolder.name.setTextColor(Color.parseColor("#3fa0f3"));
                    viewHolder.chooseText.setTextColor(Color.parseColor("#3fa0f3"));
                    viewHolder.chooseText.setText("已选择");
                    viewHolder.remoteText.setTextColor(Color.parseColor("#3fa0f3"));
                    if (remote) viewHolder.remoteText.setText("已开启远程打卡");
                    else viewHolder.remoteText.setText("未开启远程打卡");
                }
                // The listener is set again on every bind, so a recycled row reports its current
                // position, not the one it was first built for.
                viewHolder.row.setOnClickListener(v -> click.click(position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    class MyViewHolder {
        LinearLayout row;
        TextView name, chooseText, remoteText;
        ImageView img;
    }
}
