/*
 * Wraps another RecyclerView adapter and adds an optional footer view after all of its items.
 * Positions below the inner item count go straight to the inner adapter. The one extra position is
 * given view type 1412, gets a holder built around footerview, and is never bound. Changes
 * reported by the inner adapter are forwarded through observer2.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class RecycleFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View footerview;

    public RecycleFooterAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        // observer2 is a field initializer, so it is already set when the constructor body
        // registers it.
        adapter.registerAdapterDataObserver(observer2);
    }

    public View getFooterview() {
        return footerview;
    }

    public void setFooterview(View footerview) {
        this.footerview = footerview;
    }

    /**
     * Positions pass through unchanged because the footer always sits after every inner item.
     */
    private RecyclerView.AdapterDataObserver observer2=new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart,itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Only the first and last positions are forwarded, as a single-item move, and
            // itemCount is not used.
            notifyItemMoved(fromPosition, toPosition);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1412 is the footer type returned by getItemViewType. The holder wraps the stored
        // footerview, so that view must be set before the footer is laid out.
        if (viewType==1412){
            return new RecyclerView.ViewHolder(footerview) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
        }else {
            return adapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer position is skipped, and every other position is bound by the inner adapter.
        // For example, with 5 inner items and a footer, positions 0 to 4 are bound and position 5
        // is left as is.
        if (this.footerview == null || position < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // The count is one higher only while a footer is set. setFooterview sends no change notice
        // itself.
        return adapter.getItemCount() + (footerview == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With no footer, every position keeps the inner adapter's type.
        if (footerview!=null&&position>=adapter.getItemCount()){
            return 1412;
        }
        return adapter.getItemViewType(position);
    }
}
