/*
 * Turns PosterGridActivity into a genre screen. It gives the base class its layout and view ids,
 * stores the genre from the intent in readExtra and requests pages in getPosters. getPosters reads
 * the stored genre, so it only works after readExtra has run.
 */
package com.jalteren.meudorama.ui.activities;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.Poster;

import java.util.List;

import retrofit2.Call;

/**
 * The posters of the "genre" extra in a grid, page after page until the server has no more.
 */
public class GenreActivity extends PosterGridActivity {
    private Genre genre;

    public GenreActivity() {
        super(R.layout.activity_genre, R.id.swipe_refresh_layout_list_genre_search,
                R.id.linear_layout_load_genre_activity, R.id.recycler_view_activity_genre);
    }

    @Override
    protected String readExtra() {
        // Without a "genre" extra this is null, and the next line throws.
        genre = getIntent().getParcelableExtra("genre");
        return genre.getTitle();
    }

    @Override
    protected Call<List<Poster>> getPosters(int page) {
        // The genre id and the page number decide which posters come back.
        return apiClient.getClient().create(apiRest.class).getPostersByGenre(genre.getId(), page);
    }
}
