package com.jalviria.vacroncam3.ui.home.pb;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This helps to cache the views of an item of a GridView so that all the views aren't
 * inflated and fetched from the ids each time . This in turn makes the scrolling smoother.
 */
public class PB_ViewHolder {
    // image view, text view & highlight view
    ImageView courseIV;
    TextView courseTV;
    /**
     * Shown only on the highlighted item, together with a text colour change.
     */
    View courseVV;
}
