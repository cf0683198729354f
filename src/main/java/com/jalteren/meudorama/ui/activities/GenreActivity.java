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
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.Adapters.PosterAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The posters of the "genre" extra in a grid, page after page until the server has no more.
 */
public class GenreActivity extends AppCompatActivity {
    private static final String TAG = "GenreActivity";
    private Genre genre;
    private final List<Poster> posterList = new ArrayList<>();
    private PosterAdapter adapter;
    private SwipeRefreshLayout swipe_refresh_layout_list_genre_search;
    private LinearLayout linear_layout_load_genre_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);
        genre = getIntent().getParcelableExtra("genre");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(genre.getTitle());

        swipe_refresh_layout_list_genre_search = findViewById(R.id.swipe_refresh_layout_list_genre_search);
        linear_layout_load_genre_activity = findViewById(R.id.linear_layout_load_genre_activity);
        RecyclerView recycler_view_activity_genre = findViewById(R.id.recycler_view_activity_genre);
        recycler_view_activity_genre.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new PosterAdapter(posterList, this);
        recycler_view_activity_genre.setAdapter(adapter);
        swipe_refresh_layout_list_genre_search.setOnRefreshListener(() -> {
            swipe_refresh_layout_list_genre_search.setRefreshing(false);
            posterList.clear();
            adapter.notifyDataSetChanged();
            loadPage(0);
        });
        loadPage(0);
    }

    private void loadPage(int page) {
        linear_layout_load_genre_activity.setVisibility(View.VISIBLE);
        apiClient.getClient().create(apiRest.class).getPostersByGenre(genre.getId(), page).enqueue(new Callback<List<Poster>>() {
            @Override
            public void onResponse(Call<List<Poster>> call, Response<List<Poster>> response) {
                linear_layout_load_genre_activity.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    int start = posterList.size();
                    posterList.addAll(response.body());
                    adapter.notifyItemRangeInserted(start, response.body().size());
                    loadPage(page + 1);
                }
            }

            @Override
            public void onFailure(Call<List<Poster>> call, Throwable t) {
                linear_layout_load_genre_activity.setVisibility(View.GONE);
                Log.e(TAG, "Falha ao carregar a página " + page + ": " + t.getMessage());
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
