package com.jalteren.meudorama.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView for lists whose rows are inserted, moved and removed by several callbacks: a
 * layout pass that finds the adapter out of step with its list is logged and skipped instead of
 * crashing the screen. The next notify lays the list out again.
 */
public class SafeRecyclerView extends RecyclerView {

    public SafeRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SafeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (IndexOutOfBoundsException e) {
            Log.e("SafeRecyclerView", "Inconsistência no layout ignorada: " + e.getMessage());
        }
    }
}
