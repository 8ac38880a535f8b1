/*
 * Maps titled sections onto one RecyclerView position space: an optional header at 0, then each
 * section's title row followed by its items, then an optional footer last. Each Section stores its
 * start position. updateSectionOffsets recomputes these in order whenever a section's title or
 * items change, and getItemAt walks the sections to map a position back to a header, footer,
 * section or item. Subclasses build and bind the regular items, while the base class binds section
 * titles and leaves header and footer holders unbound.
 */
package com.talvenix.sportsprofile.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.R;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows items grouped in titled sections, with an optional header and footer.
 * View types: -2 header, -3 footer, -4 section title, -1 missing item, 0 regular item.
 */
public abstract class SectionedAdapter<T extends ParseObject> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each is shown only while non-null, and both are dropped on detach.
     */
    private View header, footer;

    private ArrayList<Section> sections = new ArrayList<Section>(){};

    /**
     * With a header, a titled section A of 2 items and a titled section B of 3: A runs from 1 to 4
     * and B from 4 to 8, the footer sits at 8, and the count is 9.
     */
    private void updateSectionOffsets() {
        int startPosition = hasHeader() ? 1 : 0;
        for (Section section : sections) {
            section.setStartPosition(startPosition);
            startPosition = section.getEndPosition();
        }
    }

    @Override
    public final int getItemCount() {
        int count = hasHeader() ? 1 : 0;
        for (Section section : sections) {
            count += section.getTotalCount();
        }
        if (hasFooter()) count++;
        return count;
    }

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType);

    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.section, parent, false);
        return new SectionHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader()) {
            return -2;
        }
        // The footer is checked before the items, so the last position never reaches the section
        // lookup.
        if (hasFooter() && position == getItemCount() - 1) {
            return -3;
        }
        Object item = getItemAt(position);
        // -1 means no section covers the position, or the item stored there is null.
        if (item == null) {
            return -1;
        } else if (item instanceof SectionedAdapter.Section) {
            return -4;
        } else {
            return 0;
        }
    }

    /**
     * setTitle and setItems each recompute offsets and notify. The returned index is what
     * setSectionItems expects.
     */
    public final int addSection(String title, List<T> data) {
        Section newSection = new Section();
        sections.add(newSection);
        newSection.setTitle(title);
        newSection.setItems(data);
        return sections.size() - 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -2) {
            // The header view itself is wrapped, so the same view is reused as is.
            return new StaticHolder(header);
        } else if (viewType == -3) {
            return new StaticHolder(footer);
        } else if (viewType == -4) {
            return createSectionHolder(parent, viewType);
        } else {
            // Besides 0, the missing-item type -1 also reaches createItemHolder.
            return createItemHolder(parent, viewType);
        }
    }

    public final void setSectionItems(int sectionIndex, List<T> items) {
        Section section = sections.get(sectionIndex);
        section.setItems(items);
    }

    public void bindSectionHeader(RecyclerView.ViewHolder untypedHolder, Section section) {
        SectionHolder holder = (SectionHolder) untypedHolder;
        holder.titleView.setText(section.getTitle());
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Header, footer and missing rows are never bound.
        if (type == -2 || type == -3 || type == -1) {
            return;
        } else if (type == -4) {
            bindSectionHeader(holder, (Section) getItemAt(position));
        } else {
            bindItem(holder, getItem(position));
        }
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // With both views dropped, hasHeader becomes false and every section position shifts down
        // by one at the next offset update.
        header = null;
        footer = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public abstract void bindItem(RecyclerView.ViewHolder untypedHolder, T object);

    public final boolean hasHeader() {
        return header != null;
    }

    public final boolean hasFooter() {
        return footer != null;
    }

    protected final Object getItemAt(int position) {
        if (position == 0 && hasHeader()) {
            return header;
        }
        if (hasFooter() && position == getItemCount() - 1) {
            return footer;
        }
        for (Section section : sections) {
            if (section.containsPosition(position)) {
                // The title row exists only when hasTitle holds; otherwise the start position
                // holds the first item.
                if (section.hasTitle() && section.getStartPosition() == position) {
                    return section;
                }
                return section.getItem(position);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public final T getItem(int position) {
        try {
            // T's bound is ParseObject, so the cast checks against ParseObject. A header view or a
            // Section at this position throws here, and the method returns null.
            return (T) getItemAt(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearSections() {
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * An inner class, so changing it can recompute the outer offsets and notify the outer adapter.
     */
    final class Section {

        private String title;
        private List<T> items = new ArrayList<>();
        private int startPosition;

        int getStartPosition() {
            return startPosition;
        }

        void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }

        void setTitle(String title) {
            this.title = title;
            updateSectionOffsets();
            notifyDataSetChanged();
        }

        void setItems(List<T> items) {
            if (items != null) {
                // The caller's list is kept by reference, not copied.
                this.items = items;
            } else {
                // A null argument empties the list held until now, which may be an earlier
                // caller's list.
                this.items.clear();
            }
            updateSectionOffsets();
            notifyDataSetChanged();
        }

        int getEndPosition() {
            return startPosition + getTotalCount();
        }

        boolean containsPosition(int position) {
            return getStartPosition() <= position && position < getEndPosition();
        }

        T getItem(int position) {
            return items.get(toItemIndex(position));
        }

        String getTitle() {
            return title;
        }

        int toItemIndex(int position) {
            // With start 4 and a title, position 6 maps to item index 1.
            return position - getStartPosition() - (hasTitle() ? 1 : 0);
        }

        boolean hasTitle() {
            // A section with no items shows no title, so an empty section takes up no rows.
            return !TextUtils.isEmpty(title) && !items.isEmpty();
        }

        int getItemCount() {
            return items.size();
        }

        int getTotalCount() {
            return getItemCount() + (hasTitle() ? 1 : 0);
        }
    }

    static class SectionHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public SectionHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    static class StaticHolder extends RecyclerView.ViewHolder {

        public StaticHolder(View itemView) {
            super(itemView);
        }
    }

}
