/*
 * Lists download entries in a RecyclerView, each with a cover image, a download overlay with
 * progress, and a selection mark. Binding reads each entry's state from the shared
 * DownloadStatusManager by its download hash, so the adapter keeps only the list and the listener.
 * When a download changes, callers pass the audio hash to updateItem, which rebinds just the first
 * matching row. Clicks go to the listener with the DownloadInfo stored in the row's tag.
 */
package com.mirira.happysongs.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guiying.module.common.glide.ImageLoader;
import com.guiying.module.common.utils.ContextUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.libs.download.constant.DownloadTaskConstant;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.MyHolder> {
    final static float DEFAULT_SCALE = 3f;
    final static int REFERENCE_WIDTH = 1920;
    final static int REFERENCE_HEIGHT = 1080;
    private OnItemClickListener onItemClickListener;
    /**
     * Held by reference, not copied, so callers that change this list must also notify the
     * adapter.
     */
    private List<DownloadInfo> downloads;

    public SongsAdapter(List<DownloadInfo> downloads) {
        this.downloads = downloads;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(ContextUtils.getContext()).inflate(R.layout.item_songs, parent, false);
        return new MyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        final DownloadInfo downloadInfo = downloads.get(position);
        holder.bind(downloadInfo);


        // Wired only when a listener is set before binding; the entry is stored in the tag and
        // read back on click, so the handler follows the holder's current item.
        if (onItemClickListener != null) {
            holder.itemView.setTag(downloadInfo);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, (DownloadInfo) v.getTag());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * Null or empty hashes are ignored, and a hash with no matching row does nothing, so updates
     * for entries outside this list are dropped.
     */
    public void updateItem(String hash) {
        if (hash == null || hash.equals("")) return;
        int position = findPositionByHash(hash);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Linear scan returning the first index whose audio hash equals the given one, or -1 if the
     * list is null or nothing matches. It matches on the audio info hash, not on the download hash
     * that bind uses to read the state. Each entry's audio info and hash must be non-null, since
     * equals is called on them.
     */
    private int findPositionByHash(String hash) {
        if (downloads == null) return -1;
        int size = downloads.size();
        for (int i = 0; i < size; i++) {
            DownloadInfo downloadInfo = downloads.get(i);
            if (downloadInfo.getAudioInfo().getHash().equals(hash)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, DownloadInfo downloadInfo);
    }


    public class MyHolder extends RecyclerView.ViewHolder {
        public LinearLayout downloadContainer;
        public ProgressBar progressBar;
        public ImageView iconView;
        public ImageView selectIcon;
        public TextView statusText;

        public MyHolder(View itemView) {
            super(itemView);

            downloadContainer = itemView.findViewById(R.id.item_lin_download);
            progressBar = itemView.findViewById(R.id.item_progress);
            statusText = itemView.findViewById(R.id.item_tv_msg);
            iconView = itemView.findViewById(R.id.item_iv_icon);
            selectIcon = itemView.findViewById(R.id.item_select_iv);
            AutoUtils.autoSize(itemView, 1);

        }

        /**
         * Sets the overlay in two passes: first by download state alone, then refined by the audio
         * status and file size, so the later steps override the earlier ones.
         */
        public void bind(DownloadInfo downloadInfo) {
            AudioInfo audioInfo = downloadInfo.getAudioInfo();
            int state = DownloadStatusManager.getInstance().getStatus(downloadInfo.getDHash());
            if (state == DownloadTaskConstant.WAIT.getValue()) {
                downloadContainer.setVisibility(View.VISIBLE);
                downloadContainer.setBackgroundResource(R.drawable.wdeg_bg_jdt);
                progressBar.setVisibility(View.GONE);
                statusText.setText("等待下载");
                statusText.setVisibility(View.VISIBLE);
            } else if (state == DownloadTaskConstant.DOWNLOADING.getValue()) {
                downloadContainer.setVisibility(View.VISIBLE);
                downloadContainer.setBackgroundResource(R.drawable.wdeg_bg_jdt);
                progressBar.setVisibility(View.GONE);
                statusText.setText("点击暂停");
                statusText.setVisibility(View.GONE);
            } else {
                downloadContainer.setVisibility(View.VISIBLE);
                downloadContainer.setBackgroundResource(R.drawable.wdeg_btn_zt);
                progressBar.setVisibility(View.GONE);
                statusText.setText("点击继续下载");
                statusText.setVisibility(View.GONE);
            }

            ImageLoader.load(audioInfo.getPic_s(), iconView, R.drawable.loading2_bg);

            // Status 2 hides the whole overlay, overriding the state branch above.
            if (audioInfo.getStatus() == 2) {
                downloadContainer.setVisibility(View.GONE);
            } else {
                downloadContainer.setVisibility(View.VISIBLE);
                long currentSize = downloadInfo.getDownloadedSize();
                long maxSize = audioInfo.getFileSize();
                // A non-positive file size gives no usable percentage, so the bar is hidden and
                // zeroed instead.
                if (maxSize > 0) {
                    // Float division keeps the fraction: 512 of 2048 bytes gives 0.25 times 100,
                    // so 25, where integer division would give 0. The cast truncates, so 2047 of
                    // 2048 shows 99.
                    int progress = (int) (currentSize / (float) maxSize * 100);
                    // The bar is visible only while downloading. Waiting shows the waiting text
                    // instead, and any other state shows the continue background with no bar.
                    if (state == DownloadTaskConstant.DOWNLOADING.getValue()) {
                        downloadContainer.setBackgroundResource(R.drawable.wdeg_bg_jdt);
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (state == DownloadTaskConstant.WAIT.getValue()) {
                        downloadContainer.setVisibility(View.VISIBLE);
                        downloadContainer.setBackgroundResource(R.drawable.wdeg_bg_jdt);
                        progressBar.setVisibility(View.GONE);
                        statusText.setText("等待下载");
                        statusText.setVisibility(View.VISIBLE);
                    } else {
                        downloadContainer.setBackgroundResource(R.drawable.wdeg_btn_zt);
                        progressBar.setVisibility(View.GONE);
                    }
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }

            // Check status 2 shows the selection mark at full colour, 1 hides it and cuts the icon
            // to 0.2 saturation, and any other value clears both. Every branch sets the filter, so
            // recycled views do not keep an old tint.
            if (audioInfo.getCheckStatus() == 2) {
                selectIcon.setVisibility(View.VISIBLE);
                iconView.setColorFilter(null);
            } else if (audioInfo.getCheckStatus() == 1) {
                selectIcon.setVisibility(View.GONE);
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0.2f);
                iconView.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
                selectIcon.setVisibility(View.GONE);
                iconView.setColorFilter(null);
            }
        }
    }
}
