/*
 * Wraps a footer row view for a RecyclerView; it caches no child views and keeps no state.
 */
package com.mirira.happysongs.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CountFooterViewHolder extends RecyclerView.ViewHolder {
    public CountFooterViewHolder(View itemView) {
        super(itemView);
    }

    public void setCount(String count) {
    }
}
