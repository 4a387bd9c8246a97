/*
 * Shows a RecyclerView list of PositionObj entries, one row each, labelled with its 1-based index
 * and a circle or rectangle shape name. Row taps and delete-button taps go to a single
 * OnItemClickListener. The adapter holds the list by reference, so the caller edits it and then
 * notifies the adapter. Call setListener before rows bind, because binding attaches the delete
 * handler only when a listener exists.
 */
package com.evvinex.zhjs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.javabean.PositionObj;

import java.util.List;

public class AdapterAttendance extends RecyclerView.Adapter<AdapterAttendance.MyViewHolder> {

    private List<PositionObj> list;
    private LayoutInflater inflater;

    // 前台页面点击事件
    public interface OnItemClickListener{
        void onClick(int pos);
        void onDelete(int pos);
    }

    private OnItemClickListener listener;

    public AdapterAttendance(Activity context, List<PositionObj> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_attendance, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        PositionObj c = list.get(position);
        // Integer addition runs before concatenation, so position 0 with type 1 gives "1  圆形"; any
        // type other than 1 shows the rectangle label.
        holder.textView.setText(position + 1 + (1 == c.getType() ? "  圆形" : "  矩形"));

        if (listener!=null){
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, while the row tap reads
                    // getAdapterPosition at the moment of the click.
                    listener.onDelete(position);
                }
            });
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private TextView textView;
        private Button btnDelete;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.adapter_item_layout);
            textView = itemView.findViewById(R.id.adapter_attend_tv);
            btnDelete = itemView.findViewById(R.id.adapter_delete_btn);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(getAdapterPosition());
                }
            });
        }
    }
}
