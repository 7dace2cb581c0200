package com.brideto.commonslib.view;

import app.pelsavio.ViewActionListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import app.model.tse.ViewDataObserver;
import app.model.tse.ItemIdListener;

import java.util.ArrayList;

/**
 * ListViewWithoutScrolling zeigt alle Einträge des Adapters untereinander an, ohne selbst zu scrollen.
 *
 * {@link #setAdapter(BaseAdapter)} kann mit null aufgerufen werden, so dass keine Views enthalten sind  
 */
public class ListViewWithoutScrolling extends LinearLayoutWithMax {
    public static final int ORIENTATION_VERTICAL = VERTICAL;

    public static final int ORIENTATION_HORIZONTAL = HORIZONTAL;
    
    
    /**
     * Holds the item views from the last refresh, in adapter order, so the next refresh can hand
     * them back to getView.
     */
    public final ArrayList<View>      itemViews                  = new ArrayList<>();
    public boolean                    itemClickEnabled           = false;
    public BaseAdapter                adapter                    = null;
    public ItemIdListener  onItemClickListener        = null;
    public final ViewDataObserver     dataSetObserver            = new ViewDataObserver(1, this);
    public final ViewActionListener  itemClickListener      = new ViewActionListener(16, this); 

    
    public ListViewWithoutScrolling( Context context, AttributeSet attrs ) {
        // Passing 0 as the style attribute still reads the max width and height attributes of
        // LinearLayoutWithMax. Items stack vertically.
        super( context, attrs, 0 );
        setOrientation( VERTICAL );
    }
    

    
    /**
     * Wird nach Änderungen am Adapter oder nach Setzen des Adapters ausgeführt
     * und baut die Views der Einträge neu auf.
     */
    public final void refreshViews() {
        removeAllViews();
        if( adapter == null ) {
            itemViews.clear();
            return;
        }
        
        final int itemCount = adapter.getCount();
        // do not reuse recycled views if the adapter has multiple view types
        final ArrayList<View> reusableViews = adapter.getViewTypeCount() > 1 ? new ArrayList<>() : new ArrayList<>( itemViews );
        itemViews.clear();
        
        // create new item views from adapter
        for( int position=0; position<itemCount; position++ ) {
            // recycle view?
            final View contentView;
            if( !reusableViews.isEmpty() ) {
                // Old views are reused in their previous order, one per position.
                contentView = reusableViews.remove( 0 );
            } else {
                contentView = null;
            }
            
            // create content from adapter
            final View itemView = adapter.getView( position, contentView, this );
            itemViews.add( position, itemView );
            
            // add non-clickable or clickable view
            final ViewParent parent=itemView.getParent();
            // removeAllViews detaches only direct children, so an item view can still sit in its
            // FrameLayout wrapper from the last pass. addView throws while a view has a parent.
            if( parent instanceof ViewGroup ) {
                ((ViewGroup) parent).removeView( itemView );
            }
            // Wrapping is decided here, so a change of itemClickEnabled takes effect only on the
            // next refresh.
            if( itemClickEnabled ) {
                final FrameLayout v = new FrameLayout( getContext() );
                v.addView( itemView );
                v.setClickable( true );
                v.setOnClickListener( itemClickListener );
                addView( v );
            } else {
                addView( itemView );
            }
        }
    }

    
    // --- public ---
    
    
    public ListAdapter getAdapter() {
        return adapter;
    }
    
    
    public void setAdapter( BaseAdapter adapter ) {
        // Unregistering first stops the old adapter from rebuilding this view. It also keeps the
        // single observer instance from being registered twice on the same adapter, which
        // DataSetObservable rejects.
        if( this.adapter != null ) {
            this.adapter.unregisterDataSetObserver( dataSetObserver );
        }

        this.adapter = adapter;
        refreshViews();

        if( adapter != null ) {
            adapter.registerDataSetObserver( dataSetObserver );
        }
    }
    
    
    public void setOnItemClickListener( ItemIdListener onItemClickListener ) {
        this.onItemClickListener = onItemClickListener;
        // A null listener turns the clickable wrappers off. Refreshing rebuilds the items with or
        // without them.
        this.itemClickEnabled = onItemClickListener != null;
        
        refreshViews();
    }
    
    
}
