/*
 * Shows a list of songs as cover images in a RecyclerView and enlarges the row at
 * selectedPosition. Each bind loads the song's small picture. It then animates the row's layout to
 * 1.16 times scale if the row is selected, or back to 1.0 otherwise. When a listener is set, it
 * forwards clicks with the position and song. Callers change selectedPosition and must then rebind
 * the affected rows for the scaling to follow.
 */
package com.mirira.happysongs.adapter;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.guiying.module.common.glide.ImageLoader;
import com.guiying.module.common.utils.ContextUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.model.SongEntity;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class SongInfoAdapter extends RecyclerView.Adapter<SongInfoAdapter.MyHolder> {
    /**
     * Index of the enlarged row; it is read only during bind, so changing it shows nothing until
     * the old and new rows are rebound.
     */
    public int selectedPosition = 0;
    private OnItemClickListener onItemClickListener;
    private List<SongEntity> songs;

    public SongInfoAdapter(List<SongEntity> songs) {
        this.songs = songs;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(ContextUtils.getContext()).inflate(R.layout.item_song_info, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        final SongEntity song = songs.get(position);
        ImageLoader.load(song.getPic_s(), holder.iconView, R.drawable.loading2_bg);

        // Scale up the selected item, reset the others
        if (position == selectedPosition) {
            ViewCompat.animate(holder.itemLayout).setDuration(200).scaleX(1.16f).scaleY(1.16f).start();
        } else {
            // Zero duration snaps a recycled holder back at once, since its layout may still carry
            // the enlarged scale from an earlier row.
            ViewCompat.animate(holder.itemLayout).setDuration(0).scaleX(1.0f).scaleY(1.0f).start();
        }

        // The listener is read at bind time, so rows bound before setOnItemClickListener get no
        // click handler until they are rebound.
        if (onItemClickListener != null) {
            holder.itemView.setTag(song);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, position, (SongEntity) v.getTag());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, SongEntity songInfo);
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView iconView;

        public MyHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.rl_main_layout);
            iconView = itemView.findViewById(R.id.item_iv_icon);

            AutoUtils.autoSize(itemView, 2);
        }
    }

}
