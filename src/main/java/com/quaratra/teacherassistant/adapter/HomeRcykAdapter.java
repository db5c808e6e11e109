/*
 * Shows HomeSpBean items as cards, each with a cover image and a title. Glide loads the
 * cover_image URL with rounded corners and falls back to an icon if the load fails. Tapping a card
 * opens SameStyleDetails with the item's description, bgvideo_id and video_url. The list is the
 * caller's own instance, and setData appends to it and notifies only the inserted range.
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
import com.quaratra.teacherassistant.javabean.HomeSpBean;
import com.quaratra.teacherassistant.net.NetConst;
import com.quaratra.teacherassistant.ui.activity.SameStyleDetails;
import com.quaratra.teacherassistant.util.SimpleRoundedCornersqj;

import java.util.List;

public class HomeRcykAdapter extends RecyclerView.Adapter<HomeRcykAdapter.ViewHolder> {
    /**
     * The list passed to the constructor, shared with the caller. It must not be null, since
     * getItemCount calls size on it.
     */
    private List<HomeSpBean> list;
    private Context context;

    public HomeRcykAdapter(List<HomeSpBean> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<HomeSpBean> datas) {
        // A null list is ignored. Otherwise the new rows start at the old size; for example, 4
        // existing rows plus 2 new ones are notified as positions 4 to 5.
        if (datas != null) {
            int positionStart = 0;
            try {
                positionStart = list.size();
            } catch (Exception e) {
                positionStart = 0;
            }
            try {
                // Adding before the notification keeps the item count consistent with the inserted
                // range. If either step throws, it is printed and the adapter is left as it is.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 数据的绑定显示
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The corner radius comes from NetConst.IMAGZJ. Because Glide targets the recycled
        // ImageView, a new load replaces any earlier request for that view.
        Glide.with(context).load(list.get(position).cover_image).transform(new SimpleRoundedCornersqj(context, NetConst.IMAGZJ.intValue())).error(R.mipmap.ico_jzmrt).into(holder.imag_back);
        holder.text_name.setText(list.get(position).title);
        // The position is captured at bind time. setData only appends, so the positions of
        // existing rows stay valid.
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three extras are read by the receiving activity under these same key names.
                context.startActivity(new Intent(context, SameStyleDetails.class).putExtra("prompt", list.get(position).description).putExtra("bgvideo_id", list.get(position).bgvideo_id).putExtra("url", list.get(position).video_url));
            }
        });
    }

    /**
     * Redraws every row after the shared list has been changed outside setData.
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
