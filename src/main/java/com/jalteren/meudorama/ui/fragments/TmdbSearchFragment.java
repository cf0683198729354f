package com.jalteren.meudorama.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.ChipGroup;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.RequestsApiService;
import com.jalteren.meudorama.api.TmdbApiService;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Request;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.ui.Adapters.TmdbSearchAdapter;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.jalteren.meudorama.utils.PedidosTMDBLogger;
import com.jalteren.meudorama.utils.VoteManager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment para buscar conteúdo via TMDB API
 */
public class TmdbSearchFragment extends Fragment {

    // Views
    private EditText etSearch;
    private ImageView ivSearch;
    private ChipGroup chipGroupType;
    private RecyclerView rvSearchResults;
    private LinearLayout llEmptySearch;
    private LinearLayout llNoResults;
    private LinearLayout llLoading;

    // Data
    private TmdbSearchAdapter adapter;
    private List<TmdbSearchResult> searchResults;
    private RequestsApiService apiService;
    private TmdbApiService tmdbApiService;

    // Search state
    private String currentQuery = "";
    private String currentType = "all";
    /**
     * This Handler is created on the thread that constructs the fragment. The debounced search
     * runnables run on that thread.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;

    // OTIMIZAÇÃO: Cache de verificações de disponibilidade
    private Map<String, Boolean> availabilityCache = new HashMap<>();
    /**
     * Titles in this set have a search chain running. A title is removed only when its chain ends,
     * whether or not it finds a match.
     */
    private Set<String> verificacoesEmAndamento = new HashSet<>();

