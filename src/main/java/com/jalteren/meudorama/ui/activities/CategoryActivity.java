/*
 * Turns PosterGridActivity into a category screen. It hands the base class its layout and view
 * ids, stores the category from the intent in readExtra and builds one request per page in
 * getPosters. getPosters uses the stored category, so readExtra must run first.
 */
package com.jalteren.meudorama.ui.activities;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Category;
import com.jalteren.meudorama.entity.Poster;

import java.util.List;

import retrofit2.Call;

/**
 * The posters of the "category" extra in a grid, page after page until the server has no more.
 */
public class CategoryActivity extends PosterGridActivity {
    private Category category;

    public CategoryActivity() {
        super(R.layout.activity_category, R.id.swipe_refresh_layout_list_category_search,
                R.id.linear_layout_load_category_activity, R.id.recycler_view_activity_category);
    }

    @Override
    protected String readExtra() {
        // Without a "category" extra this is null, and the next line throws.
        category = getIntent().getParcelableExtra("category");
        return category.getTitle();
    }

    @Override
    protected Call<List<Poster>> getPosters(int page) {
        // Each call builds a fresh Retrofit service and an unsent call for the given page.
        return apiClient.getClient().create(apiRest.class).getPostersByCategory(category.getId(), page);
    }
}
