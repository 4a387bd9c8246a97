/*
 * Displays a RecyclerView list of AreaObj names and forwards row taps through the framework's
 * AdapterView.OnItemClickListener interface. Only the tapped view and its position carry meaning
 * in that callback; the parent argument is null and the id is always 0.
 */
package com.evvinex.zhjs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.javabean.AreaObj;

import java.util.List;

public class AdapterSelectText extends RecyclerView.Adapter<AdapterSelectText.MyViewHolder> {

    private List<AreaObj> list;
    private LayoutInflater inflater;

    public AdapterSelectText(Activity context, List<AreaObj> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Optional: taps are ignored while it is null, so it may be set at any time, even after rows
     * are bound.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_select_text, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        AreaObj areaObj = list.get(position);
        holder.textView.setText(areaObj.getArea_name());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        MyViewHolder(@NonNull final View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.adapter_select_text_title_tv);
            // The handler is attached once per holder and reads getAdapterPosition at tap time, so
            // a recycled holder needs no new listener. During a pending data change that call can
            // return RecyclerView.NO_POSITION.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(null, itemView, getAdapterPosition(), 0);
                    }
                }
            });
        }
    }
}
