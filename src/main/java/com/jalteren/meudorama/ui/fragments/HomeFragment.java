package com.jalteren.meudorama.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.ContinueWatchingManager;
import com.jalteren.meudorama.Utils.UniversalAdHelper;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.BannerResponse;
import com.jalteren.meudorama.entity.Data;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.entity.LatestEpisodeResponse;
import com.jalteren.meudorama.ui.Adapters.HomeAdapter;
import com.jalteren.meudorama.ui.views.SafeGridLayoutManager;
import com.jalteren.meudorama.ui.views.SafeRecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds the home screen as one RecyclerView over dataList, where each row is a whole section. A
 * row's kind comes from its viewType or from whether slides, channels or a genre is set on it.
 * Several methods insert or remove rows after the first load, so positions are always found by
 * scanning, never stored.
 */
public class HomeFragment extends Fragment {
    private View view;
    private SwipeRefreshLayout swipe_refresh_layout_home_fragment;
    private LinearLayout linear_layout_load_home_fragment,linear_layout_page_error_home_fragment;
    private SafeRecyclerView recycler_view_home_fragment;
    private RelativeLayout relative_layout_load_more_home_fragment;
    private List<Data> dataList = new ArrayList<Data>();
    private HomeAdapter homeAdapter;
    private SafeGridLayoutManager gridLayoutManager;
    private Button button_try_again;
    private Genre my_genre;
    /**
     * This is the number of genre rows between native ad rows. It is overwritten from
     * ADMIN_NATIVE_LINES in initViews whenever native ads are on.
     */
    private Integer lines_between_ads = 2;
    private PrefManager prefManager;
    private Boolean native_ads_enabled = false;
    private int type_ads = 0;

    /**
     * This counts genre rows since the last ad slot. It lives across loadData calls and is reset
     * only by refresh and retry, so a reload through any other path continues the previous count.
     */
    private Integer genreRowsSinceAd = 0;
    private boolean tabletSize;
    private Runnable clearContinueWatchingCallback;
    private HomeAdapter.OnRemoveItemListener removeItemCallback;
    
    // Flag para controlar quando um item foi removido recentemente
    private boolean itemRemovedRecently = false;
    
