/*
 * Holds one titled row in a RecyclerView, caching the TextView with id title so setTitle can
 * change its text without a fresh lookup.
 */
package com.mirira.happysongs.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mirira.happysongs.R;

public class AgendaItemViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;

    public AgendaItemViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.title);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }
}
