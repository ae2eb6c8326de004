/*
 * Scroll view that offers no focusable views to focus search and accepts focus requests for its
 * descendants without passing focus to any child.
 */
package com.selrifen.wallet_new_theme.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class NonFocusingScrollView extends ScrollView {


	    public NonFocusingScrollView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	 
	    @Override
	    public ArrayList<View> getFocusables(int direction) {
	        // An empty list means directional focus search finds nothing inside this view.
	        return new ArrayList<View>();
	    }
	 
	    @Override
	    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
	        // Returning true reports the request as handled, so no child is given focus here.
	        return true;
	    }
	    
	    
}
