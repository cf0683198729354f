package com.jalteren.meudorama.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.RequestRulesActivity;

/**
 * Hosts the requests tab. Its child container R.id.container_requests holds either the
 * RequestsListFragment, committed with no back stack entry, or a TmdbSearchFragment pushed on top
 * of it. The back press handler relies on this split.
 */
public class RequestsFragment extends Fragment {

    private LinearLayout fabAddRequest;
    private TextView tvTitleRequests;
    private RequestsListFragment requestsListFragment;
    private ActivityResultLauncher<Intent> rulesActivityLauncher;
    private OnBackPressedCallback backPressCallback;

    public interface OnRequestMadeListener {
        void onRequestMade();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RequestsFragment", "\ud83c\udfd7\ufe0f onCreateView - Criando RequestsFragment");
        View view = inflater.inflate(R.layout.fragment_requests, container, false);

        initViews(view);
        setupRulesActivityLauncher();
        setupRequestsList();
        setupFab();
        setupBackPressHandler();

        Log.d("RequestsFragment", "\u2705 onCreateView - RequestsFragment criado com sucesso");
        return view;
    }

    private void initViews(View view) {
        fabAddRequest = view.findViewById(R.id.fab_add_request);
        tvTitleRequests = view.findViewById(R.id.tv_title_requests);
    }

