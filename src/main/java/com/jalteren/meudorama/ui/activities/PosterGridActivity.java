/*
 * Base for screens that list posters in a three-column grid. Each subclass passes its layout and
 * view ids to the constructor, gives the toolbar title through readExtra and builds the Retrofit
 * call for a page through getPosters. onCreate sets up the toolbar, the grid and pull-to-refresh,
 * then calls loadPage(0). Each non-empty page starts the request for the next, so pages load one
 * after another until a response is empty, unsuccessful or failed. posterList is the list the
 * adapter shows.
 */
package com.jalteren.meudorama.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.Adapters.PosterAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The posters of one genre or category in a grid, page after page until the server has no more.
 */
public abstract class PosterGridActivity extends AppCompatActivity {
    /**
     * Resource ids given by the subclass; the toolbar is always looked up as R.id.toolbar.
     */
    private final int layout, swipeRefreshId, loadId, recyclerId;
    private final List<Poster> posterList = new ArrayList<>();
    private PosterAdapter adapter;
    private SwipeRefreshLayout swipe_refresh_layout;
    private LinearLayout linear_layout_load;

    /**
     * Package-private, so subclasses live in this package.
     */
    PosterGridActivity(int layout, int swipeRefreshId, int loadId, int recyclerId) {
        this.layout = layout;
        this.swipeRefreshId = swipeRefreshId;
        this.loadId = loadId;
        this.recyclerId = recyclerId;
    }

    /** Reads the intent's extra and gives the toolbar's title. */
    protected abstract String readExtra();

    /**
     * Pages are numbered from 0.
     */
    protected abstract Call<List<Poster>> getPosters(int page);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // readExtra runs before the toolbar is set up, and its return value becomes the title.
        String title = readExtra();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        swipe_refresh_layout = findViewById(swipeRefreshId);
        linear_layout_load = findViewById(loadId);
        RecyclerView recycler_view = findViewById(recyclerId);
        recycler_view.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new PosterAdapter(posterList, this);
        recycler_view.setAdapter(adapter);
        swipe_refresh_layout.setOnRefreshListener(() -> {
            // The pull spinner is dismissed at once; the load view shows progress instead.
            swipe_refresh_layout.setRefreshing(false);
            // The list is emptied and the adapter told before loading starts again at page 0.
            posterList.clear();
            adapter.notifyDataSetChanged();
            loadPage(0);
        });
        loadPage(0);
    }

    private void loadPage(int page) {
        linear_layout_load.setVisibility(View.VISIBLE);
        getPosters(page).enqueue(new Callback<List<Poster>>() {
            @Override
            public void onResponse(Call<List<Poster>> call, Response<List<Poster>> response) {
                linear_layout_load.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // The insert notice starts at the old size: 18 shown plus 18 new gives
                    // positions 18 to 35.
                    int start = posterList.size();
                    posterList.addAll(response.body());
                    adapter.notifyItemRangeInserted(start, response.body().size());
                    // The next page is requested at once; an empty body ends the chain.
                    loadPage(page + 1);
                }
            }

            @Override
            public void onFailure(Call<List<Poster>> call, Throwable t) {
                linear_layout_load.setVisibility(View.GONE);
                // The log tag is the subclass's simple name.
                Log.e(getClass().getSimpleName(), "Falha ao carregar a página " + page + ": " + t.getMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
