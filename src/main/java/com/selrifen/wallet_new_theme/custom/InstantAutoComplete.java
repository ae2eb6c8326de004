/*
 * Autocomplete box that adds nothing to the AppCompat widget; it has only the XML-inflation
 * constructor, so it is built from layouts, not in code.
 */
package com.selrifen.wallet_new_theme.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Search box of the location screen. It filters like any AutoCompleteTextView; the screen sets the
 * threshold and opens the full list itself when the box is tapped.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
