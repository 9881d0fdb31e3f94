/*
 * Subclasses supply the counts and the per-kind holders. getItemCount sums the section sizes, and
 * locate turns a flat position into a section and an index, which getItemViewType and
 * onBindViewHolder use to pick the header, item or footer hook. Each lookup walks the sections and
 * calls the count hooks again, so those hooks run many times per layout and should be cheap.
 */
package com.mirira.happysongs.widget.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter of sections, each laid out as a header, its items, then an optional footer. Positions
 * are mapped to sections on every call, so subclasses may change their counts at any time.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns only these three values, so createItemViewHolder always receives
     * TYPE_ITEM and subclasses cannot add item types through it.
     */
    private static final int TYPE_SECTION_HEADER = -1;
    private static final int TYPE_SECTION_FOOTER = -2;
    private static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F createFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindHeaderViewHolder(H holder, int section);

    protected abstract void bindFooterViewHolder(F holder, int section);

    protected abstract void bindItemViewHolder(VH holder, int section, int position);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += sectionSize(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] == -1) {
            return TYPE_SECTION_HEADER;
        }
        // The index equals the item count only in the slot after the last item, which sectionSize
        // adds only when hasFooterInSection is true. Example: 2 items and a footer give size 4,
        // with indices -1, 0, 1 and 2, where 2 is the footer.
        if (place[1] == getItemCountForSection(place[0])) {
            return TYPE_SECTION_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return createHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return createFooterViewHolder(parent, viewType);
        }
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The casts hold because onCreateViewHolder built each holder with the hook for the same type;
     * a hook that returns a different class causes a ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        int type = getItemViewType(position);
        if (type == TYPE_SECTION_HEADER) {
            bindHeaderViewHolder((H) holder, place[0]);
        } else if (type == TYPE_SECTION_FOOTER) {
            bindFooterViewHolder((F) holder, place[0]);
        } else {
            bindItemViewHolder((VH) holder, place[0], place[1]);
        }
    }

    private int sectionSize(int section) {
        return 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
    }

    /**
     * Returns {section, index}: index -1 is the header, index == item count the footer.
     */
    private int[] locate(int position) {
        int rest = position;
        for (int section = 0; section < getSectionCount(); section++) {
            int size = sectionSize(section);
            // Example: for sections of sizes 3 and 4, position 5 skips the first section (rest
            // becomes 2), falls in the second and returns {1, 1}, that section's item 1.
            if (rest < size) {
                return new int[]{section, rest - 1};
            }
            rest -= size;
        }
        // Reached only when the position is at or past the total count; with zero sections, every
        // position ends here.
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }
}
