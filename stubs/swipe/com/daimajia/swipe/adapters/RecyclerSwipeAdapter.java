/*
 * Stand-in for the swipe library's RecyclerSwipeAdapter (com.daimajia.swipe), which no registry
 * serves: a RecyclerView adapter whose item manager (field name as the callers spell it) tracks
 * the bound SwipeLayouts so that they can be closed together.
 */
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public class ItemManager {
        private final Set<SwipeLayout> shownLayouts = new HashSet<>();

        public void bindView(View itemView, int position) {
            SwipeLayout layout = itemView.findViewById(getSwipeLayoutResourceId(position));
            if (layout == null)
                throw new IllegalStateException("No SwipeLayout with the id of getSwipeLayoutResourceId");
            shownLayouts.add(layout);
        }

        public void removeShownLayouts(SwipeLayout layout) {
            shownLayouts.remove(layout);
        }

        public void closeAllItems() {
            for (SwipeLayout layout : shownLayouts)
                layout.close();
        }
    }
}
