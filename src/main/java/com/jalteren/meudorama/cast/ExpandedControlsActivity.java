/*
 * Builds on the Cast framework's full-screen controller. onCreate lets the parent build its views
 * first and then tints them, and onCreateOptionsMenu lets the parent fill the menu before this
 * app's own menu is added.
 */
package com.jalteren.meudorama.cast;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.content.ContextCompat;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.jalteren.meudorama.R;

/**
 * The expanded Cast controller (CastOptionsProvider names it), in the app's colours (ExpandedControlsStyle) with the
 * Cast button in its menu.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Within this method the style only feeds the three calls below, which apply its colours
        // by hand to views the parent created.
        ExpandedControlsStyle style = new ExpandedControlsStyle.Builder()
                .setSeekbarLineColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setSeekbarThumbColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setStatusTextColor(ContextCompat.getColor(this, R.color.white))
                .build();
        // getSeekBar and getStatusTextView return views made in super.onCreate, so these tints
        // must come after that call.
        getSeekBar().setProgressTintList(ColorStateList.valueOf(style.getSeekbarLineColor()));
        getSeekBar().setThumbTintList(ColorStateList.valueOf(style.getSeekbarThumbColor()));
        getStatusTextView().setTextColor(style.getStatusTextColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inflated menu must contain media_route_menu_item, because CastButtonFactory looks
        // that item up to turn it into the Cast button.
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        // Returning true shows the menu.
        return true;
    }
}
