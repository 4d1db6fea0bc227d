/*
 * A FrameLayout that inflates a ViewPager2 with a TabLayout and fills the pager with one page per
 * layout listed in a string-array resource. The array is found from this view's own resource id: a
 * view whose id entry is E reads the array E_pages, and each item of that array names a layout
 * resource. The adapter gives each position its own view type. When a node has been set, each
 * inflated page is set up against that node's Easy instance in a fresh scope. TabLayoutMediator
 * links the tabs to the pager with an empty tab configuration.
 */
package com.norteren.ab.easy;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norteren.easy.R;

public class PresentationPager extends FrameLayout {
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    public PresentationPager(Context context) {
        super(context);
        init();
    }

    public PresentationPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PresentationPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PresentationPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor, so the view needs an id with a resolvable resource name;
     * getResourceName throws when there is none.
     */
    private void init() {
        Resources r = this.getResources();
        String packageName = this.getContext().getPackageName();
        LayoutInflater.from(getContext()).inflate(R.layout.presentation_pager, this, true);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabRippleColor(null);
        String viewName = r.getResourceName( this.getId() );
        // Resource names have the form package:type/entry, so index 1 after splitting on '/' is
        // the entry; for example pkg:id/intro gives intro and the array intro_pages.
        String name = viewName.split( "/" )[ 1 ];
        Log.i( "PresentationPager", "name=" + name );
        String arrayName = name + "_pages";
        Log.i( "PresentationPager", "arrayName=" + arrayName );
        int arrayId = r.getIdentifier(
                arrayName,
                "array",
                packageName
            );
        // getIdentifier returns 0 when nothing matches; a missing array or page layout stops
        // construction with an Error.
        if ( arrayId == 0 )
            throw new Error( "No array identifier for name=" + arrayName );
        String[] pageNames = r.getStringArray( arrayId );
        int[] pageRes = new int[ pageNames.length ];
        for ( int i = 0; i < pageNames.length; i++ ) {
            pageRes[ i ] = r.getIdentifier( pageNames[ i ],
                "layout",
                packageName
            );
            Log.i( "PresentationPager", "ref=" + pageNames[ i ] + ", layout=" + pageRes[ i ] );
            if ( pageRes[ i ] == 0 )
                throw new Error( "No id for " + pageNames[ i ] );
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter( pageRes );
        viewPager.setAdapter( adapter );

        TabLayoutMediator mediator = new TabLayoutMediator( tabLayout, viewPager,
            (tab, pos) -> {
            });
        mediator.attach();
    }

    /**
     * The position is used as the view type, so onCreateViewHolder receives the index of the
     * layout to inflate, and a holder is only reused for the same page.
     */
    private class ViewPagerAdapter extends RecyclerView.Adapter<ViewHolder> {

        private int[] layouts;

        public ViewPagerAdapter( int[] layouts ) {
            this.layouts = layouts;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
            View view = LayoutInflater.from( parent.getContext() )
                    .inflate( layouts[ viewType ], parent, false);
            // node is read when a page is created, so setNode must come before pages are first
            // inflated for them to be set up.
            if ( node != null )
                com.norteren.app.View.tryToSetupView(view, node.easy, node.makeNewScope(), true);
            return new ViewHolder( view );
        }

        @Override
        public void onBindViewHolder( @NonNull ViewHolder holder, int position ) {

        }

        @Override
        public int getItemCount() {
            return layouts.length;
        }

        @Override
        public int getItemViewType( int position ) {
            return position;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Optional link to the app-side node; null until setNode is called.
     */
    private com.norteren.app.PresentationPager node;

    public void setNode( com.norteren.app.PresentationPager node ) {
        this.node = node;
    }

}
