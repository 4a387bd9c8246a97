/*
 * Feeds a RecyclerView with one card per UserInfo, showing a rounded face image, the name with a
 * sex label, the group name and the ID card number. Images load through Glide using request
 * options built once in the constructor, and a missing group or ID shows "---". Each card's clock
 * button passes its current position and UserInfo to the listener set through setListener.
 */
package com.evvinex.zhjs.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.model.UserInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class AdapterFaceListClockFor10 extends RecyclerView.Adapter<AdapterFaceListClockFor10.MyViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position, UserInfo userInfo);
    }

    /**
     * Set by setListener; this one listener is shared by every holder's button.
     */
    private OnItemClickListener listener;
    private Activity activity;
    /**
     * Held by reference; whoever changes it must notify the adapter so that counts and positions
     * stay in step with the cards.
     */
    private List<UserInfo> list;
    private LayoutInflater inflater;
    private RequestOptions requestOptions;

    public AdapterFaceListClockFor10(Activity activity, List<UserInfo> list) {
        this.activity = activity;
        this.list = list;
        this.inflater = LayoutInflater.from(activity);
        // Built once and reused on every bind: memory caching stays on, the placeholder shows
        // while bytes load, and corners are rounded with a 20-pixel radius.
        this.requestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .placeholder(activity.getResources().getDrawable(R.mipmap.icon_model))
                .transform(new RoundedCorners(20));
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the card the parent's layout
        // params while leaving attachment to the RecyclerView.
        return new MyViewHolder(inflater.inflate(R.layout.adapter_face_list_clock_for_10, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        UserInfo user = list.get(position);

        // Cancelling a pending load and clearing the image when there are no bytes stops a recycled
        // holder from still showing, or later receiving, an earlier user's face.
        if (user.getFace_file_bytes() != null) {
            // Glide.with(activity) ties the load to the activity's lifecycle, so a pending load
            // stops when the activity is destroyed.
            Glide.with(activity)
                    .applyDefaultRequestOptions(requestOptions)
                    .load(user.getFace_file_bytes())
                    .into(holder.imgView);
        } else {
            Glide.with(activity).clear(holder.imgView);
            holder.imgView.setImageBitmap(null);
        }
        // Sex "0" shows the first label; any other value, null included, shows the second.
        holder.tvName.setText(user.getReal_name() + "    " + ("0".equals(user.getSex()) ? "男" : "女"));
        // Whenever Utils.isNotEmpty rejects the value, the "---" placeholder is shown instead.
        holder.tvGroupName.setText(Utils.isNotEmpty(user.getGroup_name()) ? user.getGroup_name() : "---");
        holder.tvIdCard.setText(Utils.isNotEmpty(user.getId_card()) ? user.getId_card() : "---");
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so an empty list shows no cards.
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgView;
        private TextView tvName;
        private TextView tvGroupName;
        private TextView tvIdCard;
        private TextView tvSimilar;

        /**
         * Child views are looked up once per holder here rather than on every bind.
         */
        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imgView = itemView.findViewById(R.id.cl_icon);
            tvName = itemView.findViewById(R.id.cl_name);
            tvGroupName = itemView.findViewById(R.id.cl_groupName);
            tvIdCard = itemView.findViewById(R.id.cl_idCard);
            tvSimilar = itemView.findViewById(R.id.cl_similar);

            // The position is looked up when the click happens, so the callback gets the item
            // currently shown. setListener must be called before the first click.
            // A row being removed or updated has no position, and its tap is ignored.
            itemView.findViewById(R.id.cl_btnClock).setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onClick(getAdapterPosition(), list.get(getAdapterPosition()));
            });
        }
    }
}
