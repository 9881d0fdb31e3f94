/*
 * Binds one download entry into a row: cover image, a download overlay with a progress bar, and a
 * selection mark. The state comes from the shared DownloadStatusManager by download hash. The
 * audio status, file size and check status then refine the overlay and the icon tint. Unlike the
 * holder in SongsAdapter, it does not change the overlay background or the status text's
 * visibility.
 */
package com.mirira.happysongs.adapter.viewholders;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guiying.module.common.glide.ImageLoader;
import com.mirira.happysongs.R;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.libs.download.constant.DownloadTaskConstant;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.zhy.autolayout.utils.AutoUtils;

public class CountItemViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout downloadContainer;
    public ProgressBar progressBar;
    public ImageView iconView;
    public ImageView selectIcon;
    public TextView statusText;

    public CountItemViewHolder(View itemView) {
        super(itemView);

        downloadContainer = itemView.findViewById(R.id.item_lin_download);
        progressBar = itemView.findViewById(R.id.item_progress);
        statusText = itemView.findViewById(R.id.item_tv_msg);
        iconView = itemView.findViewById(R.id.item_iv_icon);
        selectIcon = itemView.findViewById(R.id.item_select_iv);
        AutoUtils.autoSize(itemView, 2);

    }

    public void bind(DownloadInfo downloadInfo) {
        AudioInfo audioInfo = downloadInfo.getAudioInfo();
        // The state only picks the status text here; the bar visibility set in this block is
        // overwritten below whenever the overlay is shown.
        int state = DownloadStatusManager.getInstance().getStatus(downloadInfo.getDHash());
        if (state == DownloadTaskConstant.WAIT.getValue()) {
            downloadContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusText.setText("等待下载");
        } else if (state == DownloadTaskConstant.DOWNLOADING.getValue()) {
            downloadContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusText.setText("点击暂停");
        } else {
            downloadContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusText.setText("点击继续下载");
        }

        ImageLoader.load(audioInfo.getPic_s(), iconView, R.drawable.loading2_bg);

        if (audioInfo.getStatus() == 2) {
            downloadContainer.setVisibility(View.GONE);
        } else {
            downloadContainer.setVisibility(View.VISIBLE);
            long currentSize = downloadInfo.getDownloadedSize();
            long maxSize = audioInfo.getFileSize();
            // Progress is the downloaded share as a truncated percentage: 300 of 1200 bytes gives
            // 0.25 times 100, so 25. A non-positive size hides the bar and resets it to 0.
            if (maxSize > 0) {
                progressBar.setVisibility(View.VISIBLE);
                int progress = (int) (currentSize / (float) maxSize * 100);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        // Check status 2 shows the mark with no filter, 1 hides it and cuts the icon to 0.2
        // saturation, and other values clear both. Each branch sets the filter, so recycled rows
        // lose an old tint.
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
