/*
 * A grid recycler view whose column count follows its measured width, and which can redraw the
 * publication holders currently on screen. The constructor sets a 320dp target item width in
 * pixels and a GridLayoutManager starting at one span, and each onMeasure recomputes the span.
 * getVisibleViewHolders collects the holders between the first and last visible positions;
 * updatePublicationState refreshes those showing one publication, and refreshVisibleHolders
 * refreshes them all.
 */
package com.dratazo.viewer.activity.publications.publications.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;

import app.publications.PublicationViewHolder;

public class PublicationsRecyclerView extends RecyclerView {
    
    /**
     * Target column width in pixels; at 0 onMeasure leaves the span count as it is.
     */
    public int itemWidth = 0;
    public GridLayoutManager layoutManager;
    
    public PublicationsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // 320dp converted to pixels and rounded; at density 2.0 this is 640 px.
        itemWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, context.getResources().getDisplayMetrics()));
        
        setLayoutManager(layoutManager = new GridLayoutManager(context, 1));
        // With a cache size of 0, views scrolled off screen skip the position-keyed view cache and
        // go straight to the recycled pool.
        setItemViewCacheSize(0);
        setItemAnimator(new DefaultItemAnimator());
    }
    
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        
        if (this.layoutManager != null && itemWidth > 0) {
            int width = getMeasuredWidth();
            int padding = getPaddingLeft() + getPaddingRight();
            
            // As many item-width columns as fit, at least one
            int spanCountHorizontal = Math.max(1, (width - padding) / itemWidth);
            
            // Example: width 1400, padding 40, itemWidth 640 gives 1360 / 640 = 2 columns; width
            // 600 gives 0, raised to 1.
            layoutManager.setSpanCount(spanCountHorizontal);
        }
    }
    
    private ArrayList<PublicationViewHolder> getVisibleViewHolders() {
        ArrayList<PublicationViewHolder> holders = new ArrayList<>();
        
        if (layoutManager != null) {
            // Starting at -1 means that if either lookup throws or reports no position (-1), the
            // loop below runs zero times and an empty list is returned.
            int firstVisible = -1;
            int lastVisible = -1;
            
            try {
                firstVisible = layoutManager.findFirstVisibleItemPosition();
            } catch (Exception ignored) {
            }
            
            try {
                lastVisible = layoutManager.findLastVisibleItemPosition();
            } catch (Exception ignored) {
            }
            
            for (int i = firstVisible; i > -1 && i <= lastVisible; i++) {
                // Returns null for positions with no laid-out holder, and those are skipped; every
                // holder is cast to PublicationViewHolder.
                PublicationViewHolder holder = (PublicationViewHolder) findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holders.add(holder);
                }
            }
        }
        
        return holders;
    }
    
    public void updatePublicationState(PSCPublication publication) {
        ArrayList<PublicationViewHolder> holders = getVisibleViewHolders();
        
        for (PublicationViewHolder holder : holders) {
            // Holders without a publication are skipped, and a match uses isEqual rather than
            // reference identity.
            if (holder.publication != null && publication.isEqual(holder.publication)) {
                holder.refreshState();
            }
        }
    }
    
    public void refreshVisibleHolders() {
        ArrayList<PublicationViewHolder> holders = getVisibleViewHolders();
        
        for (PublicationViewHolder holder : holders) {
            // Every visible holder is refreshed whatever it shows, which refreshPublications
            // relies on after re-filtering.
            holder.refreshState();
        }
    }
    
}
