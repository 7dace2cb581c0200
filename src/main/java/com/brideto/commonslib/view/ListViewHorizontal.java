/*
 * Shows every view of a BaseAdapter side by side in one horizontal LinearLayout held inside this
 * HorizontalScrollView, so the row can be wider than the screen and scroll. setAdapter stores the
 * adapter, builds the row through refreshViews and then registers an observer built with this
 * view. refreshViews throws away all children and asks the adapter for a new view at each
 * position, attaching the two shared click handlers. The item click listeners are only stored
 * here.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.timerecord.ViewClickHandler;

import app.model.tse.ViewDataObserver;
import app.model.tse.ListLongClickListener;

/**
 * ListViewHorizontal, direkt abgeleitet von {@link HorizontalScrollView}; zeigt die Views des Adapters
 * nebeneinander in einem horizontalen LinearLayout an.
 */
public class ListViewHorizontal extends HorizontalScrollView {
    
    public static final int ORIENTATION_HORIZONTAL = LinearLayout.HORIZONTAL;
    
    
    /**
     * This is the single direct child of the scroll view and holds all item views; refreshViews
     * relies on it being non-null.
     */
    public LinearLayout               container            = null;
    public BaseAdapter                adapter              = null;
    public AdapterView.OnItemClickListener     onItemClickListener     = null;
    public AdapterView.OnItemLongClickListener onItemLongClickListener = null;
    /**
     * One handler instance is shared by every item view that refreshViews creates.
     */
    public final ViewClickHandler  clickListener        = new ViewClickHandler(5, this);
    public final ListLongClickListener  longClickListener    = new ListLongClickListener(this);

    
    public ListViewHorizontal(Context context, AttributeSet attrs) {
        super( context, attrs );
        // add HORIZONTAL LinearLayout
        container = new LinearLayout( context );
        container.setOrientation(ORIENTATION_HORIZONTAL);
        // A HorizontalScrollView accepts only one direct child, so items are added to container
        // and never to this view.
        addView( container );
    }

    
    /**
     * Each call rebuilds from scratch. It removes all children and passes a null convertView, so
     * no view is reused. With a null adapter the row stays empty.
     */
    public final void refreshViews() {
        container.removeAllViews();
        
        if( adapter != null ) {
            for( int i=0; i<adapter.getCount(); i++ ) {
                // This scroll view is passed as the parent argument, even though the view is then
                // added to container.
                final View view = adapter.getView( i, null, this );
                
                if( longClickListener != null || clickListener != null ) {
                    view.setClickable( true );
                    view.setOnClickListener( clickListener );
                    view.setOnLongClickListener( longClickListener );
                } else {
                    view.setClickable( false );
                    view.setOnClickListener( null );
                    view.setOnLongClickListener( null );
                }
                
                container.addView( view );
            }            
        }
    }

    
    // --- public ---

    
    public BaseAdapter getAdapter() {
        return adapter;
    }

    
    /**
     * The adapter must not be null, because the observer is registered on it. The row is built
     * before registering, so it appears at once without waiting for a data change.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        refreshViews();
        
        adapter.registerDataSetObserver( new ViewDataObserver(0, this) );
    }

    
    public void setOnItemClickListener( AdapterView.OnItemClickListener onItemClickListener ) {
        this.onItemClickListener = onItemClickListener;
    }

    
    public void setOnItemLongClickListener( AdapterView.OnItemLongClickListener onItemLongClickListener ) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    
}
