/*
 * Shows WorkZfyBean entries in a RecyclerView, one work_item row each with the entry's content and
 * addtime. The adapter keeps the caller's list itself. setData grows that same list and reports
 * only the new range. Rows are bound by position straight from it.
 */
package com.quaratra.teacherassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.teacherassistant.R;
import com.quaratra.teacherassistant.javabean.WorkZfyBean;

import java.util.List;

/**
 * The user's blessings: each one's text and time.
 */
public class WorkzfyAdapter extends RecyclerView.Adapter<WorkzfyAdapter.ViewHolder> {
    /**
     * The caller's list, used as given and grown in place by setData, so it has to be non-null and
     * allow addAll.
     */
    private List<WorkZfyBean> list;
    private Context context;

    public WorkzfyAdapter(List<WorkZfyBean> datas, Context context) {
        this.list = datas;
        this.context = context;
    }

    /**
     * 添加数据
     */
    public void setData(List<WorkZfyBean> datas) {
        if (datas != null) {
            // The old size is where the new rows start. With 10 rows and 5 new ones, positions 10
            // to 14 are reported as inserted, and the existing rows are not rebound.
            int positionStart = list.size();
            list.addAll(datas);
            notifyItemRangeInserted(positionStart, datas.size());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.text_context.setText(list.get(position).content);
        holder.text_time.setText(list.get(position).addtime);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_context;
        TextView text_time;

        public ViewHolder(final View itemView) {
            super(itemView);
            text_context = itemView.findViewById(R.id.text_context);
            text_time = itemView.findViewById(R.id.text_time);
        }
    }
}
