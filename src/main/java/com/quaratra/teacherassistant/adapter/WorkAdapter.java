/*
 * Shows WorkBean.LIST entries as cards in the same home_item layout as the home list. The item's
 * status decides whether the video cover is loaded with rounded corners or a failed or in-progress
 * icon is shown. Tapping a card opens WorkDetails with the title under two keys and the two video
 * URLs under "xzurl" and "url". The list is the caller's own instance, and setData appends to it
 * and notifies the inserted range.
 */
package com.quaratra.teacherassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaratra.teacherassistant.R;
import com.quaratra.teacherassistant.javabean.WorkBean;
import com.quaratra.teacherassistant.net.NetConst;
import com.quaratra.teacherassistant.ui.activity.WorkDetails;
import com.quaratra.teacherassistant.util.SimpleRoundedCornersqj;

import java.util.List;

public class WorkAdapter extends RecyclerView.Adapter<WorkAdapter.ViewHolder> {
    /**
     * The caller's list, shared and not copied. It must be non-null for getItemCount.
     */
    private List<WorkBean.LIST> list;
    private Context context;

    public WorkAdapter(List<WorkBean.LIST> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<WorkBean.LIST> datas) {
        // Null input is ignored. For 2 existing items plus 5 new ones, the notified range is
        // positions 2 to 6.
        if (datas != null) {
            int positionStart = 0;
            try {
                positionStart = list.size();
            } catch (Exception e) {
                positionStart = 0;
            }
            try {
                // The list grows before the notification so the count already matches. Errors are
                // printed and the notification is skipped.
                list.addAll(datas);
                notifyItemRangeInserted(positionStart, datas.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the home card layout, so it must keep the imag_back, text_name and linear_back
        // ids that ViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 数据的绑定显示
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Status "2" loads the video cover, "-1" shows the failed icon, and any other value shows
        // the in-progress icon. status must not be null, since equals is called on it. A recycled
        // holder's pending cover load is cancelled first, so it cannot cover the icon later.
        Glide.with(context).clear(holder.imag_back);
        if (list.get(position).status.equals("2")) {
            Glide.with(context).load(list.get(position).video_cover).transform(new SimpleRoundedCornersqj(context, NetConst.IMAGZJ.intValue())).error(R.mipmap.ico_jzmrt).into(holder.imag_back);
        } else if (list.get(position).status.equals("-1")) {
            holder.imag_back.setImageResource(R.mipmap.ico_shengchengshibai);
        } else {
            holder.imag_back.setImageResource(R.mipmap.ico_shengchengzhong);
        }
        holder.text_name.setText(list.get(position).title);
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title fills both "prompt" and "title", "xzurl" receives video_url, and "url"
                // receives wvideo_url.
                context.startActivity(new Intent(context, WorkDetails.class).putExtra("prompt", list.get(position).title).putExtra("title", list.get(position).title).putExtra("xzurl", list.get(position).video_url).putExtra("url", list.get(position).wvideo_url));
            }
        });
    }

    /**
     * Redraws all cards, for example after item statuses in the shared list have changed.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    //首先定义一个ViewHolder继承RecyclerView.ViewHolder
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imag_back;
        TextView text_name;
        LinearLayout linear_back;

        public ViewHolder(final View itemView) {
            super(itemView);
            imag_back = itemView.findViewById(R.id.imag_back);
            text_name = itemView.findViewById(R.id.text_name);
            linear_back = itemView.findViewById(R.id.linear_back);
        }
    }
}
