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

/**
 * RecyclerView adapter listing matched faces with name, group, ID card and similarity. The user
 * list is held by reference, so changes to it need a notify call to show.
 */
public class AdapterFaceListClock extends RecyclerView.Adapter<AdapterFaceListClock.MyViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position, UserInfo userInfo);
    }

    private OnItemClickListener listener;
    private Activity activity;
    private List<UserInfo> list;
    private LayoutInflater inflater;
    private RequestOptions requestOptions;

    public AdapterFaceListClock(Activity activity, List<UserInfo> list) {
        this.activity = activity;
        this.list = list;
        this.inflater = LayoutInflater.from(activity);
        // The options are built once and shared by every bind. They keep memory caching on, show a
        // placeholder icon while loading, and round corners by 20 pixels.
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
        return new MyViewHolder(inflater.inflate(R.layout.adapter_face_list_clock, parent, false));
    }

    @SuppressLint({"SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        UserInfo user = list.get(position);

        // Without face bytes a pending load is cancelled and the image cleared explicitly.
        // Otherwise a recycled holder would keep or later receive the previous user's face.
        if (user.getFace_file_bytes() != null) {
            Glide.with(activity)
                    .applyDefaultRequestOptions(requestOptions)
                    .load(user.getFace_file_bytes())
                    .into(holder.imgView);
        } else {
            Glide.with(activity).clear(holder.imgView);
            holder.imgView.setImageBitmap(null);
        }
        // The sex code "0" maps to the first label. Every other value, including null, maps to the
        // second.
        holder.tvName.setText(user.getReal_name() + "    " + ("0".equals(user.getSex()) ? "男" : "女"));
        // Empty or missing group and ID values are shown as "---" so the row never shows a blank
        // field.
        holder.tvGroupName.setText(Utils.isNotEmpty(user.getGroup_name()) ? user.getGroup_name() : "---");
        holder.tvIdCard.setText(Utils.isNotEmpty(user.getId_card()) ? user.getId_card() : "---");
        // similarity as a percentage rounded to two decimals
        float similarPercent = Math.round(user.getSimilarDegree() * 10000) / 100.0f;
        holder.tvSimilar.setText("相似度：" + similarPercent + "%");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgView;
        private TextView tvName;
        private TextView tvGroupName;
        private TextView tvIdCard;
        private TextView tvSimilar;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imgView = itemView.findViewById(R.id.cl_icon);
            tvName = itemView.findViewById(R.id.cl_name);
            tvGroupName = itemView.findViewById(R.id.cl_groupName);
            tvIdCard = itemView.findViewById(R.id.cl_idCard);
            tvSimilar = itemView.findViewById(R.id.cl_similar);

            // The click reads the holder's position when the click happens, not when the holder
            // was bound, so it follows items that have moved. The listener must be set before any
            // click.
            // A row being removed or updated has no position, and its tap is ignored.
            itemView.findViewById(R.id.cl_btnClock).setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onClick(getAdapterPosition(), list.get(getAdapterPosition()));
            });
        }
    }
}
