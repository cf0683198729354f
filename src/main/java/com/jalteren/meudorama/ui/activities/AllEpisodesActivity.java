/*
 * Shows recently added episodes in a two-column grid with pull-to-refresh and infinite scroll.
 * onCreate wires the views and listeners, then loadEpisodes fetches the first page through
 * getLatestEpisodes. Later pages come from getAllEpisodes by page number via loadMoreEpisodes,
 * started either by scrolling near the end or by checkIfNeedToLoadMore when the grid doesn't fill
 * the screen. Both response handlers update episodeList, currentPage, isLoading and hasMorePages,
 * and those flags gate the scroll-triggered requests; paging stops once a page returns fewer than
 * ten items, comes back empty or fails.
 */
package com.jalteren.meudorama.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.entity.LatestEpisodeResponse;
import com.jalteren.meudorama.ui.Adapters.LatestEpisodesAdapter;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllEpisodesActivity extends AppCompatActivity {
    private static final String TAG = "AllEpisodesActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private LatestEpisodesAdapter adapter;
    private List<LatestEpisode> episodeList = new ArrayList<>();
    /**
     * Page number passed to getAllEpisodes; it stays 0 until the first page succeeds, is then set
     * to 1, and is incremented only after a non-empty extra page.
     */
    private int currentPage = 0;
    /**
     * Set true by each path that starts a request (loadEpisodes itself, or the caller of
     * loadMoreEpisodes) and cleared in the matching response handler; it blocks the scroll and
     * fill-screen triggers while a request is pending.
     */
    private boolean isLoading = false;
    /**
     * Becomes false on an empty page, a page with fewer than ten items or a failed response; only
     * resetAndLoadEpisodes sets it back to true.
     */
    private boolean hasMorePages = true;
    
    // Loading and Load More
    private LinearLayout loadingLayout;
    private RelativeLayout loadMoreLayout;
    
    // Scroll infinito
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_episodes);
        
        // Setup toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar_all_episodes);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow and title are set only when an
        // action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Últimos Episódios Adicionados");
        }
        
        // Initialize views
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_all_episodes);
        recyclerView = findViewById(R.id.recycler_view_all_episodes);
        loadingLayout = findViewById(R.id.linear_layout_loading_all_episodes);
        loadMoreLayout = findViewById(R.id.relative_layout_load_more_all_episodes);
        
        // Setup RecyclerView com Grid 2 colunas
        gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts with episodeList, which stays empty until the first page arrives.
        adapter = new LatestEpisodesAdapter(episodeList, this);
        recyclerView.setAdapter(adapter);
        
        // Setup SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clears the list and restarts from the first page, even if a page request is still
            // pending.
            resetAndLoadEpisodes();
        });
        
        // Setup infinite scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                Log.d(TAG, "onScrolled - dy: " + dy + ", hasMorePages: " + hasMorePages + ", isLoading: " + isLoading);

                // Verificar se está rolando para baixo e se ainda há páginas para carregar
                if (dy > 0 && hasMorePages && !isLoading) {
                    // Reached only on downward scrolls while more pages remain and nothing is
                    // loading.
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    Log.d(TAG, "onScrolled - visible: " + visibleItemCount + ", total: " + totalItemCount + ", past: " + pastVisiblesItems);

                    // Fires when the last item is within two positions of being visible: for
                    // example, 6 visible children starting at position 4 give 10, and with 12
                    // items in total 10 >= 12 - 2 starts a load.
                    if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - 2)) {
                        Log.d(TAG, "Scroll infinito ativado! Carregando página " + currentPage);
                        // Set before the call because loadMoreEpisodes doesn't set it; without
                        // this, every further scroll event would start another request for the
                        // same page.
                        isLoading = true;
                        loadMoreEpisodes();
                    }
                }
            }
        });
        
        // Initial load
        loadEpisodes();
    }
    
    /**
     * Used by pull-to-refresh. It resets the paging state and empties the grid before reloading
     * the first page.
     */
    private void resetAndLoadEpisodes() {
        currentPage = 0;
        isLoading = false;
        hasMorePages = true;
        episodeList.clear();
        adapter.notifyDataSetChanged();
        loadEpisodes();
    }
    
    private void loadEpisodes() {
        // Marks itself as loading and shows the full-screen loading layout, which
        // handleFirstPageResponse hides again.
        isLoading = true;
        loadingLayout.setVisibility(View.VISIBLE);
        // The swipe spinner is stopped right away, and the loading layout shows progress instead.
        swipeRefreshLayout.setRefreshing(false);
        
        apiRest api = apiClient.getClient().create(apiRest.class);
        final String apiToken = "YOUR_API_TOKEN";
        
        Log.d(TAG, "Carregando primeira página de episódios com token fixo da API (mesmo do HomeFragment)");
        
        // Both outcomes go to handleFirstPageResponse; a network failure is passed as null so it
        // follows the error branch.
        api.getLatestEpisodes(apiToken).enqueue(new Callback<LatestEpisodeResponse>() {
            @Override
            public void onResponse(Call<LatestEpisodeResponse> call, Response<LatestEpisodeResponse> response) {
                handleFirstPageResponse(response);
            }

            @Override
            public void onFailure(Call<LatestEpisodeResponse> call, Throwable t) {
                Log.e(TAG, "API call failed: " + t.getMessage());
                handleFirstPageResponse(null);
            }
        });
    }
    
    /**
     * Requests page currentPage. Callers must set isLoading to true first, and
     * handleMorePagesResponse clears it.
     */
    private void loadMoreEpisodes() {
        if (loadMoreLayout != null) {
            loadMoreLayout.setVisibility(View.VISIBLE);
        }
        
        apiRest api = apiClient.getClient().create(apiRest.class);
        final String apiToken = "YOUR_API_TOKEN";
        
        Log.d(TAG, "Carregando página " + currentPage + " de episódios adicionais");
        
        api.getAllEpisodes(currentPage, apiToken).enqueue(new Callback<LatestEpisodeResponse>() {
            @Override
            public void onResponse(Call<LatestEpisodeResponse> call, Response<LatestEpisodeResponse> response) {
                handleMorePagesResponse(response);
            }

            @Override
            public void onFailure(Call<LatestEpisodeResponse> call, Throwable t) {
                Log.e(TAG, "API call failed for page " + currentPage + ": " + t.getMessage());
                // Null sends the failure down the error branch, which turns off paging until a
                // refresh.
                handleMorePagesResponse(null);
            }
        });
    }
    
    /**
     * Clears both loading indicators and isLoading before anything else, so they are reset
     * whatever the outcome.
     */
    private void handleFirstPageResponse(Response<LatestEpisodeResponse> response) {
        swipeRefreshLayout.setRefreshing(false);
        loadingLayout.setVisibility(View.GONE);
        isLoading = false;
        
        // A missing response, an HTTP error, an empty body and a null episode list are all treated
        // as failure.
        if (response != null && response.isSuccessful() && response.body() != null && response.body().getEpisodes() != null) {
            List<LatestEpisode> newEpisodes = response.body().getEpisodes();
            
            Log.d(TAG, "Recebidos " + newEpisodes.size() + " episódios da primeira página.");
            
            if (newEpisodes.isEmpty()) {
                adapter.setData(new ArrayList<>());
                Toasty.info(this, "Nenhum episódio encontrado.", Toast.LENGTH_SHORT).show();
                Log.w(TAG, "Nenhum episódio retornado.");
                hasMorePages = false;
            } else {
                episodeList.clear();
                episodeList.addAll(newEpisodes);
                adapter.setData(episodeList);
                // The first page comes from a different endpoint, so paging through getAllEpisodes
                // continues at page 1.
                currentPage = 1;
                // hasMorePages = true se recebeu 10 ou mais episódios (sugere que há mais páginas)
                hasMorePages = newEpisodes.size() >= 10;
                Log.d(TAG, "Primeira página carregada com sucesso. Próxima página: " + currentPage + ", hasMorePages: " + hasMorePages);
                
                // Verificar se precisa carregar mais conteúdo para preencher a tela
                checkIfNeedToLoadMore();
            }
        } else {
            adapter.setData(new ArrayList<>());
            Toasty.error(this, "Erro ao buscar episódios.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Falha ao carregar episódios ou resposta vazia.");
            hasMorePages = false;
        }
    }
    
    /**
     * Handles one extra page. On failure or an empty page, currentPage is left unchanged and
     * hasMorePages turns false, so infinite scroll stops until pull-to-refresh.
     */
    private void handleMorePagesResponse(Response<LatestEpisodeResponse> response) {
        if (loadMoreLayout != null) {
            loadMoreLayout.setVisibility(View.GONE);
        }
        isLoading = false;
        
        if (response != null && response.isSuccessful() && response.body() != null && response.body().getEpisodes() != null) {
            List<LatestEpisode> newEpisodes = response.body().getEpisodes();
            
            Log.d(TAG, "Recebidos " + newEpisodes.size() + " episódios da página " + currentPage);
            
            if (newEpisodes.isEmpty()) {
                Log.d(TAG, "Não há mais episódios para carregar.");
                hasMorePages = false;
            } else {
                // Adicionar novos episódios à lista existente
                episodeList.addAll(newEpisodes);
                adapter.addData(newEpisodes);
                // The page number moves on only after that page's items have been added.
                currentPage++;
                // hasMorePages = true se recebeu 10 ou mais episódios (sugere que há mais páginas)
                hasMorePages = newEpisodes.size() >= 10;
                Log.d(TAG, "Página carregada com sucesso. Próxima página: " + currentPage + ", hasMorePages: " + hasMorePages);
                
                // Verificar se precisa carregar mais conteúdo para preencher a tela
                checkIfNeedToLoadMore();
            }
        } else {
            Log.e(TAG, "Falha ao carregar página " + currentPage);
            hasMorePages = false;
        }
    }
    
    /**
     * Chains loads until the grid can scroll. Each successful page calls this, and while the
     * content still fits on screen another page is requested, until the grid overflows or the
     * pages run out.
     */
    private void checkIfNeedToLoadMore() {
        // Executar depois que o RecyclerView calcular o layout
        recyclerView.post(() -> {
            // Verificar se o conteúdo não preenche a tela e ainda há mais páginas
            if (!recyclerView.canScrollVertically(1) && hasMorePages && !isLoading) {
                Log.d(TAG, "Conteúdo não preenche a tela. Carregando mais episódios automaticamente.");
                // Claims the loading flag before requesting, as the scroll listener does, so an
                // overlapping trigger is ignored.
                isLoading = true;
                loadMoreEpisodes();
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's up arrow simply finishes this screen, returning to whatever is below it in
        // the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
