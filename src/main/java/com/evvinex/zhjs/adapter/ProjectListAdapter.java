/*
 * Renders each project map in the shared list as one row, showing its name, a remote clock-in
 * status taken from "long_attend", and a highlight on the row whose index equals the stored
 * choice. Tapping a row passes the row position and its view holder to the click callback. The
 * callback's owner then calls setChooseItem to move the highlight, which redraws every visible
 * row.
 */
package com.evvinex.zhjs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvinex.zhjs.R;

import java.util.List;
import java.util.Map;

public class ProjectListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is held by reference, not copied, so a caller that changes its contents and then
     * calls notifyDataSetChanged sees the new rows drawn; each map is read by the keys
     * "project_name" and "long_attend".
     */
    private List<Map<String,String>> list;
    private InterFace.clickItem click;
    /**
     * Index of the highlighted row; -1 matches no position, so no row is highlighted until
     * setChooseItem is called.
     */
    private int  choose=-1;

    public ProjectListAdapter(Context context,List<Map<String,String>> list,InterFace.clickItem click){
        this.context=context;
        this.list=list;
        this.click=click;
    }
    /**
     * Redraws all rows instead of just two, so the old highlight is cleared by the default styling
     * in getView and the new one is drawn in the same pass.
     */
    public void setChooseItem(int choose){
        this.choose=choose;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position itself, not the row's map, so callers must read the list
        // directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            AddView addView;
            // View holder pattern: the child views are looked up once per inflated row and kept in
            // the tag, and recycled rows reuse them.
            if (convertView==null){
                addView=new AddView();
                convertView= LayoutInflater.from(context).inflate(R.layout.attend_settings_list,null);
                addView.rowLayout=convertView.findViewById(R.id.bgbgbg);
                addView.name=convertView.findViewById(R.id.project_name);
                addView.chosenText=convertView.findViewById(R.id.tv111);
                addView.remoteClockInText=convertView.findViewById(R.id.tv222);
                addView.img=convertView.findViewById(R.id.img);
                convertView.setTag(addView);
            }else{
                addView= (AddView) convertView.getTag();
            }
            try {
                String name = list.get(position).get("project_name");
                // A map without "long_attend" throws here; the inner catch only logs it, and the
                // recycled row keeps whatever it last showed.
                boolean isLongAttend = list.get(position).get("long_attend").equals("1");
                addView.name.setText(name);
                // Every row is first reset to the unselected text and colours because views are
                // recycled; without this a recycled row that was once highlighted would keep its
                // highlight.
                addView.name.setTextColor(Color.parseColor("#818181"));
                addView.chosenText.setTextColor(Color.parseColor("#818181"));
                addView.chosenText.setText("请选择项目");
                addView.remoteClockInText.setTextColor(Color.parseColor("#818181"));
                if (isLongAttend){
                    addView.remoteClockInText.setText("已开启远程打卡");
                    addView.remoteClockInText.setTextColor(Color.parseColor("#f3833f"));
                }else{
                    addView.remoteClockInText.setText("未开启远程打卡");
                    addView.remoteClockInText.setTextColor(Color.parseColor("#ababab"));
                }

                addView.img.setVisibility(View.INVISIBLE);
                // For example, with choose = 2 only position 2 shows the image and the highlight
                // colour, and its status line keeps the same wording in the highlight colour.
                if (choose==position){
                    addView.img.setVisibility(View.VISIBLE);
                    addView.name.setTextColor(Color.parseColor("#3fa0f3"));
                    addView.chosenText.setTextColor(Color.parseColor("#3fa0f3"));
                    addView.chosenText.setText("已选择");
                    addView.remoteClockInText.setTextColor(Color.parseColor("#3fa0f3"));
                    if (isLongAttend){
                        addView.remoteClockInText.setText("已开启远程打卡");
                    }else{
                        addView.remoteClockInText.setText("未开启远程打卡");
                    }
                }
                // The listener is set again on every bind so that it captures this call's
                // position; a recycled row would otherwise report the position it was first built
                // for.
                addView.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        click.click(position,addView);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }


}
