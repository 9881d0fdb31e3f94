/*
 * Feeds a sectioned RecyclerView from two lists of DownloadInfo: section 0 is backed by firstList,
 * and when mode is not 0 a second section is backed by secondList. The base adapter asks for
 * section and item counts, then calls the create and bind methods, which inflate the header, item
 * and footer layouts and fill each item from the list chosen by section number. updateItem maps an
 * audio hash to an adapter position, counting one header and one footer per section, and asks the
 * base class to redraw that row. The lists are stored by reference, so changes made to them are
 * seen on the next count, bind or lookup.
 */
package com.mirira.happysongs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirira.happysongs.R;
import com.mirira.happysongs.adapter.viewholders.CountFooterViewHolder;
import com.mirira.happysongs.adapter.viewholders.CountHeaderViewHolder;
import com.mirira.happysongs.adapter.viewholders.CountItemViewHolder;
import com.mirira.happysongs.model.DownloadInfo;
import com.mirira.happysongs.widget.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.List;

public class CountSectionAdapter extends SectionedRecyclerViewAdapter<CountHeaderViewHolder, CountItemViewHolder, CountFooterViewHolder> {
    /**
     * Backs section 0 in both modes; counting, binding and lookup read it directly and never copy
     * it.
     */
    protected List<DownloadInfo> firstList;
    /**
     * Backs section 1, which exists only when mode is not 0; in mode 0 its contents are never
     * shown.
     */
    protected List<DownloadInfo> secondList;
    protected Context context = null;

    /**
     * Read on every count, bind and lookup, so a change takes effect the next time each of those
     * runs.
     */
    public int mode = 0;// 0时只有一个分组，否则有两个分组

