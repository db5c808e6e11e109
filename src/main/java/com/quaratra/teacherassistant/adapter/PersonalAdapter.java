/*
 * Lists PersonaalBean names, where isxz marks the single selected entry in red. Clicking a name
 * clears isxz on every item, marks the clicked one, posts a CityEventBus with "1" and the name,
 * and redraws all rows so the old selection loses its color. The list is the caller's own
 * instance, and setData appends to it and notifies only the new range.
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
import com.quaratra.teacherassistant.eventbus.CityEventBus;
import com.quaratra.teacherassistant.javabean.PersonaalBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PersonalAdapter extends RecyclerView.Adapter<PersonalAdapter.ViewHolder> {
    /**
     * The list shared with the caller. It must be non-null for getItemCount.
     */
    private List<PersonaalBean> list;
    private Context context;

    public PersonalAdapter(List<PersonaalBean> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<PersonaalBean> datas) {
        // A null argument is skipped. For a non-null one, the insert starts at the old size, or at
        // 0 if reading the size throws.
        if (datas != null) {
            int positionStart = 0;
            try {
                positionStart = list.size();
            } catch (Exception e) {
                positionStart = 0;
            }
            try {
                // The list grows first so that the notified range lies within the new count. For
                // example, 3 rows plus 2 gives positions 3 and 4. Failures are printed and not
                // rethrown.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.personalinformation_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 数据的绑定显示
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.text_name.setText(list.get(position).name);
        // Both branches set the color, because a recycled holder still keeps the color from its
        // previous row.
        if (list.get(position).isxz) {
            holder.text_name.setTextColor(Color.parseColor("#E92F15"));
        } else {
            holder.text_name.setTextColor(Color.parseColor("#ff666666"));
        }
        holder.text_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every item so the click leaves exactly one selected.
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).isxz = false;
                }
                list.get(position).isxz = true;

                // The "1" here differs from the "2" that the city list posts, so the two lists can
                // be told apart on the same event type.
                EventBus.getDefault().post(new CityEventBus("1", list.get(position).name));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes all rows after outside changes to the shared list.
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
