/*
 * Lists PersonalCityBean rows, each showing a name and an szm label. isxs controls whether the
 * label is visible, and isxz marks the one selected row with a blue name. Clicking a name clears
 * isxz on every item, sets it on the clicked one, posts a CityEventBus with "2" and that name, and
 * then redraws every row. The adapter keeps the list instance the caller passed in rather than a
 * copy, so setData appends into the caller's own list.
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
import com.quaratra.teacherassistant.javabean.PersonalCityBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
    /**
     * The caller's list, not a copy. getItemCount calls size on it, so it must not be null.
     */
    private List<PersonalCityBean> list;
    private Context context;

    public CityAdapter(List<PersonalCityBean> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<PersonalCityBean> datas) {
        // A null argument is ignored and nothing is notified.
        if (datas != null) {
            int positionStart = 0;
            try {
                // The old size is where the new rows start. With 5 rows and 3 added, the
                // notification covers positions 5 to 7. If size throws, the start falls back to 0.
                positionStart = list.size();
            } catch (Exception e) {
                positionStart = 0;
            }
            try {
                // The rows are added before the notification, so the item count already includes
                // them. If addAll throws, the exception is printed and no notification is sent.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.personalinformation_item1, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 数据的绑定显示
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.text_name.setText(list.get(position).name);
        holder.text_szm.setText(list.get(position).szm);
        if (list.get(position).isxs) {
            holder.text_szm.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the hidden label still takes up its space.
            holder.text_szm.setVisibility(View.INVISIBLE);
        }
        if (list.get(position).isxz) {
            holder.text_name.setTextColor(Color.parseColor("#4881ED"));
        } else {
            holder.text_name.setTextColor(Color.parseColor("#ff666666"));
        }
        holder.text_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every row first, so at most one item is selected after a click.
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).isxz = false;
                }
                list.get(position).isxz = true;
                EventBus.getDefault().post(new CityEventBus("2", list.get(position).name));
                // A full refresh is needed because the row that was selected before, at any
                // position, must also be redrawn in gray.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * For callers that change the shared list directly and need every row redrawn.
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
        TextView text_szm;

        public ViewHolder(final View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
            text_szm = itemView.findViewById(R.id.text_szm);
        }
    }
}