    public CountSectionAdapter(Context context, List<DownloadInfo> firstList, List<DownloadInfo> secondList) {
        this.context = context;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, DownloadInfo downloadInfo);
    }

    @Override
    protected int getItemCountForSection(int section) {
        // Any section other than 1 reports firstList's size. size() is called directly, so the
        // list for a requested section must be non-null.
        if (section == 1) {
            return secondList.size();
        } else {
            return firstList.size();
        }
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        // Every section gets a footer, and findPositionByHash depends on this: each section takes
        // its item count plus two rows.
        return true;
    }

    @Override
    protected int getSectionCount() {
        if (mode == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    @Override
    protected CountHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutInflater().inflate(R.layout.view_count_header, parent, false);
        return new CountHeaderViewHolder(view);
    }

    @Override
    protected CountFooterViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutInflater().inflate(R.layout.view_count_footer, parent, false);
        return new CountFooterViewHolder(view);
    }

    @Override
    protected CountItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutInflater().inflate(R.layout.view_count_item, parent, false);
        return new CountItemViewHolder(view);
    }

    @Override
    protected void bindHeaderViewHolder(CountHeaderViewHolder holder, int section) {
        // Section numbers are zero-based and the title is one-based, so section 0 shows "Section
        // 1". The footer below follows the same rule.
        holder.setTitle("Section " + (section + 1));
    }

    @Override
    protected void bindFooterViewHolder(CountFooterViewHolder holder, int section) {
        holder.setCount("Footer " + (section + 1));
    }

    @Override
    protected void bindItemViewHolder(CountItemViewHolder holder, int section, int position) {
        // The item is chosen by section: section 0 reads firstList, and section 1 reads secondList
        // only outside mode 0. position is the index within that section's list.
        if (mode == 0) {
            if (section == 0) {
                if (firstList != null && firstList.size() > 0) {
                    DownloadInfo downloadInfo = firstList.get(position);
                    if (downloadInfo != null) {
                        holder.bind(downloadInfo);
                        // The handler is attached only when a listener exists at bind time, so
                        // rows bound before setOnItemClickListener get one only when rebound. The
                        // tag carries the entity, so the handler passes on the item the view
                        // currently shows.
                        if (itemClickListener != null) {
                            holder.itemView.setTag(downloadInfo);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemClickListener.onItemClick(v, (DownloadInfo) v.getTag());
                                }
                            });
                        }
                    }
                }
            }
        } else {
            if (section == 0) {
                if (firstList != null && firstList.size() > 0) {
                    DownloadInfo downloadInfo = firstList.get(position);
                    if (downloadInfo != null) {
                        holder.bind(downloadInfo);
                        if (itemClickListener != null) {
                            holder.itemView.setTag(downloadInfo);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemClickListener.onItemClick(v, (DownloadInfo) v.getTag());
                                }
                            });
                        }
                    }
                }
            } else if (section == 1) {
                if (secondList != null && secondList.size() > 0) {
                    DownloadInfo downloadInfo = secondList.get(position);
                    if (downloadInfo != null) {
                        holder.bind(downloadInfo);
                        if (itemClickListener != null) {
                            holder.itemView.setTag(downloadInfo);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemClickListener.onItemClick(v, (DownloadInfo) v.getTag());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    //根据hash定位条目
    public void updateItem(String hash) {
        // A null or empty hash cannot match any item, so the method returns before searching.
        if (hash == null || hash.equals("")) {
            return;
        }

        int position = findPositionByHash(hash);
        // -1 means no match or a null list. Position 0 is the first header, and it is also what
        // mode 0 returns when nothing matches, so notifyItemChanged is called only for positions above 0.
        if (position != -1) {
            if (position != 0) {
                notifyItemChanged(position);
            }

        }
    }

    /**
     * Returns the adapter position of the first item whose audio hash equals hash, scanning
     * firstList and then secondList. Item i of section 0 sits at i + 1, just after the header at
     * 0.
     */
    private int findPositionByHash(String hash) {
        int firstSize = 0;
        int secondSize = 0;
        int firstPosition = -1;
        int secondPosition = -1;
        if (mode == 0) {
            if (firstList == null) {
                return -1;
            }

            firstSize = firstList.size();
            for (int i = 0; i < firstSize; i++) {
                DownloadInfo downloadInfo = firstList.get(i);
                String itemHash = downloadInfo.getAudioInfo().getHash();
                if (itemHash.equals(hash)) {
                    firstPosition = i;
                    break;
                }
            }
            // 未找到时返回0
            return firstPosition + 1;
        } else {
            if (firstList == null) {
                return -1;
            }
            firstSize = firstList.size();
            for (int i = 0; i < firstSize; i++) {
                DownloadInfo downloadInfo = firstList.get(i);
                String itemHash = downloadInfo.getAudioInfo().getHash();
                if (itemHash.equals(hash)) {
                    firstPosition = i;
                    break;
                }
            }

            if (secondList == null) {
                return -1;
            }
            secondSize = secondList.size();
            for (int i = 0; i < secondSize; i++) {
                DownloadInfo downloadInfo = secondList.get(i);
                String itemHash = downloadInfo.getAudioInfo().getHash();
                if (itemHash.equals(hash)) {
                    secondPosition = i;
                    break;
                }
            }

            // A position is returned only when exactly one list has entries, or when both do and
            // the hash is in exactly one of them. A hash in both lists or in neither, or two empty
            // lists, gives -1. With one non-empty list and no match, the result is 0. An empty
            // first section still has its header and footer.
            if (firstSize == 0 && secondSize > 0) {
                // With firstList empty, section 0 is only its header (0) and footer (1), and the
                // second header is at 2, so secondList index 0 maps to position 3.
                return secondPosition == -1 ? 0 : secondPosition + 3;
            } else if (firstSize > 0 && secondSize == 0) {
                return firstPosition + 1;
            } else if (firstSize > 0 && secondSize > 0) {
                // Example: with three items in firstList the layout is header 0, items 1 to 3,
                // footer 4 and second header 5. A match at secondList index 1 then returns 3 + 2 +
                // 1 + 1 = 7.
                if (firstPosition == -1 && secondPosition != -1) {
                    // 跳过第一组的头、条目、尾以及第二组的头
                    return firstSize + 2 + secondPosition + 1;
                } else if (firstPosition != -1 && secondPosition == -1) {
                    return firstPosition + 1;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Shared by the click handler of every bound row; while it is null, newly bound rows get no
     * handler.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