    private void setupRulesActivityLauncher() {
        // Must be registered before the fragment reaches STARTED, which is why it runs from
        // onCreateView and not from the click handler. Registering later throws
        // IllegalStateException.
        rulesActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other code, including RESULT_CANCELED when the rules screen is closed
                    // with back, leaves the list showing.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Usuário aceitou as regras, mostrar tela de busca
                        Log.d("RequestsFragment", "\u2705 Usu\u00e1rio aceitou as regras - mostrando tela de busca");
                        showSearchScreen();
                    } else {
                        // Usuário não aceitou as regras
                        Log.d("RequestsFragment", "\u274c Usu\u00e1rio n\u00e3o aceitou as regras");
                    }
                }
            }
        );
    }

    private void setupRequestsList() {
        // Inicia com a lista de pedidos
        requestsListFragment = new RequestsListFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses replace with no addToBackStack, so the list is the root of the child back stack. A
        // back stack count of 0 therefore means the list is showing.
        transaction.replace(R.id.container_requests, requestsListFragment);
        transaction.commit();
    }

    private void setupFab() {
        fabAddRequest.setOnClickListener(v -> {
            // Primeiro mostrar tela de regras
            showRulesScreen();
        });
    }

    private void showRulesScreen() {
        Log.d("RequestsFragment", "\ud83d\udcdc Mostrando tela de regras antes de solicitar pedido");
        
        Intent intent = new Intent(getActivity(), RequestRulesActivity.class);
        rulesActivityLauncher.launch(intent);
    }

    private void showSearchScreen() {
        Log.d("RequestsFragment", "\ud83c\udfac Mostrando tela de busca (SOLICITAR PEDIDO)");
        
        // Atualiza o título no layout principal
        tvTitleRequests.setText("\ud83c\udfac SOLICITAR PEDIDO");
        
        // Esconde o FAB quando mostrar a tela de busca
        fabAddRequest.setVisibility(View.GONE);

        TmdbSearchFragment searchFragment = new TmdbSearchFragment();

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_requests, searchFragment);
        // This entry is the only thing handleOnBackPressed counts to tell the search screen from
        // the list.
        transaction.addToBackStack(null); // Permite voltar via back button
        transaction.commit();
        
        Log.d("RequestsFragment", "\u2705 TmdbSearchFragment adicionado ao backstack");
    }

    public void onRequestMade() {
        // Volta para a lista de pedidos
        showRequestsList();
    }

    private void showRequestsList() {
        Log.d("RequestsFragment", "\ud83d\udccb Mostrando lista de pedidos (PEDIDOS EXISTENTES)");
        
        // Atualiza o título no layout principal
        tvTitleRequests.setText("\ud83d\udccb PEDIDOS EXISTENTES");
        
        // Mostra o FAB quando mostrar a lista
        fabAddRequest.setVisibility(View.VISIBLE);

        // Cria a instância só se ainda não existir, senão reutiliza
        if (requestsListFragment == null) {
            // requestsListFragment is assigned on every onCreateView, so this branch runs only
            // when this method is called before the view is created.
            requestsListFragment = new RequestsListFragment();
            Log.d("RequestsFragment", "\ud83d\udcdd Criando nova inst\u00e2ncia de RequestsListFragment");
        } else {
            Log.d("RequestsFragment", "\u267b\ufe0f Reutilizando inst\u00e2ncia existente de RequestsListFragment");
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // Pops the search screen's entry first: a plain replace would leave it on the back stack,
        // and popping it later would add the list a second time ("Fragment already added").
        fragmentManager.popBackStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_requests, requestsListFragment);
        transaction.commit();
        
        Log.d("RequestsFragment", "\u2705 RequestsListFragment exibido");
    }

    /**
     * Looks for the list in this order: the field, then the fragment currently in the container,
     * then any child fragment. Returns false when none is found.
     */
    public boolean isContentAlreadyRequested(int tmdbId, String title) {
        if (requestsListFragment != null) {
            return requestsListFragment.isContentAlreadyRequested(tmdbId, title);
        }
        
        // Se requestsListFragment é null, tentar encontrar via child fragments
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.container_requests);
        if (currentFragment instanceof RequestsListFragment) {
            return ((RequestsListFragment) currentFragment).isContentAlreadyRequested(tmdbId, title);
        }
        
        // Tentar encontrar RequestsListFragment em qualquer child fragment
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof RequestsListFragment) {
                return ((RequestsListFragment) fragment).isContentAlreadyRequested(tmdbId, title);
            }
        }
        
        return false;
    }

    /**
     * Uses the same lookup order as isContentAlreadyRequested. Returns null when no list fragment
     * is found.
     */
    public String getRequestStatus(int tmdbId, String title) {
        if (requestsListFragment != null) {
            return requestsListFragment.getRequestStatus(tmdbId, title);
        }
        
        // Se requestsListFragment é null, tentar encontrar via child fragments
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.container_requests);
        if (currentFragment instanceof RequestsListFragment) {
            return ((RequestsListFragment) currentFragment).getRequestStatus(tmdbId, title);
        }
        
        // Tentar encontrar RequestsListFragment em qualquer child fragment
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof RequestsListFragment) {
                return ((RequestsListFragment) fragment).getRequestStatus(tmdbId, title);
            }
        }
        
        return null;
    }

    private void setupBackPressHandler() {
        // Enabled while this tab is resumed (onResume/onPause; the pager resumes only the tab on
        // screen), so every back press on this tab comes here and the activity is not finished by
        // default. It is tied to the view lifecycle owner, so it is removed in onDestroyView and a
        // recreated view does not stack a second callback.
        backPressCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fragmentManager = getChildFragmentManager();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                Log.d("RequestsFragment", "\ud83d\udd19 Bot\u00e3o voltar pressionado - BackStack count: " + backStackCount);
                
                if (backStackCount > 0) {
                    // Está na tela de busca, voltar para lista de pedidos
                    Log.d("RequestsFragment", "\ud83d\udce4 Voltando para lista de pedidos");
                    // showRequestsList pops the search screen's entry, and its replace also restores
                    // the title and FAB, which belong to this fragment's own layout and are not
                    // reset by popping.
                    showRequestsList();
                } else {
                    // Está na lista de pedidos, voltar para aba Home (não fechar app)
                    Log.d("RequestsFragment", "\ud83c\udfe0 Navegando para aba Home");
                    goBackToHomeTab();
                }
            }
        };
        
        // Adiciona o callback usando viewLifecycleOwner
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);
        Log.d("RequestsFragment", "\u2705 Handler do bot\u00e3o voltar configurado com ViewLifecycleOwner");
    }
    
    /**
     * Navega para a aba Home da HomeActivity (usado quando botão voltar é pressionado)
     */
    private void goBackToHomeTab() {
        Log.d("RequestsFragment", "\ud83c\udfe0 goBackToHomeTab() chamado");
        
        if (getActivity() instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) getActivity();
            
            Log.d("RequestsFragment", "\ud83c\udfaf HomeActivity encontrada - chamando navigateToHome()");
            homeActivity.navigateToHome();
            Log.d("RequestsFragment", "\u2705 Solicitado navega\u00e7\u00e3o para aba Home");
        } else {
            // Outside HomeActivity there is no tab to return to, so back press ends the activity.
            Log.e("RequestsFragment", "\u274c Activity n\u00e3o \u00e9 HomeActivity - fechando app");
            // Fallback: fecha o app se não conseguir navegar
            requireActivity().finish();
        }
    }


    /**
     * The 500 ms delay gives the asynchronous replace commit time to attach the list before it is
     * highlighted. Handler() binds to the calling thread's Looper, so this must be called on the
     * main thread.
     */
    public void highlightItem(TmdbSearchResult searchResult) {
        // Navega para a tela de pedidos
        showRequestsList();
        
        // Aguarda um pouco e destaca o item
        new Handler().postDelayed(() -> {
            if (requestsListFragment != null) {
                requestsListFragment.highlightRequestItem(searchResult);
            }
        }, 500);
    }

    public void highlightItemWithRetry(TmdbSearchResult searchResult) {
        // Navega para a tela de pedidos
        showRequestsList();
        
        // Tenta destacar o item com retry e busca automática
        highlightWithRetryAndSearch(searchResult, 1, 5);
    }
    
    /**
     * attempt is 1-based, and each round runs the name search again before checking. Each round
     * waits 800 ms on the first try and 1000 ms after that, plus 500 ms. With 5 attempts the worst
     * case is about 1.3 s + 4 × 1.5 s = 7.3 s.
     */
    private void highlightWithRetryAndSearch(TmdbSearchResult searchResult, int attempt, int maxAttempts) {
        new Handler().postDelayed(() -> {
            // If the list fragment is null, the chain stops here with no retry and no log.
            if (requestsListFragment != null) {
                // Faz uma busca automática por nome
                requestsListFragment.setAutomaticSearch(searchResult.getDisplayTitle());
                
                // Aguarda um pouco mais para a busca se aplicar
                new Handler().postDelayed(() -> {
                    boolean found = requestsListFragment.highlightRequestItemWithCheck(searchResult);
                    
                    // Retries only while attempts remain. When attempt equals maxAttempts, a miss
                    // is logged and the chain ends.
                    if (!found && attempt < maxAttempts) {
                        // Tenta novamente
                        Log.d("RequestsFragment", "Tentativa " + attempt + "/" + maxAttempts + " falhou, tentando novamente em 1s...");
                        highlightWithRetryAndSearch(searchResult, attempt + 1, maxAttempts);
                    } else if (!found) {
                        Log.w("RequestsFragment", "Todas as " + maxAttempts + " tentativas falharam para: " + searchResult.getDisplayTitle());
                    } else {
                        Log.d("RequestsFragment", "\u2705 Item encontrado na tentativa " + attempt + ": " + searchResult.getDisplayTitle());
                    }
                }, 500); // Aguarda 500ms para a busca ser aplicada
            }
        }, attempt == 1 ? 800 : 1000); // Primeira tentativa após 800ms, demais após 1s
    }

    @Override
    public void onResume() {
        super.onResume();

        // Garantir que o título está correto quando o fragment volta a ficar visível
        if (tvTitleRequests != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
            tvTitleRequests.setText("\ud83d\udccb PEDIDOS EXISTENTES");
        }
        
        // Verificar estado do callback
        if (backPressCallback != null) {
            backPressCallback.setEnabled(true);
            Log.d("RequestsFragment", "\ud83d\udd04 onResume - Callback ativo: " + backPressCallback.isEnabled());
        } else {
            Log.e("RequestsFragment", "\u274c onResume - Callback \u00e9 null!");
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (backPressCallback != null) {
            backPressCallback.setEnabled(false);
        }
        Log.d("RequestsFragment", "\u23f8\ufe0f onPause - RequestsFragment pausado");
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("RequestsFragment", "\ud83d\udc80 onDestroyView - RequestsFragment destru\u00eddo");
    }

}
