/*
 * Shows the pending content requests fetched through RequestsApiService, lets the user narrow them
 * by a type chip and a text search, and lets a logged-in user vote on each one. onCreateView wires
 * the views, and loadRequests then fills requestsList. Every change of data, chip or query runs
 * applyFilter, which rebuilds filteredList (the list instance the adapter holds) and switches
 * between the list and the empty state. If the API load fails, a fixed in-memory set is used after
 * a one-second delay. Public methods let a host fill the search box, scroll to a row matching a
 * TMDB search result, or look up a request's status among all loaded requests.
 */
package com.jalteren.meudorama.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.RequestsApiService;
import com.jalteren.meudorama.entity.Request;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.ui.Adapters.RequestsAdapter;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.utils.PedidosTMDBLogger;
import com.jalteren.meudorama.utils.VoteManager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class RequestsListFragment extends Fragment {
    
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvRequests;
    private LinearLayout llEmptyState;
    private ProgressBar progressBar;
    
    // Search components
    private EditText etSearchRequests;
    private ImageView ivSearchRequests;
    private ImageView ivClearSearch;
    
    // Filter components
    private ChipGroup chipGroupFilter;
    private Chip chipAll;
    private Chip chipMovies;
    private Chip chipSeries;
    
    private RequestsAdapter adapter;
    /**
     * Holds everything from the last load, whatever its status; getRequestStatus searches this
     * list rather than the filtered one, so chips and search text don't affect it.
     */
    private List<Request> requestsList;
    /**
     * Given to the adapter once in setupRecyclerView and afterwards only cleared and refilled,
     * never reassigned, so the adapter always renders its current contents after a notify call.
     */
    private List<Request> filteredList;
    
    private String currentFilter = "all"; // "all", "movie", "serie"
    /**
     * Trimmed text that applyFilter matches against; empty means no text filtering.
     */
    private String currentSearchQuery = "";
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; it carries the debounced search runnables.
     */
    private Handler searchHandler = new Handler();
    /**
     * Last scheduled debounced search, kept so the next keystroke can cancel it before it runs.
     */
    private Runnable searchRunnable;
    
    private RequestsApiService apiService;

    /**
     * Returns early when detached, since both the toast and the colour lookup need a context; the
     * toast is moved up 96 px from the exact centre.
     */
    private void showCustomToast(String message) {
        if (getContext() == null) return;
        
        // Usar Toast padrão como base, depois personalizar
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        
        // Centralizar na tela
        toast.setGravity(Gravity.CENTER, 0, -96);
        
        // Personalizar a view do toast
        View toastView = toast.getView();
        // getView can return null for plain text toasts on newer Android versions, in which case
        // the toast is shown with default styling and only the position and duration apply.
        if (toastView != null) {
            // Aplicar fundo personalizado
            toastView.setBackgroundResource(R.drawable.bg_toast_accent);
            
            // Encontrar o TextView dentro do layout
            TextView toastText = toastView.findViewById(android.R.id.message);
            if (toastText != null) {
                toastText.setTextColor(getResources().getColor(R.color.white));
                toastText.setTypeface(null, Typeface.BOLD);
                toastText.setPadding(32, 24, 32, 24);
            }
        }
        
        toast.show();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is returned after wiring, so every view field is set before the first
        // load begins.
        View view = inflater.inflate(R.layout.fragment_requests_list, container, false);
        
        // Order matters: initViews must come first because every later setup step dereferences the
        // view fields, and setupRecyclerView creates the two lists that loadRequests and
        // applyFilter fill.
        initViews(view);
        setupRecyclerView();
        setupSearch();
        setupFilters();
        setupSwipeRefresh();
        
        // Carregar dados reais da API primeiro
        apiService = new RequestsApiService(getContext());
        loadRequests();
        
        return view;
    }
    
    private void initViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        rvRequests = view.findViewById(R.id.rv_requests);
        llEmptyState = view.findViewById(R.id.ll_empty_state);
        progressBar = view.findViewById(R.id.progress_bar);
        
        // Search components
        etSearchRequests = view.findViewById(R.id.et_search_requests);
        ivSearchRequests = view.findViewById(R.id.iv_search_requests);
        ivClearSearch = view.findViewById(R.id.iv_clear_search);
        
        // Filter components
        chipGroupFilter = view.findViewById(R.id.chip_group_filter);
        chipAll = view.findViewById(R.id.chip_all);
        chipMovies = view.findViewById(R.id.chip_movies);
        chipSeries = view.findViewById(R.id.chip_series);
    }
    
    private void setupRecyclerView() {
        requestsList = new ArrayList<>();
        filteredList = new ArrayList<>();
        // Taps on a row do nothing; only vote taps are routed on, to handleVoteClick.
        adapter = new RequestsAdapter(getContext(), filteredList, new RequestsAdapter.OnRequestClickListener() {
            @Override
            public void onRequestClick(Request request) {
            }
            
            @Override
            public void onVoteClick(Request request) {
                handleVoteClick(request);
            }
        });
        
        rvRequests.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRequests.setAdapter(adapter);
    }
    
    private void setupSearch() {
        // Configurar busca
        ivSearchRequests.setOnClickListener(v -> performSearch());
        
        ivClearSearch.setOnClickListener(v -> clearSearch());
        
        // The keyboard search action applies the typed text at once, skipping both the
        // two-character minimum and the 300 ms delay; returning true consumes the action so the
        // IME doesn't handle it again.
        etSearchRequests.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });
        
        // Busca em tempo real com delay
        etSearchRequests.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke captures its own trimmed query, so a runnable that fires later
                // filters with the text as it stood when it was scheduled.
                String query = s.toString().trim();
                
                // Cancelar busca anterior
                if (searchRunnable != null) {
                    // Cancelling the pending runnable means that while typing "river" quickly only
                    // the last keystroke's search runs, 300 ms after typing stops.
                    searchHandler.removeCallbacks(searchRunnable);
                }
                
                // Mostrar/ocultar botão limpar
                ivClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                
                // Two or more characters schedule a delayed filter and empty text filters at once;
                // exactly one character schedules nothing and leaves currentSearchQuery at its
                // previous value, so going from "ri" to "r" keeps showing the results for "ri".
                if (query.length() >= 2) {
                    searchRunnable = () -> {
                        currentSearchQuery = query;
                        applyFilter();
                    };
                    searchHandler.postDelayed(searchRunnable, 300); // 300ms delay
                } else if (query.isEmpty()) {
                    currentSearchQuery = "";
                    applyFilter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    /**
     * Reads the box directly, so one-character queries are accepted here even though the live
     * watcher ignores them.
     */
    private void performSearch() {
        currentSearchQuery = etSearchRequests.getText().toString().trim();
        applyFilter();
    }
    
    private void clearSearch() {
        // When the box held text, setText("") also fires onTextChanged with empty text, which
        // clears the query and filters; the next two lines give the same end state even when the
        // box was already empty.
        etSearchRequests.setText("");
        currentSearchQuery = "";
        applyFilter();
    }
    
    private void setupFilters() {
        // Configurar estado inicial
        chipAll.setChecked(true);
        
        // Maps the checked chip to a filter key; any other id, including the no-selection id,
        // falls back to "all".
        chipGroupFilter.setOnCheckedChangeListener((group, checkedId) -> {
            String newFilter = "all";
            
            if (checkedId == R.id.chip_movies) {
                newFilter = "movie";
            } else if (checkedId == R.id.chip_series) {
                newFilter = "serie";
            }
            
            // Skips the rebuild when the effective filter is unchanged, e.g. when the selection
            // moves between ids that both map to "all".
            if (!newFilter.equals(currentFilter)) {
                currentFilter = newFilter;
                applyFilter();
            }
        });
    }
    
    private void setupSwipeRefresh() {
        // Pull-to-refresh reruns the whole load; the spinner is stopped by showLoading(false) on
        // the success path and at the end of the fallback path.
        swipeRefresh.setOnRefreshListener(this::loadRequests);
        swipeRefresh.setColorSchemeResources(
            R.color.yellow,
            R.color.green,
            R.color.blue
        );
    }
    
    private void loadRequests() {
        // Hides both the list and the empty state while the request is in flight.
        showLoading(true);
        
        // Tentar carregar da API primeiro
        apiService.getAllRequests(new RequestsApiService.RequestsCallback() {
            @Override
            public void onSuccess(List<Request> requests) {
                PedidosTMDBLogger.logDataLoad("API", requests.size());
                
                // Clearing and refilling rather than replacing keeps the same list instance that
                // getRequestStatus reads.
                requestsList.clear();
                requestsList.addAll(requests);
                applyFilter();
                showLoading(false);
            }
            
            @Override
            public void onError(String error) {
                // The error path doesn't call showLoading(false) itself; loadMockData does that
                // after its delay.
                PedidosTMDBLogger.logWarning("loadRequests", "API Error, usando dados mock: " + error);
                
                // Se API falhar, usar dados mock como fallback
                loadMockData();
            }
        });
    }
    
    /**
     * After a 1000 ms delay, replaces requestsList with 15 fixed entries. Only the 7 marked
     * "pending" survive applyFilter: 3 of type "movie" and 4 of type "serie", so the chips show 7,
     * 3 and 4 rows.
     */
    private void loadMockData() {
        // Simulate API call
        new Handler().postDelayed(() -> {
            requestsList.clear();
            
            // Mock data com vários status
            requestsList.add(createMockRequest(1, "Spider-Man: No Way Home", "movie", "pending", 15));
            requestsList.add(createMockRequest(2, "The Witcher", "serie", "approved", 32));
            requestsList.add(createMockRequest(3, "Dune", "movie", "added", 28));
            requestsList.add(createMockRequest(4, "Stranger Things", "serie", "pending", 45));
            requestsList.add(createMockRequest(5, "The Batman", "movie", "approved", 23));
            requestsList.add(createMockRequest(6, "Game of Thrones", "serie", "approved", 67));
            requestsList.add(createMockRequest(7, "Avengers: Endgame", "movie", "pending", 89));
            requestsList.add(createMockRequest(8, "Breaking Bad", "serie", "approved", 156));
            
            // Adicionar mais filmes e séries para solicitação
            requestsList.add(createMockRequest(9, "The Mandalorian", "serie", "pending", 34));
            requestsList.add(createMockRequest(10, "Iron Man", "movie", "approved", 45));
            requestsList.add(createMockRequest(11, "Friends", "serie", "pending", 78));
            requestsList.add(createMockRequest(12, "The Office", "serie", "approved", 92));
            requestsList.add(createMockRequest(13, "Star Wars: The Force Awakens", "movie", "pending", 56));
            requestsList.add(createMockRequest(14, "House of the Dragon", "serie", "approved", 43));
            requestsList.add(createMockRequest(15, "Money Heist", "serie", "pending", 87));
            
            PedidosTMDBLogger.logDataLoad("Mock Data", requestsList.size());
            applyFilter();
            showLoading(false);
        }, 1000);
    }
    
    /**
     * Builds a request with the given id, title, type, status and votes, plus a fixed overview
     * that embeds the title, a fixed release date and poster path, and the active flag set.
     */
    private Request createMockRequest(int id, String title, String type, String status, int votes) {
        Request request = new Request();
        request.setId(id);
        request.setTitle(title);
        request.setType(type);
        request.setStatus(status);
        request.setVotes(votes);
        request.setOverview("Esta \u00e9 uma sinopse de exemplo para " + title);
        request.setReleaseDate("2023-01-01");
        request.setPosterUrl("/example_poster.jpg");
        request.setActive(true);
        return request;
    }
    
    /**
     * Each request passes three gates in order (status, type, search text), and only those passing
     * all three are copied into filteredList, keeping their original order.
     */
    private void applyFilter() {
        filteredList.clear();
        
        for (Request request : requestsList) {
            // Exibir apenas pedidos pendentes (pending ou pendente)
            boolean isValidStatus = "pending".equals(request.getStatus()) || 
                                  "pendente".equals(request.getStatus());
            
            if (!isValidStatus) continue;
            
            // Aplicar filtro por tipo
            boolean matchesType = false;
            // An unrecognised currentFilter leaves matchesType false, which would drop every
            // request.
            switch (currentFilter) {
                case "all":
                    matchesType = true;
                    break;
                case "movie":
                    matchesType = "movie".equals(request.getType());
                    break;
                case "serie":
                    matchesType = "serie".equals(request.getType());
                    break;
            }
            
            if (!matchesType) continue;
            
            // Aplicar filtro por busca
            if (!currentSearchQuery.isEmpty()) {
                // Matching is a case-insensitive substring test on the title or the overview; e.g.
                // the query "Rive" matches the title "River Town" once both are lowercased.
                String title = request.getTitle().toLowerCase();
                String overview = request.getOverview() != null ? request.getOverview().toLowerCase() : "";
                String query = currentSearchQuery.toLowerCase();
                
                if (!title.contains(query) && !overview.contains(query)) {
                    continue;
                }
            }
            
            filteredList.add(request);
        }
        
        PedidosTMDBLogger.logFilter(currentFilter, currentSearchQuery, filteredList.size());
        
        // A full rebind is used because the list was rebuilt wholesale and positions can shift
        // arbitrarily.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }
    
    /**
     * Exactly one of the empty-state layout and the list is visible after this call.
     */
    private void updateEmptyState() {
        if (filteredList.isEmpty()) {
            llEmptyState.setVisibility(View.VISIBLE);
            rvRequests.setVisibility(View.GONE);
        } else {
            llEmptyState.setVisibility(View.GONE);
            rvRequests.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hiding the spinner also ends any swipe-refresh animation and hands visibility of the list
     * and empty state back to updateEmptyState.
     */
    private void showLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            rvRequests.setVisibility(View.GONE);
            llEmptyState.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            updateEmptyState();
        }
    }
    
    /**
     * Runs three gates in order: a login check, a local already-voted check through VoteManager,
     * and only then the network vote; each earlier gate returns before any API call.
     */
    private void handleVoteClick(Request request) {
        PedidosTMDBLogger.logDebug("handleVoteClick", "Tentativa de voto para: " + request.getTitle());
        
        if (getContext() == null) return;
        
        // Primeiro verificar se usuário está logado
        PrefManager prefManager = new PrefManager(getContext());
        // Login state is stored as the string "TRUE" under "LOGGED"; any other value opens the
        // login dialog instead of voting.
        String isLogged = prefManager.getString("LOGGED");
        
        if(!isLogged.equals("TRUE"))
        {
            showLoginRequiredMessage();
            return;
        }
        
        // Verificar se usuário já votou neste pedido
        VoteManager voteManager = VoteManager.getInstance(getContext());
        // The already-voted check is keyed by request id; on a hit, an informational toast is
        // shown and no request is sent.
        if (voteManager.hasVoted(request.getId())) {
            // Mostrar toast informativo para usuário que já votou
            String contentType = "movie".equals(request.getType()) ? "neste filme" : "nesta s\u00e9rie";
            showCustomToast("\u2705 Voc\u00ea j\u00e1 votou " + contentType + "!");
            return; // Bloquear votação
        }
        
        // Mostrar feedback visual imediato
        showCustomToast("\u23f3 Registrando voto...");
        
        // Votar via API
        apiService.voteOnRequest(request.getId(), new RequestsApiService.VoteCallback() {
            @Override
            public void onSuccess(int newVoteCount) {
                // The old count is read before overwriting so the toast can show the change, e.g.
                // "15 → 16 votos" when the server returns 16.
                int oldVotes = request.getVotes();
                request.setVotes(newVoteCount);
                
                // Marcar como votado no adapter
                adapter.markRequestAsVoted(request.getId());
                
                // Log do voto registrado
                PedidosTMDBLogger.logVote(request.getTitle(), newVoteCount);
                
                // Mostrar feedback de sucesso
                if (getContext() != null) {
                    String message = "\u2705 Voto registrado para " + request.getTitle() + " (" + oldVotes + " \u2192 " + newVoteCount + " votos)";
                    
                    showCustomToast(message);
                    
                    // Manter visível por mais tempo
                    new Handler().postDelayed(() -> {
                        // The fragment may have detached during the delay, so the context is
                        // checked again before showing anything.
                        if (getContext() != null) {
                            showCustomToast(message);
                        }
                    }, 3500);
                }
            }
            
            @Override
            public void onError(String error) {
                PedidosTMDBLogger.logWarning("handleVoteClick", "API Error, votando localmente: " + error);
                
                // Fallback: votar localmente mesmo se API falhar
                int oldVotes = request.getVotes();
                // Without a server count, the local value is simply incremented by one, e.g. 15
                // becomes 16, and the same request object is updated.
                request.setVotes(request.getVotes() + 1);
                
                // Marcar como votado localmente no adapter
                adapter.markRequestAsVoted(request.getId());
                
                // Log do voto registrado localmente
                PedidosTMDBLogger.logVote(request.getTitle(), request.getVotes());
                
                // Mostrar feedback local
                if (getContext() != null) {
                    String message = "\u26a0\ufe0f Voto registrado localmente para " + request.getTitle() +
                                   " (" + oldVotes + " \u2192 " + request.getVotes() + " votos)\n" +
                                   "Ser\u00e1 sincronizado quando a conex\u00e3o for restabelecida.";
                    
                    showCustomToast(message);
                    
                    // Manter visível por mais tempo
                    new Handler().postDelayed(() -> {
                        if (getContext() != null) {
                            showCustomToast(message);
                        }
                    }, 3500);
                }
            }
        });
    }
    
    // Método público para refresh externo
    public void refreshData() {
        loadRequests();
    }
    
    
    /**
     * Builds a cancelable dialog from its own layout with two buttons: one only dismisses it, the
     * other dismisses it and opens LoginActivity.
     */
    private void showLoginRequiredMessage() {
        // Dialog customizado com ambas as opções
        if (getContext() == null) return;
        
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_login_required);
        dialog.setCancelable(true);
        
        // Fazer background transparente
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background and shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Configurar botões do dialog
        Button btnFechar = dialog.findViewById(R.id.btn_fechar);
        Button btnEfetuarLogin = dialog.findViewById(R.id.btn_efetuar_login);
        
        btnFechar.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        btnEfetuarLogin.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
            // Called right after startActivity so the slide animations apply to this transition.
            getActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        });
        
        dialog.show();
    }
    
    /**
     * Configura busca automática com base no título de um filme da API TMDB.
     * Preenche automaticamente o campo de busca e executa a filtragem.
     */
    public void setAutomaticSearch(String searchQuery) {
        // Does nothing but log a warning when the view hasn't been created yet (the search field
        // is null) or the query is null.
        if (etSearchRequests != null && searchQuery != null) {
            try {
                // Configurar o texto de busca automaticamente
                etSearchRequests.setText(searchQuery);
                currentSearchQuery = searchQuery.trim();
                
                // Mostrar botão de limpar
                if (ivClearSearch != null) {
                    ivClearSearch.setVisibility(View.VISIBLE);
                }
                
                // Aplicar filtro imediatamente
                applyFilter();
                
                PedidosTMDBLogger.logDebug("setAutomaticSearch", "\u2705 Busca autom\u00e1tica configurada - Query: '" + searchQuery + "' | Resultados: " + (filteredList != null ? filteredList.size() : 0));
                
                // Mostrar feedback visual para o usuário
                if (getContext() != null) {
                    Toasty.info(getContext(), "\ud83d\udccd VOC\u00ca EST\u00c1 EM: PEDIDOS EXISTENTES\n\ud83d\udd0d Buscando automaticamente: \"" + searchQuery + "\"", Toast.LENGTH_LONG).show();
                }
                
            } catch (Exception e) {
                // Any exception while setting up the search is logged and swallowed, leaving
                // whatever state had been applied up to that point.
                PedidosTMDBLogger.logRequestError("setAutomaticSearch", "Busca", "Erro ao configurar busca autom\u00e1tica: " + e.getMessage());
            }
        } else {
            PedidosTMDBLogger.logWarning("setAutomaticSearch", "Campo de busca ou query \u00e9 null");
        }
    }
    
    /**
     * Verifica se o filme está na lista e executa highlight somente se encontrado.
     * Retorna true se o item foi encontrado e destacado, false caso contrário.
     */
    public boolean highlightRequestItemWithCheck(TmdbSearchResult movie) {
        // Verificar se a lista já foi carregada
        if (filteredList == null || adapter == null) {
            // Returns false when called before onCreateView has built the lists and adapter.
            PedidosTMDBLogger.logWarning("highlightRequestItemWithCheck", "Lista ou adapter \u00e9 null (lista: " + (filteredList != null ? filteredList.size() : "null") + ")");
            return false;
        }
        
        // Verificar se a lista não está vazia
        if (filteredList.isEmpty()) {
            // An empty filtered list also results when the current chip or query excludes
            // everything, not only while loading; either way nothing is scrolled.
            PedidosTMDBLogger.logWarning("highlightRequestItemWithCheck", "Lista de pedidos ainda est\u00e1 vazia - API ainda carregando");
            return false;
        }
        
        try {
            // Both sides are lowercased and trimmed, so "  River Town " and "river town" match
            // exactly.
            String movieTitle = movie.getDisplayTitle().toLowerCase().trim();
            PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "Procurando por: '" + movieTitle + "' em lista filtrada com " + filteredList.size() + " itens | Busca atual: '" + currentSearchQuery + "'");
            
            int foundPosition = -1;
            // For each item, the checks run as exact title, then TMDB id (only when the movie id
            // is above 0), then substring in either direction. The first item passing the exact
            // or id check wins; the first substring match is kept only if none does. For "dune"
            // against ["dune: part two", "dune"], position 1 is returned.
            for (int i = 0; i < filteredList.size(); i++) {
                Request request = filteredList.get(i);
                String requestTitle = request.getTitle().toLowerCase().trim();
                PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "Comparando: '" + movieTitle + "' com '" + requestTitle + "'");
                
                if (requestTitle.equals(movieTitle)) {
                    // Correspondência exata
                    foundPosition = i;
                    PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "\u2705 CORRESPOND\u00caNCIA EXATA na posi\u00e7\u00e3o " + i + " - '" + request.getTitle() + "'");
                    break;
                }
                
                // Verificar correspondência por ID do TMDB se disponível
                if (movie.getId() > 0 && request.getTmdbId() == movie.getId()) {
                    foundPosition = i;
                    PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "\u2705 CORRESPOND\u00caNCIA POR TMDB ID na posi\u00e7\u00e3o " + i + " - ID: " + movie.getId() + " | T\u00edtulo: '" + request.getTitle() + "'");
                    break;
                }
                
                if (foundPosition < 0 && (requestTitle.contains(movieTitle) || movieTitle.contains(requestTitle))) {
                    // Correspondência flexível mais ampla
                    foundPosition = i;
                    PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "\u2705 CORRESPOND\u00caNCIA FLEX\u00cdVEL na posi\u00e7\u00e3o " + i + " - '" + request.getTitle() + "'");
                }
            }
            
            // Scrolls first, then rebinds the row 300 ms later so the rebind lands once the scroll
            // is under way; the delayed block catches exceptions because filteredList may have
            // changed by then.
            if (foundPosition >= 0) {
                // Item encontrado - fazer scroll para ele
                rvRequests.smoothScrollToPosition(foundPosition);
                
                // Destacar o item
                final int finalPosition = foundPosition;
                new Handler().postDelayed(() -> {
                    try {
                        adapter.notifyItemChanged(finalPosition);
                        PedidosTMDBLogger.logDebug("highlightRequestItemWithCheck", "\u2705 Item destacado com sucesso - Posi\u00e7\u00e3o: " + finalPosition + " | T\u00edtulo: " + filteredList.get(finalPosition).getTitle());
                    } catch (Exception e) {
                        PedidosTMDBLogger.logRequestError("highlightRequestItemWithCheck", "Destaque", "Erro ao destacar item: " + e.getMessage());
                    }
                }, 300);
                
                // Returns true as soon as the scroll is started, before the delayed rebind has
                // run.
                return true; // Item encontrado e destacado
            } else {
                PedidosTMDBLogger.logWarning("highlightRequestItemWithCheck", "Item n\u00e3o encontrado na lista: " + movie.getDisplayTitle());
                return false; // Item não encontrado
            }
            
        } catch (Exception e) {
            PedidosTMDBLogger.logRequestError("highlightRequestItemWithCheck", "Busca", "Erro geral ao buscar item: " + e.getMessage());
            return false; // Erro na busca
        }
    }
    
    /**
     * Destaca o item correspondente na lista de pedidos.
     * Procura por um item na lista que corresponde ao filme e o destaca visualmente.
     */
    public void highlightRequestItem(TmdbSearchResult movie) {
        // Verificar se a lista já foi carregada
        if (filteredList == null || adapter == null) {
            // Unlike highlightRequestItemWithCheck, an empty list falls straight through to the
            // not-found warning.
            PedidosTMDBLogger.logWarning("highlightRequestItem", "Lista ou adapter \u00e9 null");
            return;
        }
        
        try {
            // Lowercased but not trimmed, and no TMDB id is compared; the first row matching
            // either rule below wins.
            String movieTitle = movie.getDisplayTitle().toLowerCase();
            
            // Procurar item correspondente na lista
            int foundPosition = -1;
            for (int i = 0; i < filteredList.size(); i++) {
                Request request = filteredList.get(i);
                String requestTitle = request.getTitle().toLowerCase();
                
                // Verificar correspondência exata ou parcial
                if (requestTitle.contains(movieTitle) || movieTitle.contains(requestTitle)) {
                    foundPosition = i;
                    PedidosTMDBLogger.logDebug("highlightRequestItem", "Item encontrado na posi\u00e7\u00e3o " + i + " - '" + request.getTitle() + "' corresponde a '" + movie.getDisplayTitle() + "'");
                    break;
                }
                
                // Verificação alternativa: procurar por palavras-chave do título
                String[] movieWords = movieTitle.split("\\s+");
                boolean foundByKeywords = false;
                for (String word : movieWords) {
                    if (word.length() > 3 && requestTitle.contains(word)) {
                        foundByKeywords = true;
                        foundPosition = i;
                        PedidosTMDBLogger.logDebug("highlightRequestItem", "Item encontrado por palavra-chave na posi\u00e7\u00e3o " + i + " - '" + request.getTitle() + "' corresponde a '" + movie.getDisplayTitle() + "'");
                        break;
                    }
                }
                if (foundByKeywords) break;
            }
            
            if (foundPosition >= 0) {
                // Item encontrado - fazer scroll para ele
                rvRequests.smoothScrollToPosition(foundPosition);
                
                // Destacar o item
                final int finalPosition = foundPosition;
                // Uses a 500 ms delay before rebinding the row, compared with 300 ms in the
                // checked variant.
                new Handler().postDelayed(() -> {
                    try {
                        adapter.notifyItemChanged(finalPosition);
                        PedidosTMDBLogger.logDebug("highlightRequestItem", "\u2705 Item destacado com sucesso - Posi\u00e7\u00e3o: " + finalPosition + " | T\u00edtulo: " + filteredList.get(finalPosition).getTitle());
                    } catch (Exception e) {
                        PedidosTMDBLogger.logRequestError("highlightRequestItem", "Destaque", "Erro ao destacar item: " + e.getMessage());
                    }
                }, 500);
                
            } else {
                PedidosTMDBLogger.logWarning("highlightRequestItem", "Item n\u00e3o encontrado na lista: " + movie.getDisplayTitle());
            }
            
        } catch (Exception e) {
            PedidosTMDBLogger.logRequestError("highlightRequestItem", "Busca", "Erro geral ao buscar item: " + e.getMessage());
        }
    }
    
    /**
     * Verifica se o conteúdo já foi solicitado (independente do status).
     */
    public boolean isContentAlreadyRequested(int tmdbId, String title) {
        // A request whose stored status is null counts as not requested, because the lookup result
        // is indistinguishable from a miss.
        return getRequestStatus(tmdbId, title) != null;
    }
    
    /**
     * Retorna o status do conteúdo.
     * @return status do pedido, ou null se não encontrado
     */
    public String getRequestStatus(int tmdbId, String title) {
        // Searches requestsList, so pending, approved and added requests are all found regardless
        // of the current chip or query.
        PedidosTMDBLogger.logDebug("getRequestStatus", "Verificando status - TMDB ID: " + tmdbId + " | T\u00edtulo: " + title + " | Lista tem " + (requestsList != null ? requestsList.size() : 0) + " itens");
        
        // Verificar se a lista já foi carregada
        if (requestsList == null || requestsList.isEmpty()) {
            PedidosTMDBLogger.logWarning("getRequestStatus", "Lista de pedidos vazia ou nula");
            return null; // Lista ainda não carregada
        }
        
        // Items are scanned in list order and the first one matching either test wins; an earlier
        // item matching by title beats a later one matching by id.
        for (Request request : requestsList) {
            PedidosTMDBLogger.logDebug("getRequestStatus", "Comparando com: " + request.getTitle() + " | TMDB ID: " + request.getTmdbId() + " | Status: " + request.getStatus());
            
            // Verificar por TMDB ID primeiro (mais preciso)
            if (request.getTmdbId() == tmdbId) {
                PedidosTMDBLogger.logDebug("getRequestStatus", "\u2705 ENCONTRADO por TMDB ID - " + tmdbId + " | T\u00edtulo: " + title + " | Status: " + request.getStatus());
                return request.getStatus();
            }
            
            // Verificar por título (backup)
            if (request.getTitle() != null && title != null && 
                request.getTitle().toLowerCase().trim().equals(title.toLowerCase().trim())) {
                PedidosTMDBLogger.logDebug("getRequestStatus", "\u2705 ENCONTRADO por t\u00edtulo - " + title + " | Status: " + request.getStatus());
                return request.getStatus();
            }
        }
        
        PedidosTMDBLogger.logDebug("getRequestStatus", "\u274c N\u00c3O ENCONTRADO - TMDB ID: " + tmdbId + " | T\u00edtulo: " + title);
        return null; // Não foi solicitado
    }
    
}
