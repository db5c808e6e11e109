/*
 * Shows UtilitiesPlBean1 names as chips, where isxz picks the selected chip's background and red
 * text and the other chips get a gray background and dark text. A click clears isxz on every item,
 * sets it on the clicked one, posts a UtilitiesEventBus carrying only the name, and redraws all
 * rows. The list is the caller's own instance, and setData appends into it.
 */
package com.quaratra.teacherassistant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.teacherassistant.R;
import com.quaratra.teacherassistant.eventbus.UtilitiesEventBus;
import com.quaratra.teacherassistant.javabean.UtilitiesPlBean1;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UtilitiesAdapter extends RecyclerView.Adapter<UtilitiesAdapter.ViewHolder> {
    /**
     * Shared with the caller and never copied. It must be non-null, since getItemCount reads its
     * size.
     */
    private List<UtilitiesPlBean1> list;
    private Context context;

    public UtilitiesAdapter(List<UtilitiesPlBean1> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<UtilitiesPlBean1> datas) {
        // Ignores null. Otherwise the inserted range starts at the previous size; for example, 6
        // items plus 4 gives positions 6 to 9.
        if (datas != null) {
            int positionStart = 0;
            try {
                positionStart = list.size();
            } catch (Exception e) {
                positionStart = 0;
            }
            try {
                // Appending before the notification keeps the count in step with the range. Any
                // exception is printed and the notification is skipped.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.utilities_plitem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 数据的绑定显示
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.text_name.setText(list.get(position).name);
        // Both the background and the text color are set in each branch, so a recycled chip shows
        // no leftover style from another row.
        if (list.get(position).isxz) {
            holder.text_name.setBackgroundResource(R.drawable.bzhs_lanse16);
            holder.text_name.setTextColor(Color.parseColor("#E92F15"));
        } else {
            holder.text_name.setBackgroundResource(R.drawable.bzhs_huisek16);
            holder.text_name.setTextColor(Color.parseColor("#444444"));
        }
        holder.text_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every chip before marking the clicked one, so only a single chip stays
                // selected.
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).isxz = false;
                }
                list.get(position).isxz = true;

                EventBus.getDefault().post(new UtilitiesEventBus(list.get(position).name));
                // A full refresh is needed because the chip that was selected before can be at any
                // position.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Redraws all rows after the shared list has been changed directly.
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
        TextView text_name;

        public ViewHolder(final View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
        }
    }
}
