package com.jalteren.meudorama.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The home list's RecyclerView (fragment_home.xml). Its rows are inserted, moved and removed by
 * several callbacks: SafeGridLayoutManager skips a layout pass that finds the adapter out of step
 * with its list, and the next notify lays the list out again.
 */
public class SafeRecyclerView extends RecyclerView {

    public SafeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