    // Timestamp da última carga do Continue Watching para evitar carregamentos duplicados
    private long lastContinueWatchingLoadTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters here: prefManager must exist before initViews reads the ad
        // preferences, and initViews creates homeAdapter before loadData's callbacks notify it.
        view = inflater.inflate(R.layout.fragment_home,container,false);
        // initialize shared preference
        this.prefManager = new PrefManager(FacebookSdk.getApplicationContext());
        initViews();
        initActions();
        loadData();
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Inform UniversalAdHelper that this fragment is resumed
            UniversalAdHelper.onResume(getActivity());
        }
        
        // Evitar carregamento duplicado do histórico
        if (!itemRemovedRecently) {
            // This is a debounce on the last load time, which loadContinueWatchingSection itself
            // stamps. So loads from onStart, loadData or refresh also count. For example, a load
            // at 10000 ms followed by a resume at 10800 ms gives 800, which is not above 1000, so
            // it is skipped.
            long currentTime = System.currentTimeMillis();
            long timeSinceLastLoad = currentTime - lastContinueWatchingLoadTime;
            
            // Só carregar se passou pelo menos 1 segundo desde a última carga
            if (timeSinceLastLoad > 1000) {
                Log.d("HomeFragment", "Carregando Continuar Assistindo em onResume (sem remoção recente)");
                lastContinueWatchingLoadTime = currentTime;
                loadContinueWatchingSection();
            } else {
                Log.d("HomeFragment", "Ignorando carregamento (muito recente): " + timeSinceLastLoad + "ms");
            }
        } else {
            Log.d("HomeFragment", "Ignorando carregamento (item removido recentemente)");
            // Resetar flag após um tempo para permitir carregamento futuro
            if (getView() != null) {
                // Each resume that sees the flag set posts another reset 5000 ms later. Without a
                // view, nothing is posted and the flag stays set until a later resume has one.
                getView().postDelayed(() -> {
                    itemRemovedRecently = false;
                    Log.d("HomeFragment", "Flag de remoção de item resetada");
                }, 5000); // 5 segundos
            }
        }
    }
    
    /**
     * A zero timestamp means no load has happened yet in this instance. Once any load stamps it,
     * onStart never loads again and leaves that to onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Apenas carregar a seção se ainda não foi carregada e não há item removido recentemente
        if (lastContinueWatchingLoadTime == 0 && !itemRemovedRecently) {
            Log.d("HomeFragment", "onStart: Primeira inicialização, carregando Continuar Assistindo");
            if (getView() != null) {
                // The 500 ms delay can outlive the fragment, so isAdded and the activity are
                // checked again when it fires.
                getView().postDelayed(() -> {
                    if (isAdded() && getActivity() != null) {
                        loadContinueWatchingSection();
                    }
                }, 500);
            }
        } else {
            Log.d("HomeFragment", "onStart: Não recarregando Continuar Assistindo (já carregado ou item removido)");
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Inform UniversalAdHelper that this fragment is paused
            UniversalAdHelper.onPause(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds the whole list from the home endpoint in this order: rows 0 and 7, slides,
     * channels, top20 followed by the row 6 section, then the genres with ad rows between them.
     * The banner, latest episodes and continue watching rows are added afterwards by their own
     * calls.
     */
    private void loadData() {
        showLoadingView();
        Call<Data> call_home = apiClient.getClient().create(apiRest.class).homeData();
        call_home.enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                apiClient.FormatData(getActivity(),response);
                if (response.isSuccessful()) {
                    // dataList is the same list object handed to HomeAdapter in initViews, so it
                    // is cleared in place and never reassigned.
                    dataList.clear();

                    // add empty before load search//
                    dataList.add(new Data().setViewType(0));

                    // Rows 0 and 7 always take indexes 0 and 1. checkForBanners uses index 2 as
                    // its default on that basis.
                    dataList.add(new Data().setViewType(7));
                    
                    // add slides if exists//
                    if (response.body().getSlides().size() > 0) {
                        // On a successful response, the body and its slides, channels and genres
                        // lists are dereferenced without null checks.
                        Data data_slides = new Data();
                        data_slides.setSlides(response.body().getSlides());
                        dataList.add(data_slides);
                    }
                    
                    // Verificar se existem banners disponíveis antes de adicionar o item
                    checkForBanners();
                    
                    // Adicionar item de canais se disponíveis
                    if (response.body().getChannels().size() > 0) {
                        // checkForBanners above only enqueues a request. Its banner row is
                        // inserted after this callback has finished building the list, right after
                        // the slides row.
                        Data data_channels = new Data();
                        data_channels.setChannels(response.body().getChannels());
                        dataList.add(data_channels);
                    }
                    
                    // Preparar as listas para ordenação
                    List<Data> regularGenreList = new ArrayList<>();
                    Data top20Genre = null;
                    
                    // add Genre//
                    if (response.body().getGenres().size() > 0) {
                        if (my_genre != null) {
                            // The local genre goes first among the regular genres, but only when
                            // the server returned at least one genre.
                            Data data = new Data();
                            data.setGenre(my_genre);
                            regularGenreList.add(data);
                        }

                        for (int i = 0; i <  response.body().getGenres().size(); i++) {
                            Data data = new Data();
                            data.setGenre(response.body().getGenres().get(i));
                            
                            // Verificar se é a seção "mais_visitados" (id=0)
                            if (response.body().getGenres().get(i).getId() == 0) {
                                // Guardar a seção top20 para adicionar depois
                                top20Genre = data;
                            } else {
                                // Adicionar à lista normal
                                regularGenreList.add(data);
                            }
                        }
                    }
                    
                    // Adicionar a seção top20 (mais_visitados) antes dos gêneros regulares
                    if (top20Genre != null) {
                        // The row 6 section is placed here only when a top20 genre (id 0) exists.
                        // Otherwise loadLatestEpisodes inserts it itself.
                        dataList.add(top20Genre);
                        
                        // Adicionar a seção de últimos episódios após a seção top20
                        dataList.add(new Data().setViewType(6)); // ViewType 6 para últimos episódios
                    }
                    
                    // Adicionar as seções de gêneros regulares
                    for (Data data : regularGenreList) {
                        dataList.add(data);
                        
                        // Add 1 empty to show native ads if exists
                        if(native_ads_enabled) {
                            // With lines_between_ads = 2, an ad slot follows the 2nd, 4th and 6th
                            // regular genre rows. A value of 0 or less never matches after the
                            // increment, so no ad rows are added.
                            genreRowsSinceAd = genreRowsSinceAd + 1;
                            if (genreRowsSinceAd == lines_between_ads) {
                                genreRowsSinceAd = 0;
                                // ADMOB maps to viewType 5 and MAX to viewType 8 (6 is the latest
                                // episodes row). Any other type still resets the counter but adds
                                // no row.
                                if(prefManager.getString("ADMIN_NATIVE_TYPE").equals("ADMOB")){
                                    dataList.add(new Data().setViewType(5));
                                }else if(prefManager.getString("ADMIN_NATIVE_TYPE").equals("MAX")){
                                    dataList.add(new Data().setViewType(8));
                                }
                            }
                        }
                    }
                    
                    // Log para verificar a estrutura da lista
                    Log.d("HomeFragment", "=== ESTRUTURA DA LISTA ===");
                    for (int i = 0; i < dataList.size(); i++) {
                        Data data = dataList.get(i);
                        String info = "Posição " + i + ": ";
                        if (data.getGenre() != null) {
                            info += "GENRE - ID: " + data.getGenre().getId() + ", Title: '" + data.getGenre().getTitle() + "'";
                        } else if (data.getSlides() != null && !data.getSlides().isEmpty()) {
                            info += "SLIDES (" + data.getSlides().size() + " slides)";
                        } else if (data.getChannels() != null && !data.getChannels().isEmpty()) {
                            info += "CHANNELS (" + data.getChannels().size() + " channels)";
                        } else {
                            info += "VIEWTYPE " + data.getViewType() + " (empty/search/banner/etc)";
                        }
                        Log.d("HomeFragment", info);
                    }
                    Log.d("HomeFragment", "========================");

                    // Reordena para que 'Últimos Episódios' fique logo acima de 'Mais Avaliados'
                    safelySwapLatestWithTopRated();
                    
                    showListView();
                    // A full refresh is used because the whole list was replaced.
                    // loadLatestEpisodes and loadContinueWatchingSection run after it, so their
                    // per-item notifications apply to positions the adapter already knows.
                    homeAdapter.safeNotifyDataSetChanged();
                    
                    // Carregar últimos episódios após notificar o adapter
                    loadLatestEpisodes();
                    
                    // Carregar a seção "Continuar Assistindo"
                    loadContinueWatchingSection();
                }else{
                    showErrorView();
                }
            }
            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                showErrorView();
            }
        });
    }

    // Carrega os últimos episódios da API
    private void loadLatestEpisodes() {
        // Makes sure one viewType 6 row exists, then fetches its episodes. An empty list, an HTTP
        // error or a failure removes that row again.
        Log.d("LatestEpisodes", "Carregando últimos episódios...");
        
        // Verificar se a seção de últimos episódios já existe na lista
        boolean hasLatestEpisodesSection = false;
        for (Data item : dataList) {
            if (item.getViewType() == 6) {
                hasLatestEpisodesSection = true;
                break;
            }
        }
        
        // Se a seção não existir, adicionar na posição correta
        if (!hasLatestEpisodesSection) {
            Log.d("LatestEpisodes", "Seção de últimos episódios não encontrada, adicionando-a...");
            
            // Encontrar a posição logo após a seção top20 ou a de canais
            int insertPosition = -1;
            // The first top20 row wins and stops the scan. Without one, the last channels row
            // found decides the position.
            for (int i = 0; i < dataList.size(); i++) {
                Data item = dataList.get(i);
                if (item.getGenre() != null && item.getGenre().getId() != null && item.getGenre().getId() == 0) {
                    // Encontrou a seção top20, inserir depois dela
                    insertPosition = i + 1;
                    break;
                } else if (item.getChannels() != null && !item.getChannels().isEmpty()) {
                    // Encontrou a seção de canais, inserir depois dela mas antes de qualquer outra
                    insertPosition = i + 1;
                }
            }
            
            // Se não encontrou uma posição específica, adiciona perto do fim da lista
            if (insertPosition == -1) {
                // With no anchor row found, a 10-row list gets index 9, just before the last row.
                insertPosition = Math.max(2, dataList.size() - 1); // Garante que está pelo menos na posição 2
            }
            
            Data latestEpisodesData = new Data().setViewType(6); // ViewType específico para últimos episódios
            dataList.add(insertPosition, latestEpisodesData);
            
            // safelySwapLatestWithTopRated ends with a full refresh, which follows this
            // single-item notification.
            homeAdapter.safeNotifyItemInserted(insertPosition);
            Log.d("LatestEpisodes", "Seção adicionada na posição " + insertPosition);

            // Garantir que 'Últimos Episódios' fique acima de 'Mais Avaliados'
            safelySwapLatestWithTopRated();
        }
        
        // Usar token fixo da API
        String apiToken = "YOUR_API_TOKEN";
        Log.d("LatestEpisodes", "Usando token fixo da API.");
        
        // Fazer chamada à API para buscar episódios
        Call<LatestEpisodeResponse> call = apiClient.getClient().create(apiRest.class)
                .getLatestEpisodes(apiToken);
        
        call.enqueue(new Callback<LatestEpisodeResponse>() {
            @Override
            public void onResponse(Call<LatestEpisodeResponse> call, Response<LatestEpisodeResponse> response) {
                // Only a body with a non-empty episode list reaches updateLatestEpisodesSection.
                // Every other outcome drops the section.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("LatestEpisodes", "Resposta bem-sucedida da API");
                    
                    // Obter a lista de episódios completa
                    List<LatestEpisode> episodes = response.body().getEpisodes();
                    
                    if (episodes != null && !episodes.isEmpty()) {
                        Log.d("LatestEpisodes", "Recebidos " + episodes.size() + " episódios");
                        
                        // Log para verificar as URLs de imagem recebidas
                        for (LatestEpisode ep : episodes) {
                            if (ep.getImage() != null && !ep.getImage().isEmpty()) {
                                Log.d("LatestEpisodes", "Episódio ID " + ep.getId() + " URL recebida: " + ep.getImage());
                            } else {
                                Log.w("LatestEpisodes", "Episódio ID " + ep.getId() + " (" + ep.getTitle() + ") veio com imagem nula/vazia da API.");
                            }
                        }

                        // Atualizar diretamente com a lista de episódios
                        updateLatestEpisodesSection(episodes);
                    } else {
                        Log.d("LatestEpisodes", "Nenhum episódio recebido ou lista vazia");
                        // Remover a seção se não houver episódios
                        for (int i = 0; i < dataList.size(); i++) {
                            // Only the first viewType 6 row is removed. The break also keeps the
                            // index valid after remove shifts later rows.
                            if (dataList.get(i).getViewType() == 6) {
                                dataList.remove(i);
                                homeAdapter.safeNotifyItemRemoved(i);
                                break;
                            }
                        }
                    }
                } else {
                    // Log de erro mais detalhado
                    Log.e("LatestEpisodes", "Erro ao carregar episódios: " + (response.errorBody() != null ? response.errorBody().toString() : "Erro desconhecido"));
                    Log.e("LatestEpisodes", "Código de resposta HTTP: " + response.code());
                    
                    // Remover a seção se houver erro
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getViewType() == 6) {
                            dataList.remove(i);
                            homeAdapter.safeNotifyItemRemoved(i);
                            break;
                        }
                    }
                }
            }
            
            @Override
            public void onFailure(Call<LatestEpisodeResponse> call, Throwable t) {
                Log.e("LatestEpisodes", "Falha ao carregar episódios: " + t.getMessage());
                t.printStackTrace();
                
                // Remover a seção em caso de falha
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).getViewType() == 6) {
                        dataList.remove(i);
                        homeAdapter.safeNotifyItemRemoved(i);
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Reordena a lista para garantir que a seção "Últimos Episódios" (viewType 6)
     * venha SEMPRE acima da seção "Mais Avaliados" (genre id == -1).
     */
    private void safelySwapLatestWithTopRated() {
        try {
            // Runs in three steps: move the row 6 section directly above the top-rated genre (id
            // -1), rescan, then place the launches genre right after the row 6 section. If there
            // is no row 6 section, the launches genre goes above top rated instead. Any exception
            // is logged and the adapter is still refreshed.
            int latestIndex = -1; // viewType 6
            int topRatedIndex = -1; // genre id == -1
            int currentLaunchesIndex = -1; // geralmente título contém "Lançam"

            // A later match overwrites an earlier one, so unless all three are found early, the
            // last occurrence of each kind is used. A viewType 6 row is never also tested as a
            // genre.
            for (int i = 0; i < dataList.size(); i++) {
                Data item = dataList.get(i);
                if (item == null) continue;

                // Detectar seção de Últimos Episódios por viewType
                if (item.getViewType() == 6) {
                    latestIndex = i;
                }
                // Detectar seção Mais Avaliados por genre id == -1
                else if (item.getGenre() != null && item.getGenre().getId() != null && item.getGenre().getId() == -1) {
                    topRatedIndex = i;
                } else if (item.getGenre() != null && item.getGenre().getTitle() != null) {
                    String title = item.getGenre().getTitle().toLowerCase();
                    if (title.contains("lançam") || title.contains("lancam") || title.contains("lançamento") || title.contains("lancamento")) {
                        currentLaunchesIndex = i;
                    }
                }

                if (latestIndex != -1 && topRatedIndex != -1 && currentLaunchesIndex != -1) {
                    break; // já encontramos os três
                }
            }

            // 1) Ajusta posicao de Últimos Episódios acima de Mais Avaliados
            if (latestIndex != -1 && topRatedIndex != -1) {
                // Example: [A, L, B, T] with L at 1 and T at 3. Removing L gives [A, B, T] and T
                // moves to 2, so inserting at 2 gives [A, B, L, T].
                Data latestItem = dataList.get(latestIndex);
                dataList.remove(latestIndex);
                if (latestIndex < topRatedIndex) {
                    topRatedIndex = topRatedIndex - 1;
                }
                int targetIndex = topRatedIndex;
                dataList.add(targetIndex, latestItem);
                Log.d("HomeFragment", "✅ Ajuste: 'Últimos Episódios' colocado acima de 'Mais Avaliados' (idx=" + targetIndex + ")");
            }

            // 2) Recalcula índices após o ajuste anterior
            latestIndex = -1; topRatedIndex = -1; currentLaunchesIndex = -1;
            // The first move shifted indexes, so all three are found again before the second move.
            for (int i = 0; i < dataList.size(); i++) {
                Data item = dataList.get(i);
                if (item == null) continue;
                if (item.getViewType() == 6) latestIndex = i;
                else if (item.getGenre() != null && item.getGenre().getId() != null && item.getGenre().getId() == -1) topRatedIndex = i;
                else if (item.getGenre() != null && item.getGenre().getTitle() != null) {
                    String title = item.getGenre().getTitle().toLowerCase();
                    if (title.contains("lançam") || title.contains("lancam") || title.contains("lançamento") || title.contains("lancamento")) {
                        currentLaunchesIndex = i;
                    }
                }
            }

            // 3) Posicionar 'Em Lançamento' ABAIXO da seção "Últimos Episódios"
            // Caso 1: existe 'Últimos Episódios' → colocar logo depois dela
            if (currentLaunchesIndex != -1 && latestIndex != -1) {
                // Example: [C, L, X] with C at 0 and L at 1. Removing C gives [L, X], insertAfter
                // becomes 0, and inserting at 1 gives [L, C, X]. The target is clamped to the list
                // size so it can sit last.
                Data launchesItem = dataList.get(currentLaunchesIndex);
                dataList.remove(currentLaunchesIndex);
                // Após remoção, recalcular posição de latestIndex, se necessário
                int insertAfter = latestIndex;
                // Se o item removido estava antes do latestIndex, a seção subiu uma posição
                if (currentLaunchesIndex < latestIndex) {
                    insertAfter = latestIndex - 1;
                }
                int targetIndex = insertAfter + 1;
                if (targetIndex > dataList.size()) targetIndex = dataList.size();
                dataList.add(targetIndex, launchesItem);
                Log.d("HomeFragment", "✅ Ajuste: 'Em Lançamento' colocado abaixo de 'Últimos Episódios' (idx=" + targetIndex + ")");
            } else if (currentLaunchesIndex != -1 && latestIndex == -1 && topRatedIndex != -1) {
                // Caso 2: não há 'Últimos Episódios' → colocar acima de 'Mais Avaliados'
                Data launchesItem = dataList.get(currentLaunchesIndex);
                // The same removal shift applies: if launches was above top rated, top rated has
                // moved up by one.
                dataList.remove(currentLaunchesIndex);
                int targetIndex = topRatedIndex; // posicao de topRated após a remoção
                if (currentLaunchesIndex < topRatedIndex) targetIndex = topRatedIndex - 1;
                if (targetIndex < 0) targetIndex = 0;
                dataList.add(targetIndex, launchesItem);
                Log.d("HomeFragment", "✅ Ajuste: 'Em Lançamento' colocado acima de 'Mais Avaliados' (idx=" + targetIndex + ")");
            }

            // Atualiza adaptador de forma segura
            if (homeAdapter != null) {
                // A full refresh is used because the moves above are not reported per item.
                homeAdapter.safeNotifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao reordenar Em Lançamentos e Mais Avaliados: " + e.getMessage(), e);
            // Em caso de erro, garante atualização da UI
            if (homeAdapter != null) {
                homeAdapter.safeNotifyDataSetChanged();
            }
        }
    }

    /**
     * The loading, error and list views are mutually exclusive. Each of these three methods shows
     * exactly one of them.
     */
    private void showLoadingView() {
        linear_layout_load_home_fragment.setVisibility(View.VISIBLE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        recycler_view_home_fragment.setVisibility(View.GONE);
    }

    private void showListView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        recycler_view_home_fragment.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.VISIBLE);
        recycler_view_home_fragment.setVisibility(View.GONE);
    }

    private void initActions() {
        swipe_refresh_layout_home_fragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The ad counter is reset so ad slots start over for the new list. The list is
                // emptied before loadData shows the loading view.
                genreRowsSinceAd = 0;
                dataList.clear();
                loadData();
                // Atualizar a seção "Continuar Assistindo" após o refresh
                loadContinueWatchingSection();
                // At this point dataList is empty, so a non-empty history from the call above is
                // appended at index 0. loadData's response clears the list again and re-adds the
                // section. The spinner stops right away because the loading view takes over.
                swipe_refresh_layout_home_fragment.setRefreshing(false);
            }
        });

        button_try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets state the same way as pull-to-refresh.
                genreRowsSinceAd = 0;
                dataList.clear();
                loadData();
                // Atualizar a seção "Continuar Assistindo" após o retry
                loadContinueWatchingSection();
            }
        });
    }
    
    /**
     * Returns true if either preference is exactly "TRUE", compared case-sensitively.
     */
    public boolean checkSUBSCRIBED(){
        // CONDITIONS FOR ADMINS AND SUBSCRIBES//
        if(prefManager.getString("SUBSCRIBED").equals("TRUE") || prefManager.getString("NEW_SUBSCRIBE_ENABLED").equals("TRUE")){
            return true;
        }else{
            return false;
        }
    }

    private void initViews() {
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // Native ads are on when ADMIN_NATIVE_TYPE is set to anything but "FALSE".
        if(!prefManager.getString("ADMIN_NATIVE_TYPE", "FALSE").equals("FALSE")){
            native_ads_enabled = true;
            if(tabletSize) {
                // parseInt throws NumberFormatException if ADMIN_NATIVE_LINES is not an integer.
                // The tablet and phone branches read the same key.
                lines_between_ads = Integer.parseInt(prefManager.getString("ADMIN_NATIVE_LINES"));
            }else{
                lines_between_ads = Integer.parseInt(prefManager.getString("ADMIN_NATIVE_LINES"));
            }
        }


        // CONDITIONS FOR ADMINS AND SUBSCRIBES//
        if(checkSUBSCRIBED()){
            // A subscriber always overrides the admin setting, so no ad rows are added for them.
            native_ads_enabled = false;
        }

        swipe_refresh_layout_home_fragment = view.findViewById(R.id.swipe_refresh_layout_home_fragment);
        linear_layout_load_home_fragment = view.findViewById(R.id.linear_layout_load_home_fragment);
        linear_layout_page_error_home_fragment = view.findViewById(R.id.linear_layout_page_error_home_fragment);
        recycler_view_home_fragment = view.findViewById(R.id.recycler_view_home_fragment);
        relative_layout_load_more_home_fragment = view.findViewById(R.id.relative_layout_load_more_home_fragment);
        button_try_again = view.findViewById(R.id.button_try_again);
        gridLayoutManager = new SafeGridLayoutManager(getActivity().getApplicationContext(), 1, RecyclerView.VERTICAL, false);

        // Inicializar o callback para limpar a lista de "Continuar Assistindo"
        clearContinueWatchingCallback = () -> {
            Log.d("ContinueWatching", "[HomeFragment] Callback clearContinueWatchingCallback triggered. Showing dialog.");
            if (getActivity() == null) {
                Log.e("ContinueWatching", "[HomeFragment] Activity is null, cannot show dialog.");
                return;
            }
            // This runs from the adapter's clear action. The list is cleared only after the user
            // confirms with "Sim".
            new AlertDialog.Builder(getActivity())
                .setTitle("Limpar Lista")
                .setMessage("Tem certeza que deseja limpar a lista \"Continuar Assistindo\"?")
                .setPositiveButton("Sim", (dialog, which) -> {
                    Log.d("ContinueWatching", "[HomeFragment] Dialog: 'Sim' clicado.");
                    // Marcar que um item foi removido para evitar carregamentos duplicados
                    itemRemovedRecently = true;
                    
                    // The flag is set before clearing, so the next onResume does not reload the
                    // history that is being removed.
                    ContinueWatchingManager watchingManager = ContinueWatchingManager.getInstance(getActivity());
                    if (watchingManager != null) {
                        boolean success = watchingManager.clearWatchedEpisodes();
                        Log.d("ContinueWatching", "[HomeFragment] ContinueWatchingManager.clearWatchedEpisodes() success: " + success);
                        
                        if (success) {
                            // Remover TODA a seção "Continuar Assistindo" da UI quando a lista é limpa
                            for (int i = 0; i < dataList.size(); i++) {
                                // On success, the whole viewType 10 row is removed rather than
                                // left empty. On failure, the section is reloaded from the
                                // manager.
                                if (dataList.get(i).getViewType() == 10) {
                                    dataList.remove(i);
                                    homeAdapter.safeNotifyItemRemoved(i);
                                    Log.d("ContinueWatching", "[HomeFragment] Seção 'Continuar Assistindo' removida após limpar todos os episódios");
                                    break;
                                }
                            }
                        } else {
                            // Se for erro, apenas recarregar a seção
                            loadContinueWatchingSection();
                        }
                    } else {
                        Log.e("ContinueWatching", "[HomeFragment] Failed to get ContinueWatchingManager instance in callback.");
                        Toast.makeText(getActivity(), "Erro ao obter gerenciador de histórico.", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Não", (dialog, which) -> {
                    Log.d("ContinueWatching", "[HomeFragment] Dialog: 'Não' clicado.");
                    dialog.dismiss();
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        };

        // Define o callback para remover um item do histórico
        removeItemCallback = (episodeId) -> {
            // Removes one entry from the continue watching row.
            Log.d("ContinueWatching", "Removendo episódio ID: " + episodeId + " do histórico");
            
            // Marcar que um item foi removido recentemente
            itemRemovedRecently = true;
            
            // Obter instâncias dos gerenciadores necessários
            WatchProgressManager progressManager = WatchProgressManager.getInstance(getActivity());
            ContinueWatchingManager continueWatchingManager = ContinueWatchingManager.getInstance(getActivity());
            
            // Encontrar o adapter para a seção Continue Watching
            for (int i = 0; i < dataList.size(); i++) {
                Data item = dataList.get(i);
                if (item.getViewType() == 10) { // ViewType da seção Continue Watching
                    // Obter o ViewHolder associado
                    RecyclerView.ViewHolder viewHolder = recycler_view_home_fragment.findViewHolderForAdapterPosition(i);
                    
                    // The holder is found only when the row is currently laid out; off-screen rows
                    // give null. When it is found, removal is left entirely to the inner adapter
                    // and the section is not reloaded.
                    if (viewHolder instanceof HomeAdapter.ContinueWatchingSectionHolder) {
                        HomeAdapter.ContinueWatchingSectionHolder holder = (HomeAdapter.ContinueWatchingSectionHolder) viewHolder;
                        
                        if (holder.adapter != null) {
                            // Chamar método no adapter interno para remover o item visualmente
                            boolean isEmpty = holder.adapter.removeItem(episodeId);
                            Log.d("ContinueWatching", "Removido do adapter com sucesso. Lista está vazia: " + isEmpty);
                            
                            // Não recarregar a seção aqui, pois o adapter já foi atualizado visualmente
                            return;
                        }
                    }
                    
                    // Se não conseguir encontrar o adapter, remover dos gerenciadores e recarregar a seção
                    List<LatestEpisode> episodes = item.getEpisodes();
                    
                    // Encontrar o episódio específico com este ID
                    for (LatestEpisode episode : episodes) {
                        // In the fallback path, a positive serie id marks a series episode, whose
                        // progress is removed under season 1. Anything else is treated as a movie
                        // keyed by the episode id. Both cases also remove the entry from history
                        // and then reload the section.
                        if (episode.getId() != null && episode.getId().equals(episodeId)) {
                            // Se for um episódio de série, remover do WatchProgressManager
                            if (episode.getSerieId() != null && episode.getSerieId() > 0) {
                                // Remover do progresso de episódios (temporada 1)
                                boolean removedProgress = progressManager.removeEpisodeProgress(
                                    episode.getSerieId(), 1, episodeId
                                );
                                Log.d("ContinueWatching", "Removido do progresso: " + removedProgress);
                                
                                // Remover do histórico
                                boolean removedHistory = continueWatchingManager.removeEpisodeFromHistory(episodeId);
                                Log.d("ContinueWatching", "Removido do histórico: " + removedHistory);
                            } else {
                                // É um filme, remover do progresso
                                boolean removedProgress = progressManager.removeMovieProgress(episode.getId());
                                Log.d("ContinueWatching", "Removido do progresso de filme: " + removedProgress);
                                
                                // Remover do histórico
                                boolean removedHistory = continueWatchingManager.removeEpisodeFromHistory(episodeId);
                                Log.d("ContinueWatching", "Removido do histórico: " + removedHistory);
                            }
                            break;
                        }
                    }

                    // Recarregar a seção completa
                    loadContinueWatchingSection();
                    return;
                }
            }
        };
        
        // Adicionar o callback ao adapter
        homeAdapter = new HomeAdapter(dataList, getActivity(), clearContinueWatchingCallback, removeItemCallback);

        // This declares that the RecyclerView's own size does not depend on its content, which
        // holds because it fills the fragment layout.
        recycler_view_home_fragment.setHasFixedSize(true);

        recycler_view_home_fragment.setAdapter(homeAdapter);

        recycler_view_home_fragment.setLayoutManager(gridLayoutManager);
        
        recycler_view_home_fragment.setItemViewCacheSize(15);
        
        // Configurar pool de recycled views com limites por tipo de view
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        // This is a fresh pool, so these per-viewType limits apply only to this list. The first
        // number is the view type and the second is the maximum number of idle holders kept.
        viewPool.setMaxRecycledViews(3, 8);
        viewPool.setMaxRecycledViews(1, 2);
        viewPool.setMaxRecycledViews(2, 3);
        viewPool.setMaxRecycledViews(10, 2); // Continue Watching
        viewPool.setMaxRecycledViews(6, 2); // Latest episodes
        viewPool.setMaxRecycledViews(9, 2); // Database banner
        recycler_view_home_fragment.setRecycledViewPool(viewPool);
    }

    /**
     * Verifica se existem banners disponíveis e atualiza a UI conforme necessário
     */
    private void checkForBanners() {
        Log.v("MYAPI", "Verificando banners disponíveis antes de adicionar o item");
        
        // Adds or removes the viewType 9 banner row to match the server. It is called on every
        // loadData, and the scan below keeps it to a single row.
        Call<BannerResponse> call = apiClient.getClient().create(apiRest.class).getBanner();
        call.enqueue(new Callback<BannerResponse>() {
            @Override
            public void onResponse(Call<BannerResponse> call, Response<BannerResponse> response) {
                // É importante executar as alterações de UI na thread principal
                if (getActivity() != null) {
                    // The response is dropped if the fragment has no activity by then. The list
                    // changes run on the UI thread because the adapter is notified directly.
                    getActivity().runOnUiThread(() -> {
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                BannerResponse bannerResponse = response.body();
                                boolean bannerExists = false;
                                
                                // Verificar se o banner já existe na lista
                                for (int i = 0; i < dataList.size(); i++) {
                                    // This guard keeps repeated loads from inserting a second
                                    // banner row.
                                    if (dataList.get(i).getViewType() == 9) {
                                        bannerExists = true;
                                        break;
                                    }
                                }
                                
                                if (bannerResponse.shouldHideBanners()) {
                                    // Banner deve ser escondido (sem banners disponíveis)
                                    if (bannerExists) {
                                        Log.d("Banner", "(Fragment) Removendo banner existente");
                                        for (int i = 0; i < dataList.size(); i++) {
                                            if (dataList.get(i).getViewType() == 9) {
                                                dataList.remove(i);
                                                if (homeAdapter != null) {
                                                    homeAdapter.safeNotifyItemRemoved(i);
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        Log.d("Banner", "(Fragment) Sem banners disponíveis ou banner já existe, não modificando RecyclerView");
                                    }
                                } else {
                                    // Banner deve aparecer (tem banners disponíveis)
                                    if (!bannerExists) {
                                        Log.d("Banner", "(Fragment) Banners disponíveis, adicionando item banner ao RecyclerView");
                                        
                                        // Encontrar a posição correta para inserir o banner (logo após os slides)
                                        int position = 2; // Índice padrão
                                        
                                        // Se houver um item com slides, use sua posição + 1
                                        for (int i = 0; i < dataList.size(); i++) {
                                            // Index 2 means right after rows 0 and 7 when there
                                            // are no slides. Otherwise the banner goes directly
                                            // after the slides row.
                                            Data data = dataList.get(i);
                                            if (data.getSlides() != null && data.getSlides().size() > 0) {
                                                position = i + 1; // Posição logo após os slides
                                                break;
                                            }
                                        }
                                        
                                        // Verificar se a posição é válida
                                        if (position < 0 || position > dataList.size()) {
                                            // This clamp keeps add from throwing on a list shorter
                                            // than the default index.
                                            position = dataList.size(); // Se inválida, adiciona no final
                                        }
                                        
                                        Log.d("Banner", "(Fragment) Adicionando banner na posição " + position);
                                        
                                        // Adicionar o item banner à lista de dados
                                        Data bannerData = new Data().setViewType(9);
                                        bannerData.setBanners(bannerResponse.getBanners());
                                        dataList.add(position, bannerData);
                                        
                                        // Notificar o adapter com segurança
                                        if (homeAdapter != null) {
                                            homeAdapter.safeNotifyItemInserted(position);
                                        }
                                    } else {
                                        Log.d("Banner", "(Fragment) Sem banners disponíveis ou banner já existe, não modificando RecyclerView");
                                    }
                                }
                            } else {
                                Log.d("Banner", "(Fragment) Erro ao verificar banners: " + response.code());
                            }
                        } catch (Exception e) {
                            Log.e("Banner", "(Fragment) Erro ao processar resposta de banners: " + e.getMessage(), e);
                        }
                    });
                }
            }
            
            @Override
            public void onFailure(Call<BannerResponse> call, Throwable t) {
                Log.e("Banner", "(Fragment) Falha ao verificar banners: " + t.getMessage());
            }
        });
    }

    /**
     * Carrega a seção "Continuar Assistindo" com episódios assistidos recentemente
     */
    private void loadContinueWatchingSection() {
        // Shows, moves or refreshes the viewType 10 row from ContinueWatchingManager. An existing
        // row stays in its current position.
        Log.d("ContinueWatching", "[HomeFragment] Iniciando loadContinueWatchingSection...");
        
        // Atualizar timestamp da última carga
        lastContinueWatchingLoadTime = System.currentTimeMillis();
        
        // The timestamp is stamped before this check, so even a call that returns here counts for
        // the debounce in onResume.
        if (getActivity() == null) {
            Log.e("ContinueWatching", "[HomeFragment] getActivity() é nulo, não é possível carregar a seção");
            return;
        }
        
        // Obter instância do gerenciador e carregar histórico
        ContinueWatchingManager watchingManager = ContinueWatchingManager.getInstance(getActivity());
        List<LatestEpisode> watchedEpisodes = watchingManager.getWatchedEpisodes();
        
        // Verificar se a lista de episódios é válida
        if (watchedEpisodes != null) {
            Log.d("ContinueWatching", "[HomeFragment] watchingManager.getWatchedEpisodes retornou " + watchedEpisodes.size() + " episódios.");
        } else {
            Log.e("ContinueWatching", "[HomeFragment] watchingManager.getWatchedEpisodes retornou NULL! Tentando uma nova instância...");
            // Tentar novamente com o contexto da aplicação
            watchedEpisodes = ContinueWatchingManager.getInstance(getActivity().getApplicationContext()).getWatchedEpisodes();
            // A second null result is replaced by an empty list, so the code below never sees
            // null.
            if (watchedEpisodes != null && !watchedEpisodes.isEmpty()) {
                Log.d("ContinueWatching", "[HomeFragment] Segunda tentativa bem-sucedida, encontrados " + watchedEpisodes.size() + " episódios");
            } else {
                Log.w("ContinueWatching", "[HomeFragment] Segunda tentativa também falhou, usando lista vazia");
                watchedEpisodes = new ArrayList<>();
            }
        }
        
        // Verificar se a seção já existe na lista
        boolean sectionExists = false;
        int sectionPosition = -1;
        
        // Only the first viewType 10 row is considered as the section.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getViewType() == 10) { // ViewType para seção de continuar assistindo
                sectionExists = true;
                sectionPosition = i;
                break;
            }
        }
        
        // Verificar se existem episódios assistidos
        if (watchedEpisodes != null && !watchedEpisodes.isEmpty()) {
            Log.d("ContinueWatching", "[HomeFragment] Encontrados " + watchedEpisodes.size() + " episódios assistidos para exibir.");
            
            // Determinar a posição correta para inserir a seção
            int insertPosition = 4; // Posição padrão
            
            // Encontrar a posição da seção Top20
            int top20Position = -1;
            // A new section goes just before top20, pushing top20 down one place. Without top20 it
            // goes at index 4, or at the end if the list is shorter.
            for (int i = 0; i < dataList.size(); i++) {
                Data data = dataList.get(i);
                if (data.getGenre() != null && data.getGenre().getId() != null && data.getGenre().getId() == 0) {
                    top20Position = i;
                    break;
                }
            }
            
            // Se encontrou o top20, inserir imediatamente antes dele
            // A menos que já exista uma seção CW em uma posição específica
            if (sectionExists) {
                // Se já existe, manter na posição atual
                insertPosition = sectionPosition;
            } else if (top20Position != -1) {
                // Se encontrou o top20, inserir logo antes dele
                insertPosition = top20Position;
            }
            
            Log.d("ContinueWatching", "[HomeFragment] Posição para inserir seção: " + insertPosition + " (Top20 na posição: " + top20Position + ", existingPosition: " + sectionPosition + ")");
            
            if (!sectionExists) {
                // Adicionar nova seção
                Log.d("ContinueWatching", "Adicionando seção Continuar Assistindo");
                
                // Criar o item Data com a lista de episódios
                Data continueWatchingData = new Data().setViewType(10);
                continueWatchingData.setEpisodes(watchedEpisodes);
                
                // Validar índice antes de adicionar
                if (insertPosition < 0 || insertPosition > dataList.size()) {
                    Log.w("ContinueWatching", "[HomeFragment] Invalid insertPosition (" + insertPosition + ") for dataList size (" + dataList.size() + "). Adding at the end.");
                    insertPosition = dataList.size(); // Add at the end if index is out of bounds
                }
                // The index was clamped above, because add accepts 0 to size inclusive.
                dataList.add(insertPosition, continueWatchingData);
                
                // Notificar o adapter
                if (homeAdapter != null) {
                    homeAdapter.safeNotifyItemInserted(insertPosition);
                    Log.d("ContinueWatching", "Seção 'Continuar Assistindo' inserida com sucesso na posição " + insertPosition);
                } else {
                    Log.e("ContinueWatching", "[HomeFragment] homeAdapter is null when trying to notifyItemInserted!");
                }
            } else {
                // Atualizar seção existente
                if (sectionPosition != insertPosition) {
                    // Se a posição mudou, remover a seção da posição antiga e adicioná-la na nova
                    Log.d("ContinueWatching", "Movendo seção Continuar Assistindo de " + sectionPosition + " para " + insertPosition);
                    
                    // Validar sectionPosition antes de remover
                    if (sectionPosition >= 0 && sectionPosition < dataList.size()) {
                        Data existingSection = dataList.remove(sectionPosition);
                        existingSection.setEpisodes(watchedEpisodes);
                        
                        // Ajustar o insertPosition se ele for maior que sectionPosition,
                        // pois a remoção da seção deslocou todos os itens abaixo dela em 1 posição.
                        if (insertPosition > sectionPosition) {
                            insertPosition--; 
                        }

                        // Validar insertPosition (que pode ter sido ajustado)
                        if (insertPosition < 0 || insertPosition > dataList.size()) {
                            Log.w("ContinueWatching", "[HomeFragment] Invalid insertPosition (" + insertPosition + ") after adjustment for move. Adding at the end.");
                            insertPosition = dataList.size(); // Add at the end if index is out of bounds
                        }
                        dataList.add(insertPosition, existingSection);
                        
                        // Como houve mudança de posição, notificar que o conjunto de dados mudou
                        if (homeAdapter != null) {
                            homeAdapter.safeNotifyDataSetChanged();
                        } else {
                            Log.e("ContinueWatching", "[HomeFragment] homeAdapter is null when trying to notifyDataSetChanged!");
                        }
                    } else {
                        Log.e("ContinueWatching", "[HomeFragment] Invalid existingPosition (" + sectionPosition + ") for removal. Skipping move.");
                    }
                } else {
                    Log.d("ContinueWatching", "Atualizando seção Continuar Assistindo na posição " + sectionPosition);
                    
                    // Validar sectionPosition antes de atualizar
                    if (sectionPosition >= 0 && sectionPosition < dataList.size()) {
                        // Atualizar o dataList para manter consistência
                        dataList.get(sectionPosition).setEpisodes(watchedEpisodes);
                        
                        // Atualizar apenas este item específico para evitar recriar o adapter inteiro
                        if (homeAdapter != null) {
                            homeAdapter.safeNotifyItemChanged(sectionPosition);
                            Log.d("ContinueWatching", "Seção 'Continuar Assistindo' atualizada com sucesso");
                        } else {
                            Log.e("ContinueWatching", "[HomeFragment] homeAdapter is null when trying to notifyItemChanged!");
                        }
                    } else {
                        Log.e("ContinueWatching", "[HomeFragment] Invalid existingPosition (" + sectionPosition + ") for update. Skipping update.");
                    }
                }
            }
        } else {
            Log.d("ContinueWatching", "Nenhum episódio assistido encontrado para exibir");
            
            // Se não tem episódios mas já existe a seção, atualizar com lista vazia
            if (sectionPosition != -1) {
                Log.d("ContinueWatching", "Atualizando seção existente com lista vazia");
                // When the history is empty, an existing row is kept with an empty list rather
                // than removed. Only the clear dialog removes the row.
                dataList.get(sectionPosition).setEpisodes(new ArrayList<>());
                if (homeAdapter != null) {
                    homeAdapter.safeNotifyItemChanged(sectionPosition);
                }
            } else {
                Log.d("ContinueWatching", "Nenhuma seção existente encontrada e sem dados, nada a fazer");
            }
        }
    }

    // Método para atualizar a seção de últimos episódios
    private void updateLatestEpisodesSection(List<LatestEpisode> latestEpisodes) {
        // Hands the episodes to the adapter. If that throws, the row 6 section is dropped and the
        // list refreshed, and any error during that recovery is only logged.
        Log.d("HomeFragment", "updateLatestEpisodesSection: Atualizando seção com " + (latestEpisodes != null ? latestEpisodes.size() : 0) + " episódios");
        
        try {
            // Usar o método especializado para atualizar apenas a seção
            homeAdapter.updateLatestEpisodes(latestEpisodes);
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao atualizar seção de últimos episódios: " + e.getMessage(), e);
            
            // Registrar o erro e tentar recuperar sem fechar a Activity
            try {
                // Remover a seção problemática
                for (int i = 0; i < dataList.size(); i++) {
                    // Only the first viewType 6 row is removed, and the full refresh below covers
                    // the shift.
                    if (dataList.get(i).getViewType() == 6) {
                        dataList.remove(i);
                        break;
                    }
                }
                
                // Notificar mudança de forma segura
                homeAdapter.safeNotifyDataSetChanged();
            } catch (Exception ex) {
                Log.e("HomeFragment", "Erro adicional ao tentar recuperar estado: " + ex.getMessage());
            }
        }
    }
}
