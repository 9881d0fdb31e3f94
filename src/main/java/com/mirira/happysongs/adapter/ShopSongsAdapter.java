/*
 * Binds SongEntity rows into RecyclerView items, each showing a cover image loaded from pic_s and
 * a price label worked out from pic_sh and playurl. The adapter keeps its own copy of the song
 * list, taken at construction. A click listener set before binding receives the tapped song
 * through the row's tag.
 */
package com.mirira.happysongs.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.guiying.module.common.glide.ImageLoader;
import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.model.SongEntity;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopSongsAdapter extends RecyclerView.Adapter<ShopSongsAdapter.MyHolder> {
    public interface OnItemClickListener {
        void onItemClick(View itemView, SongEntity songEntity);
    }

    static final int FULL_HD_WIDTH = 1920;
    private List<SongEntity> songs = new ArrayList<>();

    /**
     * Copies the elements into the private list, so later changes to the caller's list are not
     * seen by the adapter.
     */
    public ShopSongsAdapter(List<SongEntity> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ContextUtils.getContext()).inflate(R.layout.item_shop_songs, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        SongEntity song = songs.get(position);

        ImageLoader.load(song.getPic_s(), holder.coverImage, R.drawable.loading_bg);

        // pic_sh的第三项为价格，缺省198
        String pricePic = song.getPic_sh();
        // This price is used when pic_sh is empty or has fewer than three comma-separated items.
        double oldPrice = 198.00;
        if (!StringUtils.isEmpty(pricePic)) {
            String[] priceArray = pricePic.split(",");
            if (priceArray.length >= 3) {
                // Example: pic_sh "a,b,35" gives 35, shown as ¥35.00. toInt returns an int, so the
                // price is a whole number before it is formatted.
                oldPrice = StringUtils.toInt(priceArray[2]);
            }
        }

        String playUrl = song.getPlayurl();
        // playurl is read as an integer: a result of 2 shows the free label, and any other result
        // shows the price.
        int isFree = StringUtils.toInt(playUrl);
        if (isFree == 2) {
            // Both branches set the layout visible, so a recycled row never keeps an older
            // visibility.
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.priceText.setText("免费");
        } else {
            holder.priceLayout.setVisibility(View.VISIBLE);
            // %.2f uses the default locale, so the decimal separator follows the device settings.
            holder.priceText.setText("¥" + String.format("%.2f", oldPrice));
        }

        if (itemClickListener != null) {
            holder.itemView.setTag(song);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, (SongEntity) v.getTag());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public RelativeLayout priceLayout;
        public TextView priceText;

        public MyHolder(View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.item_iv_icon);
            priceLayout = itemView.findViewById(R.id.rel_price);
            priceText = itemView.findViewById(R.id.tv_price);

            AutoUtils.autoSize(itemView, 1);
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