    // Cache de posters encontrados para navegação
    private Map<String, Poster> foundPostersCache = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tmdb_search, container, false);

        // Views must be looked up first, because every setup method below uses these fields. The
        // API services are assigned afterwards, but they are used only from listeners that fire
        // after this method returns.
        initViews(view);
        setupRecyclerView();
        setupSearch();
        setupTypeFilter();

        // Inicializa API service
        apiService = new RequestsApiService(getContext());
        tmdbApiService = new TmdbApiService(getContext());

        // Mostra estado inicial
        showEmptySearch();

        return view;
    }

    private void initViews(View view) {
        etSearch = view.findViewById(R.id.et_search);
        ivSearch = view.findViewById(R.id.iv_search);
        chipGroupType = view.findViewById(R.id.chip_group_type);
        rvSearchResults = view.findViewById(R.id.rv_search_results);
        llEmptySearch = view.findViewById(R.id.ll_empty_search);
        llNoResults = view.findViewById(R.id.ll_no_results);
        llLoading = view.findViewById(R.id.ll_loading);
    }

    private void setupRecyclerView() {
        // This list object is shared with the adapter for the life of the view. Search methods
        // only clear and refill it.
        searchResults = new ArrayList<>();
        adapter = new TmdbSearchAdapter(getContext(), searchResults, new TmdbSearchAdapter.OnTmdbItemClickListener() {
            @Override
            public void onVoteClick(TmdbSearchResult item) {
                handleVoteClick(item);
            }

            @Override
            public void onAvailableContentClick(TmdbSearchResult item) {
                // NAVEGAÇÃO DIRETA PARA O CONTEÚDO DISPONÍVEL
                PedidosTMDBLogger.logDebug("onAvailableContentClick", "Navegando para conteúdo disponível: " + item.getDisplayTitle());

                Poster foundPoster = getFoundPoster(item);
                if (foundPoster != null) {
                    navigateToContent(foundPoster);
                } else {
                    PedidosTMDBLogger.logRequestError("onAvailableContentClick", "Navegação", "Poster não encontrado para: " + item.getDisplayTitle());
                    if (getContext() != null) {
                        Toasty.error(getContext(), "Erro ao acessar o conteúdo", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onAlreadyRequestedClick(TmdbSearchResult item) {
                // Navega para a lista de pedidos ao clicar em item já solicitado
                PedidosTMDBLogger.logDebug("onAlreadyRequestedClick", "Navegando para lista de pedidos - Item: " + item.getDisplayTitle());
                navigateToRequestsList(item);
            }

            @Override
            public void onItemClick(TmdbSearchResult item) {
            }
        }, new TmdbSearchAdapter.ContentExistenceChecker() {
            @Override
            public String checkIfContentExists(TmdbSearchResult item) {
                // The adapter calls this during binding, so binding a row can start network
                // availability checks.
                return TmdbSearchFragment.this.checkIfContentExists(item);
            }

            @Override
            public Poster getFoundPoster(TmdbSearchResult item) {
                return TmdbSearchFragment.this.getFoundPoster(item);
            }
        });

        rvSearchResults.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSearchResults.setAdapter(adapter);
    }

    private void setupSearch() {
        // Torna o campo clicável e focável
        etSearch.setFocusable(true);
        etSearch.setFocusableInTouchMode(true);
        etSearch.setClickable(true);
        
        // Ao clicar, foca o campo e abre o teclado
        etSearch.setOnClickListener(v -> {
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Listener para o botão de busca
        ivSearch.setOnClickListener(v -> performSearch());

        // Listener para a ação de busca do teclado
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        // Auto-search
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();

                // Cancela busca anterior
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                if (query.length() >= 2) {
                    // Search is debounced. Each keystroke cancels the pending runnable and
                    // schedules a new one 500 ms later, so only a pause in typing triggers a
                    // request. A query of exactly one character neither searches nor resets the
                    // screen.
                    searchRunnable = () -> {
                        // performSearch reads the field again instead of using this captured
                        // query. If the text changed before the runnable fired, the newer text is
                        // what gets searched.
                        currentQuery = query;
                        performSearch();
                    };
                    searchHandler.postDelayed(searchRunnable, 500);
                } else if (query.isEmpty()) {
                    // Only a fully empty field returns to the initial state. Deleting text down to
                    // one character leaves the previous results on screen.
                    showEmptySearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupTypeFilter() {
        chipGroupType.setOnCheckedChangeListener((group, checkedId) -> {
            String newType;
            String filterName;

            if (checkedId == R.id.chip_movies_only) {
                // These values must match the type strings that filterResultsByType compares
                // against, after it maps "serie" to "tv".
                newType = "movie";  // Usa "movie" diretamente da API
                filterName = "Filmes";
            } else if (checkedId == R.id.chip_series_only) {
                newType = "tv";     // Usa "tv" diretamente da API
                filterName = "Séries";
            } else {
                newType = "all";
                filterName = "Todos";
            }

            // Log para debug
            PedidosTMDBLogger.logDebug("setupTypeFilter", "Filtro selecionado: " + filterName + " (" + newType + ")");

            // Só refaz a busca se o tipo realmente mudou
            if (!newType.equals(currentType)) {
                String oldType = currentType;
                currentType = newType;

                PedidosTMDBLogger.logDebug("setupTypeFilter", "Tipo mudou de " + oldType + " para " + newType);

                // Se há uma query ativa, executa nova busca com o filtro
                if (!currentQuery.isEmpty()) {
                    PedidosTMDBLogger.logDebug("setupTypeFilter", "Executando nova busca com filtro: " + newType);
                    performSearch();
                }
            }
        });
    }

    private void performSearch() {
        // The text is read from the field here rather than taken from currentQuery, so all three
        // triggers (the search button, the keyboard action and the debounce) search the current
        // text.
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            PedidosTMDBLogger.logWarning("performSearch", "Query vazia - mostrando empty search");
            showEmptySearch();
            return;
        }

        currentQuery = query;
        PedidosTMDBLogger.logDebug("performSearch", "Iniciando busca para: " + query + " | Tipo: " + currentType);
        showLoading();

        // Implementação real da API TMDB
        searchWithTmdbApi(query);
    }

    /**
     * Busca usando a API TMDB real
     */
    private void searchWithTmdbApi(String query) {
        // Busca filmes e séries juntos
        tmdbApiService.searchMulti(query, new TmdbApiService.SearchCallback() {
            @Override
            public void onSuccess(List<TmdbSearchResult> results) {
                // A response that arrives after the fragment has lost its activity is dropped.
                // This includes error responses, which then never reach the fallback.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A response for a query that is no longer the current one is dropped,
                        // so a slower older search cannot replace the newer results.
                        if (!query.equals(currentQuery)) return;
                        // The list is cleared and refilled, not reassigned, so it stays the same
                        // object that was handed to the adapter in setupRecyclerView.
                        searchResults.clear();
                        searchResults.addAll(results);

                        // Filtra por tipo apenas se não for "all"
                        filterResultsByType();

                        PedidosTMDBLogger.logSearch(query, currentType, searchResults.size());

                        adapter.notifyDataSetChanged();

                        // Mostra resultados ou empty state
                        if (searchResults.isEmpty()) {
                            // An empty result set from the API shows the initial empty screen, not
                            // the no-results view. The no-results view is reached only through
                            // showResults.
                            showEmptySearch(); // Volta para tela inicial quando não há resultados da API
                        } else {
                            showResults();
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!query.equals(currentQuery)) return;
                        PedidosTMDBLogger.logWarning("searchWithTmdbApi", "Erro na busca TMDB: " + error);
                        PedidosTMDBLogger.logWarning("searchWithTmdbApi", "Usando dados mock como fallback");
                        // Em caso de erro, volta para os dados mock como fallback
                        searchMockData(query);
                    });
                }
            }
        });
    }

    /**
     * This runs only after the main search API reports an error. Its results still go through the
     * current type filter, and they appear after an 800 ms delay on the thread that called this
     * method, which is the UI thread when called from onError.
     */
    private void searchMockData(String query) {
        // DADOS MOCKADOS ABRANGENTES
        // Simula delay da rede
        new Handler().postDelayed(() -> {
            searchResults.clear();

            String queryLower = query.toLowerCase();

            // MAPEAMENTO COMPLETO DE CONTEÚDOS ESPECÍFICOS
            if (queryLower.contains("spider")) {
                searchResults.add(createMockResult(550, "Spider-Man: No Way Home", "movie", "2021", 8.5));
                searchResults.add(createMockResult(324857, "Spider-Man: Into the Spider-Verse", "movie", "2018", 8.4));
                searchResults.add(createMockResult(315635, "Spider-Man: Homecoming", "movie", "2017", 7.4));

            } else if (queryLower.contains("batman")) {
                searchResults.add(createMockResult(414906, "The Batman", "movie", "2022", 7.8));
                searchResults.add(createMockResult(1375, "Batman Begins", "movie", "2005", 8.2));
                searchResults.add(createMockResult(155, "The Dark Knight", "movie", "2008", 9.0));

            } else if (queryLower.contains("witcher")) {
                searchResults.add(createMockResult(71912, "The Witcher", "tv", "2019", 8.2));
                searchResults.add(createMockResult(618344, "The Witcher: Nightmare of the Wolf", "movie", "2021", 7.3));

            } else if (queryLower.contains("stranger")) {
                searchResults.add(createMockResult(66732, "Stranger Things", "tv", "2016", 8.7));

            } else if (queryLower.contains("game") || queryLower.contains("thrones")) {
                searchResults.add(createMockResult(1399, "Game of Thrones", "tv", "2011", 9.3));
                searchResults.add(createMockResult(94997, "House of the Dragon", "tv", "2022", 8.5));

            } else if (queryLower.contains("avengers")) {
                searchResults.add(createMockResult(299534, "Avengers: Endgame", "movie", "2019", 8.4));
                searchResults.add(createMockResult(299536, "Avengers: Infinity War", "movie", "2018", 8.4));

            } else if (queryLower.contains("breaking") || queryLower.contains("bad")) {
                searchResults.add(createMockResult(1396, "Breaking Bad", "tv", "2008", 9.5));
                searchResults.add(createMockResult(60059, "Better Call Saul", "tv", "2015", 8.8));

            } else if (queryLower.contains("mandalorian")) {
                searchResults.add(createMockResult(82856, "The Mandalorian", "tv", "2019", 8.7));

            } else if (queryLower.contains("friends")) {
                searchResults.add(createMockResult(1668, "Friends", "tv", "1994", 8.9));

            } else if (queryLower.contains("office")) {
                searchResults.add(createMockResult(2316, "The Office", "tv", "2005", 8.7));

            } else if (queryLower.contains("marvel")) {
                searchResults.add(createMockResult(1403, "Marvel's Agents of S.H.I.E.L.D.", "tv", "2013", 7.5));
                searchResults.add(createMockResult(1726, "Iron Man", "movie", "2008", 7.9));

            } else if (queryLower.contains("star") || queryLower.contains("wars")) {
                searchResults.add(createMockResult(140607, "Star Wars: The Force Awakens", "movie", "2015", 7.8));
                searchResults.add(createMockResult(181808, "Star Wars: The Last Jedi", "movie", "2017", 7.0));

            } else if (queryLower.contains("netflix")) {
                searchResults.add(createMockResult(93405, "Squid Game", "tv", "2021", 8.0));
                searchResults.add(createMockResult(71446, "Money Heist", "tv", "2017", 8.3));

            } else if (queryLower.contains("pousando")) {
                searchResults.add(createMockResult(83097, "Pousando no Amor", "tv", "2019", 8.7));

                // Log para debug
                PedidosTMDBLogger.logDebug("searchMockData", "Criado resultado para Pousando no Amor - Tipo: tv");

            } else if (queryLower.contains("9 pecas") || queryLower.contains("pecas")) {
                searchResults.add(createMockResult(85552, "9 Peças", "tv", "2020", 7.8));

            } else {
                // Para outras consultas, cria resultados genéricos mas variados
                int mockId = Math.abs(query.hashCode() % 90000) + 10000;

                // Dois resultados genéricos
                searchResults.add(createMockResult(mockId, query + " (Filme)", "movie", "2023", 7.5));
                // mockId is always between 10000 and 99999. Because the remainder of dividing by
                // 90000 has magnitude below 90000, Math.abs cannot overflow here. For example,
                // "ab" has hashCode 3105, which gives ids 13105, 13106 and 13107. The same query
                // always gets the same ids.
                searchResults.add(createMockResult(mockId + 1, query + " (Série)", "tv", "2022", 7.8));

                // Terceiro resultado baseado na query
                if (queryLower.contains("serie") || queryLower.contains("temporada") || queryLower.contains("episodio") || queryLower.contains("season")) {
                    searchResults.add(createMockResult(mockId + 2, query + " - Temporada Especial", "tv", "2021", 8.0));
                } else {
                    searchResults.add(createMockResult(mockId + 2, query + " - O Filme", "movie", "2024", 7.2));
                }
            }

            // Filtra por tipo se selecionado
            filterResultsByType();

            PedidosTMDBLogger.logSearch(query, currentType, searchResults.size());

            adapter.notifyDataSetChanged();

            // Mostra resultados
            showResults();

        }, 800);
    }

    private TmdbSearchResult createMockResult(int id, String title, String type, String year, double rating) {
        TmdbSearchResult result = new TmdbSearchResult();

        result.setId(id);

        // Movies fill title and release_date, while series fill name and first_air_date. This
        // mirrors the two date fields that handleVoteClick reads.
        if ("movie".equals(type)) {
            result.setTitle(title);
            result.setRelease_date(year + "-01-01");
        } else {
            result.setName(title);
            result.setFirst_air_date(year + "-01-01");
        }

        result.setType("tv".equals(type) ? "serie" : type); // Converte tv para serie, como parseTmdbResult
        result.setOverview("Esta é uma sinopse de exemplo para " + title);
        result.setVote_average(rating);
        result.setPoster_path("/example_poster.jpg");

        PedidosTMDBLogger.logDebug("createMockResult", "Criado: " + title + " | Tipo: " + type);

        return result;
    }

    private void filterResultsByType() {
        // When the type is "all", the list is left exactly as received, including items of any
        // other type.
        if ("all".equals(currentType)) {
            PedidosTMDBLogger.logDebug("filterResultsByType", "Sem filtro - mostrando todos os " + searchResults.size() + " resultados");
            return;
        }

        int originalSize = searchResults.size();
        List<TmdbSearchResult> filtered = new ArrayList<>();

        for (TmdbSearchResult result : searchResults) {
            // NORMALIZA o tipo do resultado ("serie" vira "tv")
            String resultType = result.getType();
            // The filter compares results against "movie" and "tv". Because "serie" is mapped to
            // "tv" first, both labels are kept by the series filter. Any other type value is
            // dropped by either filter.
            if ("serie".equals(resultType)) {
                resultType = "tv";
            }

            // Log para verificar tipo de cada item
            PedidosTMDBLogger.logDebug("filterResultsByType", "Verificando: " + result.getDisplayTitle() + " | Tipo original: " + result.getType() + " | Tipo normalizado: " + resultType + " | Filtro: " + currentType);

            if (currentType.equals(resultType)) {
                filtered.add(result);
            }
        }

        searchResults.clear();
        searchResults.addAll(filtered);

        PedidosTMDBLogger.logDebug("filterResultsByType", "Filtro aplicado - " + originalSize + " -> " + filtered.size() + " resultados para tipo: " + currentType);
    }

    // Métodos de estado da UI
    private void showEmptySearch() {
        llEmptySearch.setVisibility(View.VISIBLE);
        llNoResults.setVisibility(View.GONE);
        llLoading.setVisibility(View.GONE);
        rvSearchResults.setVisibility(View.GONE);
    }

    private void showLoading() {
        llEmptySearch.setVisibility(View.GONE);
        llNoResults.setVisibility(View.GONE);
        llLoading.setVisibility(View.VISIBLE);
        rvSearchResults.setVisibility(View.GONE);
    }

    private void showResults() {
        llEmptySearch.setVisibility(View.GONE);
        llLoading.setVisibility(View.GONE);

        // Calling this with an empty list shows the no-results view, so it is safe to call after
        // filtering has removed everything.
        if (searchResults.isEmpty()) {
            PedidosTMDBLogger.logDebug("showResults", "Nenhum resultado encontrado - mostrando tela de 'sem resultados'");
            llNoResults.setVisibility(View.VISIBLE);
            rvSearchResults.setVisibility(View.GONE);
        } else {
            PedidosTMDBLogger.logDebug("showResults", "Mostrando " + searchResults.size() + " resultados");
            llNoResults.setVisibility(View.GONE);
            rvSearchResults.setVisibility(View.VISIBLE);
        }
    }

    // Métodos de ação
    private void handleVoteClick(TmdbSearchResult item) {
        PedidosTMDBLogger.logDebug("handleVoteClick", "Tentativa de criar pedido para: " + item.getDisplayTitle());

        if (getContext() == null) return;

        // Verifica se o usuário está logado
        PrefManager prefManager = new PrefManager(getContext());
        String loggedStatus = prefManager.getString("LOGGED");

        // Only the exact, case-sensitive string "TRUE" counts as logged in. Any other stored value
        // opens the login dialog, and no request is created.
        if (!loggedStatus.equals("TRUE")) {
            // Usuário não está logado - mostra mensagem
            showLoginRequiredMessage();
            return;
        }

        // Cria o pedido via API
        showCustomToast("⏳ Criando pedido...");

        // Null overview and poster path are replaced before sending. The date uses release_date
        // and falls back to first_air_date, which is the field that createMockResult fills for
        // series.
        apiService.createRequest(
            item.getDisplayTitle(),
            item.getType(),
            item.getId(),  // TMDB ID
            item.getOverview() != null ? item.getOverview() : "Sinopse não disponível",
            item.getPoster_path() != null ? item.getPoster_path() : "",
            item.getRelease_date() != null ? item.getRelease_date() : item.getFirst_air_date(),
            new RequestsApiService.CreateRequestCallback() {
                @Override
                public void onSuccess(Request newRequest) {
                    PedidosTMDBLogger.logDebug("handleVoteClick", "Pedido criado com sucesso via API - ID: " + newRequest.getId());

                    // Registra o voto com o ID do pedido
                    VoteManager voteManager = VoteManager.getInstance(getContext());
                    voteManager.markAsVotedOnCreation(newRequest.getId(), item.getDisplayTitle());

                    if (getContext() != null) {
                        String message = "✅ Pedido criado para o " +
                            ("movie".equals(item.getType()) ? "filme" : "série") +
                            " \"" + item.getDisplayTitle() + "\"!\n" +
                            "Votos: " + newRequest.getVotes();
                        // A LENGTH_LONG toast lasts about 3.5 s. Posting the same message again
                        // after 3500 ms therefore shows it a second time right after the first
                        // disappears, roughly doubling how long it stays on screen.
                        showCustomToast(message);

                        // Repete a mensagem após 3,5 segundos
                        new Handler().postDelayed(() -> {
                            if (getContext() != null) {
                                showCustomToast(message);
                            }
                        }, 3500);

                        notifyRequestMade();
                    }
                }

                @Override
                public void onError(String error) {
                    PedidosTMDBLogger.logRequestError(item.getDisplayTitle(), item.getType(), "API Error: " + error);

                    // Fallback: adiciona aos votos locais com TMDB ID
                    VoteManager voteManager = VoteManager.getInstance(getContext());
                    // When creation fails, the vote is recorded locally under the item's id,
                    // because there is no request id. This branch also notifies the parent
                    // fragment, just as the success branch does.
                    voteManager.markTemporaryAsVoted(item.getId(), item.getDisplayTitle());

                    if (getContext() != null) {
                        String message = "⚠️ Pedido registrado localmente para o " +
                            ("movie".equals(item.getType()) ? "filme" : "série") +
                            " \"" + item.getDisplayTitle() + "\"!\n" +
                            "Será sincronizado quando a conexão for restabelecida.";
                        // Only the first toast includes the API error text. The repeated toast
                        // shows just the message.
                        showCustomToast(message + "\nErro da API: " + error);

                        // Repete a mensagem (sem o erro) após 3,5 segundos
                        new Handler().postDelayed(() -> {
                            if (getContext() != null) {
                                showCustomToast(message);
                            }
                        }, 3500);

                        PedidosTMDBLogger.logRequestCreation(item.getDisplayTitle(), item.getType(), item.getId());
                        notifyRequestMade();
                    }
                }
            }
        );
    }

    // Método público para limpar busca
    public void clearSearch() {
        // Setting empty text fires the text watcher. This cancels any pending debounced search
        // before the empty state is shown.
        etSearch.setText("");
        showEmptySearch();

        // OTIMIZAÇÃO: Limpa cache ao limpar busca
        availabilityCache.clear();
    }

    // Métodos auxiliares
    private void notifyRequestMade() {
        Fragment parent = getParentFragment();
        if (parent instanceof RequestsFragment) {
            ((RequestsFragment) parent).onRequestMade();
        }
    }

    /**
     * Verifica se o conteúdo já existe na lista de pedidos
     *
     * @param item O item da busca TMDB
     * @return "JÁ SOLICITADO", "REJEITADO", "JÁ DISPONÍVEL NO APP" ou "SOLICITAR"
     */
    public String checkIfContentExists(TmdbSearchResult item) {
        // 1. Verifica se já foi solicitado (via fragment pai)
        String status = getRequestStatus(item);
        // The order of these checks decides the label. Request status is checked first, so an item
        // that is both requested and in the catalog shows as requested. The availability check,
        // with its network requests, runs only for items that have not been requested.
        if (status != null) {
            // Se foi rejeitado, mostra status especial
            if ("rejected".equalsIgnoreCase(status)) {
                // The comparison ignores case, so "rejected", "Rejected" and "REJECTED" all
                // produce this label. Any other non-null status counts as already requested.
                return "REJEITADO";
            }
            return "JÁ SOLICITADO";
        }

        // 2. Verifica se já está disponível no app (via catálogo)
        if (isAvailableInApp(item)) {
            // On the first bind this is always false, because isAvailableInApp only starts the
            // asynchronous check. It can turn true on a later bind.
            return "JÁ DISPONÍVEL NO APP";
        }

        // 3. Se não encontrou, pode solicitar
        return "SOLICITAR";
    }

    /**
     * Verifica o status de um item via fragment pai
     * @param item Item da busca TMDB
     * @return Status do pedido ou null se não foi solicitado
     */
    private String getRequestStatus(TmdbSearchResult item) {
        // Outside a RequestsFragment parent, this always returns null, so no item can show as
        // requested or rejected.
        Fragment parent = getParentFragment();
        if (parent instanceof RequestsFragment) {
            RequestsFragment requestsFragment = (RequestsFragment) parent;
            String status = requestsFragment.getRequestStatus(item.getId(), item.getDisplayTitle());

            // Log para debug
            PedidosTMDBLogger.logDebug("getRequestStatus", "Status obtido via API - Título: " + item.getDisplayTitle() + " | TMDB ID: " + item.getId() + " | Status: " + status);

            return status;
        }
        return null;
    }

    /**
     * Retorna o poster armazenado em cache para um item encontrado
     *
     * @param item Item da busca TMDB
     * @return Poster encontrado ou null se não disponível
     */
    public Poster getFoundPoster(TmdbSearchResult item) {
        // Lookups are keyed by display title, so two results with the same title share one cached
        // poster. Items whose availability has not been confirmed return null.
        String title = item.getDisplayTitle();
        return foundPostersCache.get(title);
    }

    /**
     * Verifica se o item já foi solicitado
     */
    private boolean isAlreadyRequested(TmdbSearchResult item) {
        // 1. Primeiro tenta usar o fragment pai
        Fragment parent = getParentFragment();
        if (parent instanceof RequestsFragment) {
            RequestsFragment requestsFragment = (RequestsFragment) parent;

            // Verifica por TMDB ID e título
            boolean isSolicitadoPorId = requestsFragment.isContentAlreadyRequested(item.getId(), item.getDisplayTitle());

            // Log para debug
            PedidosTMDBLogger.logDebug("isAlreadyRequested", "Verificação via API - Título: " + item.getDisplayTitle() + " | TMDB ID: " + item.getId() + " | Já solicitado: " + isSolicitadoPorId);

            // Se foi solicitado por ID, retorna true
            if (isSolicitadoPorId) {
                return true;
            }

            // Fallback: verifica IDs conhecidos específicos
            int[] idsConhecidos = {94796, 2098}; // IDs específicos conhecidos como solicitados
            for (int idConhecido : idsConhecidos) {
                if (item.getId() == idConhecido) {
                    PedidosTMDBLogger.logDebug("isAlreadyRequested", "Encontrado em IDs conhecidos - TMDB ID: " + item.getId());
                    return true;
                }
            }

            return false;
        } else {
            // 2. Fallback: usa dados mockados se Fragment pai não estiver disponível
            int id = item.getId();
            String title = item.getDisplayTitle().toLowerCase();

            // Log para debug
            PedidosTMDBLogger.logWarning("isAlreadyRequested", "Usando dados mock - Fragment pai não disponível");

            // Lista de IDs conhecidos que já foram solicitados (dados específicos)
            int[] idsConhecidos = {155, 550, 1399, 66732, 94796};

            for (int idConhecido : idsConhecidos) {
                if (id == idConhecido) {
                    return true;
                }
            }

            // Títulos conhecidos como já solicitados
            if (title.contains("batman") || title.contains("dexter") || title.contains("teste") ||
                title.contains("fight club") || title.contains("pousando no amor")) {
                return true;
            }

            return false;
        }
    }

    /**
     * Verifica se o item está disponível no app (catálogo da aplicação)
     */
    private boolean isAvailableInApp(TmdbSearchResult item) {
        String title = item.getDisplayTitle();

        // 1. Verifica cache primeiro
        if (availabilityCache.containsKey(title)) {
            // The cache holds both outcomes, true and false. A title that has been checked once is
            // never searched again until availabilityCache is cleared.
            boolean disponivel = availabilityCache.get(title);
            PedidosTMDBLogger.logDebug("isAvailableInApp", "Cache hit - Título: " + title + " | Disponível: " + disponivel);
            return disponivel;
        }

        // 2. Verifica se já está sendo verificado
        if (verificacoesEmAndamento.contains(title)) {
            // While a check for this title is running, later calls report it as unavailable and do
            // not start another request chain. This matters because the adapter may rebind the
            // same row many times while scrolling.
            PedidosTMDBLogger.logDebug("isAvailableInApp", "Verificação já em andamento para: " + title);
            return false; // Retorna false por enquanto
        }

        // 3. Marca como em andamento e inicia verificação assíncrona
        verificacoesEmAndamento.add(title);
        // The title is marked as in progress before the check starts. If the mark were added
        // afterwards, a rebind happening during the first callback could start a duplicate chain.
        checkAvailabilityAsync(item);

        // The first answer for an unchecked title is always false. The true state appears only
        // later, through the UI refresh made in checkWithSearchTerm.
        return false; // Retorna false inicialmente - cache será atualizado assincronamente
    }

    /**
     * Mostra Toast personalizado com fundo próprio
     */
    private void showCustomToast(String message) {
        if (getContext() == null) return;

        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        // The offset moves the toast 96 px above the vertical center. The padding below is also in
        // raw pixels, not dp.
        toast.setGravity(Gravity.CENTER, 0, -96);

        // getView() can be null. In that case the toast is shown with default styling and none of
        // the custom background or text settings.
        View view = toast.getView();
        if (view != null) {
            // Aplica o background personalizado
            view.setBackgroundResource(R.drawable.bg_toast_accent);

            // Configura o texto
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                text.setTextColor(getResources().getColor(R.color.white));
                text.setTypeface(null, android.graphics.Typeface.BOLD);
                text.setPadding(32, 24, 32, 24);
            }
        }

        toast.show();
    }

    /**
     * Verifica disponibilidade de forma assíncrona com cache
     * Usa múltiplos termos de busca para encontrar conteúdos
     */
    private void checkAvailabilityAsync(TmdbSearchResult item) {
        String title = item.getDisplayTitle();

        PedidosTMDBLogger.logDebug("checkAvailabilityAsync", "Verificando disponibilidade para: " + title);

        // OTIMIZAÇÃO: Busca com múltiplos termos para maximizar chances de encontrar
        checkWithMultipleSearchTerms(item, title);
    }

    /**
     * Verifica com múltiplos termos de busca para maximizar encontrabilidade
     * Tenta diferentes variações do título
     */
    private void checkWithMultipleSearchTerms(TmdbSearchResult item, String originalTitle) {
        List<String> searchTerms = generateSearchTerms(originalTitle);

        PedidosTMDBLogger.logDebug("checkWithMultipleSearchTerms", "Tentando " + searchTerms.size() + " termos de busca para: " + originalTitle);

        // Tenta cada termo de busca sequencialmente até encontrar ou esgotar todos
        checkWithSearchTerm(item, searchTerms, 0);
    }

    /**
     * Gera múltiplos termos de busca para um título
     * Remove artigos, divide palavras, variações, etc.
     */
    private List<String> generateSearchTerms(String originalTitle) {
        // Terms are collected from most to least specific and deduplicated at the end, keeping
        // each term's first position. For example, "Um Amor no Paraíso" produces 18 candidates
        // that reduce to 10 distinct terms, in this order: the original title, "um amor no
        // paraiso", "amor paraiso", "amor", "amor no paraiso", "um amor", "paraiso", "amor no",
        // "um amor no p" and "paraíso".
        List<String> terms = new ArrayList<>();

        // 1. Título original completo
        terms.add(originalTitle);

        // 2. Remove acentos e caracteres especiais
        String normalized = normalizeForSearch(originalTitle);
        // The normalized form is added only when it differs from the original. A title that is
        // already lowercase ASCII with no punctuation is therefore searched once, not twice.
        if (!normalized.equals(originalTitle)) {
            terms.add(normalized);
        }

        // 3. Divide em palavras e testa combinações
        String[] words = normalized.split("\\s+");
        // The word steps all split the normalized text, so the words are lowercase and free of
        // punctuation. This lets isCommonWord compare them exactly. A one-word title skips the
        // combination steps.
        if (words.length > 1) {
            // Remove palavras muito curtas e comuns
            List<String> significantWords = new ArrayList<>();
            for (String word : words) {
                if (word.length() > 2 && !isCommonWord(word)) {
                    significantWords.add(word);
                }
            }

            if (significantWords.size() > 0) {
                terms.add(String.join(" ", significantWords));
            }

            // Tenta combinações de 2 palavras principais
            if (significantWords.size() >= 2) {
                for (int i = 0; i < significantWords.size() - 1; i++) {
                    terms.add(significantWords.get(i) + " " + significantWords.get(i + 1));
                }
            }
        }

        // 4. Termos específicos baseados no título
        if (normalized.contains("amor")) {
            terms.add("amor");
            if (normalized.contains("paraiso")) {
                terms.add("amor paraiso");
                terms.add("amor no paraiso");
                terms.add("um amor");
                terms.add("paraiso");
                terms.add("amor no");
            }
        }

        // 4.1. Caso específico para "Um Amor no Paraíso"
        String originalLower = originalTitle.toLowerCase();
        if (originalLower.contains("um amor no paraíso") || originalLower.contains("um amor no paraiso")) {
            terms.add("um amor no p");
            terms.add("um amor");           // Versão simples
            terms.add("amor");              // Apenas a palavra principal
            terms.add("paraíso");           // Palavra significativa
            terms.add("paraiso");           // Sem acento
        }

        // 5. Para títulos longos, tenta o primeiro substantivo importante
        if (words.length > 2) {
            for (String word : words) {
                if (word.length() > 3 && !isCommonWord(word)) {
                    terms.add(word);
                    break;
                }
            }
        }

        // Última palavra significativa
        if (words.length > 1) {
            String lastWord = words[words.length - 1];
            if (lastWord.length() > 3 && !isCommonWord(lastWord)) {
                terms.add(lastWord);
            }
        }

        // 6. Primeiras duas palavras significativas
        if (words.length >= 2) {
            List<String> importantWords = new ArrayList<>();
            for (String word : words) {
                if (word.length() > 2 && !isCommonWord(word)) {
                    importantWords.add(word);
                    if (importantWords.size() == 2) break;
                }
            }
            if (importantWords.size() == 2) {
                terms.add(String.join(" ", importantWords));
            }
        }

        // Remove duplicatas mantendo ordem
        List<String> uniqueTerms = new ArrayList<>();
        // The duplicate check is a linear contains, which is quadratic in the number of terms.
        // That is fine for the few dozen terms this method can produce.
        for (String term : terms) {
            if (!uniqueTerms.contains(term)) {
                uniqueTerms.add(term);
            }
        }

        return uniqueTerms;
    }

    /**
     * Normaliza texto para busca (remove acentos, caracteres especiais)
     */
    private String normalizeForSearch(String text) {
        if (text == null) return "";

        // Lowercasing comes first, so only lowercase accented letters need mapping. Anything still
        // outside a-z, 0-9 and whitespace is then dropped. For example, "Paraíso!" becomes
        // "paraiso", and a title written entirely in another script becomes an empty string.
        return text.toLowerCase()
            .replaceAll("[áàâãä]", "a")
            .replaceAll("[éèêë]", "e")
            .replaceAll("[íìîï]", "i")
            .replaceAll("[óòôõö]", "o")
            .replaceAll("[úùûü]", "u")
            .replaceAll("[ç]", "c")
            .replaceAll("[ñ]", "n")
            .replaceAll("[^a-z0-9\\s]", "")  // Remove caracteres especiais
            .replaceAll("\\s+", " ")         // Normaliza espaços
            .trim();
    }

    /**
     * Verifica se é uma palavra comum que deve ser ignorada
     */
    private boolean isCommonWord(String word) {
        // Matching is exact and case-sensitive against this lowercase list. Callers pass words
        // taken from normalized text.
        String[] commonWords = {
            "um", "uma", "o", "a", "os", "as", "de", "do", "da", "dos", "das",
            "em", "no", "na", "nos", "nas", "para", "por", "com", "sem", "sobre",
            "the", "and", "or", "of", "in", "on", "at", "to", "for", "with"
        };

        for (String common : commonWords) {
            if (word.equals(common)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encontra o índice de um item na lista de resultados
     * Necessário para atualização específica do adapter
     */
    private int findItemIndex(TmdbSearchResult item) {
        if (searchResults == null || adapter == null) {
            return -1;
        }

        for (int i = 0; i < searchResults.size(); i++) {
            TmdbSearchResult searchResult = searchResults.get(i);
            // Both the id and the title must match. A result with the same id but a different
            // title is not treated as the same row.
            if (searchResult.getId() == item.getId() &&
                searchResult.getDisplayTitle().equals(item.getDisplayTitle())) {
                return i;
            }
        }

        return -1; // Item não encontrado
    }

    /**
     * Busca com um termo específico
     * Método auxiliar para busca recursiva
     */
    private void checkWithSearchTerm(TmdbSearchResult item, List<String> searchTerms, int currentIndex) {
        if (currentIndex >= searchTerms.size()) {
            // Esgotou todos os termos, conteúdo não disponível
            PedidosTMDBLogger.logDebug("checkWithSearchTerm", "Todas as buscas falharam para: " + item.getDisplayTitle());
            // Every term has been tried, or has failed with an error, without a match, so the
            // title is cached as unavailable and taken out of the in-progress set. Clearing the
            // in-progress mark here is what allows a later availability check to start again once
            // the cache is cleared. No UI refresh is needed here because the row has been showing
            // the unavailable state since it was first bound.
            availabilityCache.put(item.getDisplayTitle(), false);
            verificacoesEmAndamento.remove(item.getDisplayTitle());
            return;
        }

        String currentTerm = searchTerms.get(currentIndex);
        PedidosTMDBLogger.logDebug("checkWithSearchTerm", "Tentativa " + (currentIndex + 1) + "/" + searchTerms.size() + " - Termo: '" + currentTerm + "'");

        // Only one search request is in flight per title. The next term is requested only from
        // inside this callback, so the terms are tried strictly in order, and the chain stops at
        // the first term whose results contain a match.
        apiService.searchContent(currentTerm, new RequestsApiService.SearchCallback() {
            @Override
            public void onSuccess(List<Poster> results) {
                PedidosTMDBLogger.logDebug("checkWithSearchTerm", "Termo '" + currentTerm + "' retornou " + results.size() + " resultados");

                // Verifica se encontrou correspondência
                Poster matched = null;

                for (Poster poster : results) {
                    // A match is decided by apiService.isSameContent, not by the search term. A
                    // term that returns results but no matching poster still moves on to the next
                    // term.
                    boolean isSame = apiService.isSameContent(poster, item);

                    if (isSame) {
                        matched = poster;
                        PedidosTMDBLogger.logDebug("checkWithSearchTerm", "✅ CONTEÚDO ENCONTRADO! - ID: " + poster.getId() +
                              " | Título no catálogo: '" + poster.getTitle() + "' | Título TMDB: '" + item.getDisplayTitle() + "' | Termo usado: '" + currentTerm + "'");
                        break;
                    }
                }

                // A match records true in the cache before the in-progress mark is cleared. If the
                // row is rebound in between, it reads the cache hit and never starts a second
                // check.
                if (matched != null) {
                    // Encontrou! Atualiza cache e sai do loop
                    availabilityCache.put(item.getDisplayTitle(), true);

                    // Armazena o poster encontrado para navegação
                    if (!foundPostersCache.containsKey(item.getDisplayTitle())) {
                        foundPostersCache.put(item.getDisplayTitle(), matched);
                        PedidosTMDBLogger.logDebug("checkWithSearchTerm", "📋 Poster armazenado no cache para navegação - ID: " + matched.getId() + " | Título: " + matched.getTitle());
                    }

                    verificacoesEmAndamento.remove(item.getDisplayTitle());

                    // OTIMIZAÇÃO: Atualiza apenas o item específico na UI
                    if (getActivity() != null) {
                        // The cache is updated on the callback's thread, but the adapter is
                        // touched only on the UI thread. Rebinding the row makes the adapter call
                        // checkIfContentExists again, which now finds true in the cache.
                        getActivity().runOnUiThread(() -> {
                            if (adapter != null) {
                                // Encontra o índice do item na lista
                                int index = findItemIndex(item);
                                // The item is looked up again because the result list may have
                                // been replaced by a newer search while this check was running. If
                                // the item is gone, the index is -1 and the whole list is
                                // refreshed.
                                if (index >= 0) {
                                    // Atualiza apenas este item específico
                                    adapter.notifyItemChanged(index);
                                    PedidosTMDBLogger.logDebug("checkWithSearchTerm", "✅ UI ATUALIZADA - Item " + index + " (" + item.getDisplayTitle() + ") agora mostra DISPONÍVEL");
                                } else {
                                    // Fallback: atualiza toda a lista se não encontrou o índice
                                    adapter.notifyDataSetChanged();
                                    PedidosTMDBLogger.logDebug("checkWithSearchTerm", "✅ UI ATUALIZADA - Lista completa atualizada (fallback)");
                                }
                            }
                        });
                    }
                } else {
                    // Não encontrou com este termo, tenta o próximo
                    PedidosTMDBLogger.logDebug("checkWithSearchTerm", "Termo '" + currentTerm + "' não retornou correspondências, tentando próximo...");
                    checkWithSearchTerm(item, searchTerms, currentIndex + 1);
                }
            }

            @Override
            public void onError(String error) {
                // An error is treated like a miss, so the next term is tried. If every term fails,
                // for example when the network is down, the title is cached as unavailable until
                // availabilityCache is cleared.
                PedidosTMDBLogger.logRequestError("checkWithSearchTerm", "API", "Erro ao buscar com termo '" + currentTerm + "': " + error);

                // Em caso de erro, tenta o próximo termo
                checkWithSearchTerm(item, searchTerms, currentIndex + 1);
            }
        });
    }

    /**
     * Navega para a aba de lista de pedidos e destaca o item específico
     */
    private void navigateToRequestsList(TmdbSearchResult item) {
        try {
            // Acessa a Activity para navegar entre as abas
            if (getActivity() != null && getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
                androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

                // Encontra o ViewPager na hierarquia de views
                ViewPager viewPager = findViewPagerInParent(activity.findViewById(android.R.id.content));

                // The fragment switches to pager page 3, which it assumes is the requests tab. It
                // waits 300 ms before highlighting the item, so the page change can start before
                // the highlight runs.
                if (viewPager != null) {
                    if (getContext() != null) {
                        Toasty.info(getContext(),
                                "📋 Buscando \"" + item.getDisplayTitle() + "\" nos seus pedidos...",
                                Toast.LENGTH_SHORT).show();
                    }

                    // Navega para a aba de pedidos (índice 3)
                    viewPager.setCurrentItem(3, true);

                    PedidosTMDBLogger.logDebug("navigateToRequestsList", "Trocando para aba de pedidos (índice 3)");

                    // Agenda a busca e destaque após a navegação ser concluída
                    new Handler().postDelayed(() -> {
                        highlightRequestItem(item);
                    }, 300);

                } else {
                    // Fallback se não conseguir encontrar o ViewPager
                    PedidosTMDBLogger.logWarning("navigateToRequestsList", "ViewPager não encontrado - não foi possível trocar de aba");

                    if (getContext() != null) {
                        Toasty.info(getContext(),
                                "Acesse a aba 'Lista de Pedidos' para ver este item",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        } catch (Exception e) {
            PedidosTMDBLogger.logRequestError("navigateToRequestsList", "Navegação", "Erro ao navegar para lista de pedidos: " + e.getMessage());

            if (getContext() != null) {
                Toasty.error(getContext(), "Erro ao acessar lista de pedidos", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encontra o ViewPager na hierarquia de views
     * Busca recursiva do ViewPager
     */
    private ViewPager findViewPagerInParent(View view) {
        // The search is depth-first and returns the first ViewPager found under the activity's
        // content view. This may not be the right pager if several are nested.
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager result = findViewPagerInParent(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Destaca o item específico na lista de pedidos com retry automático
     * Usa o sistema de retry do RequestsFragment
     */
    private void highlightRequestItem(TmdbSearchResult item) {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                // Busca o RequestsFragment nos fragmentos filhos
                RequestsFragment requestsFragment = findRequestsFragment();

                if (requestsFragment != null) {
                    // Usa o sistema de destaque com retry
                    requestsFragment.highlightItemWithRetry(item);

                    PedidosTMDBLogger.logDebug("highlightRequestItem", "Solicitando destaque com retry para item: " + item.getDisplayTitle());

                } else {
                    PedidosTMDBLogger.logWarning("highlightRequestItem", "RequestsFragment não encontrado");

                    if (getContext() != null) {
                        Toasty.info(getContext(),
                                "Item solicitado: " + item.getDisplayTitle(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        } catch (Exception e) {
            PedidosTMDBLogger.logRequestError("highlightRequestItem", "Destaque", "Erro ao destacar item: " + e.getMessage());
        }
    }

    /**
     * Encontra o RequestsFragment nos fragmentos filhos
     */
    private RequestsFragment findRequestsFragment() {
        // The search covers the activity's fragments and their direct children, only two levels
        // deep. The first RequestsFragment found is returned.
        if (getActivity() == null) return null;

        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

        // Busca nos fragmentos da activity
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof RequestsFragment) {
                return (RequestsFragment) fragment;
            }

            // Busca nos fragmentos filhos
            if (fragment != null && fragment.getChildFragmentManager() != null) {
                for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                    if (childFragment instanceof RequestsFragment) {
                        return (RequestsFragment) childFragment;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Navega para a activity correspondente ao conteúdo disponível no app
     *
     * @param poster Poster retornado pela API de busca
     */
    private void navigateToContent(Poster poster) {
        if (getContext() == null) {
            PedidosTMDBLogger.logRequestError("navigateToContent", "Navegação", "Context é null");
            return;
        }

        try {
            Intent intent;

            // Determina a activity correta baseada no tipo
            if ("movie".equals(poster.getType())) {
                // The catalog type strings are "movie" and "serie", not the "tv" used in search
                // results. Any other value shows a warning and does not navigate.
                intent = new Intent(getContext(), MovieActivity.class);
                PedidosTMDBLogger.logDebug("navigateToContent", "Navegando para MovieActivity - ID: " + poster.getId() + " | Título: " + poster.getTitle());
            } else if ("serie".equals(poster.getType())) {
                intent = new Intent(getContext(), SerieActivity.class);
                PedidosTMDBLogger.logDebug("navigateToContent", "Navegando para SerieActivity - ID: " + poster.getId() + " | Título: " + poster.getTitle());
            } else {
                // Fallback para tipos desconhecidos
                PedidosTMDBLogger.logWarning("navigateToContent", "Tipo desconhecido: " + poster.getType() + " para " + poster.getTitle());
                Toasty.warning(getContext(), "Tipo de conteúdo não suportado", Toast.LENGTH_SHORT).show();
                return;
            }

            // Passa o poster como Parcelable
            intent.putExtra("id", poster.getId());
            // The poster is passed along with its id.
            intent.putExtra("poster", poster);

            startActivity(intent);
            PedidosTMDBLogger.logDebug("navigateToContent", "✅ Navegação iniciada com sucesso para " + poster.getTitle());

        } catch (Exception e) {
            PedidosTMDBLogger.logRequestError("navigateToContent", "Navegação", "Erro ao navegar para o conteúdo: " + e.getMessage());

            if (getContext() != null) {
                Toasty.error(getContext(), "Erro ao abrir o conteúdo", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mostra mensagem informando que é necessário fazer login
     */
    private void showLoginRequiredMessage() {
        if (getContext() == null) return;

        // Cria dialog customizado
        android.app.Dialog dialog = new android.app.Dialog(getContext());
        dialog.setContentView(R.layout.dialog_login_required);
        dialog.setCancelable(true);

        // Remove background padrão
        if (dialog.getWindow() != null) {
            // The window background is made transparent so that only the dialog layout's own
            // background is visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        android.widget.Button btnFechar = dialog.findViewById(R.id.btn_fechar);
        android.widget.Button btnEfetuarLogin = dialog.findViewById(R.id.btn_efetuar_login);

        btnFechar.setOnClickListener(v -> dialog.dismiss());

        btnEfetuarLogin.setOnClickListener(v -> {
            dialog.dismiss();

            // Navega para a tela de login
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);

            // Adiciona animação
            getActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        });

        dialog.show();
    }
}
