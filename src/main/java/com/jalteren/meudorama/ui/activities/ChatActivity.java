/*
 * Shows a support-chat screen when the stored LOGGED preference is "TRUE", and otherwise only a
 * dialog that leads to login or closes the screen. The "support_type" extra picks the mode. In the
 * default mode, a chat-status request decides whether the embedded WebView may open the returned
 * chat URL. With "premium" or "free", the same request supplies a support config from which a
 * runtime-built screen with WhatsApp and Telegram buttons is made. onCreate creates the preference
 * and API services first, then finds the views before either request starts; Retrofit callbacks
 * then update the views, chatUrl and the CHAT_USER_ID preference.
 */
package com.jalteren.meudorama.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.ChatResponse;
import com.jalteren.meudorama.entity.SupportConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the views of activity_chat and the state the network callbacks share; every view field
 * stays null when the login check ends onCreate early.
 */
public class ChatActivity extends AppCompatActivity {

    private TextView statusText;
    private Button openChatButton;
    private LinearLayout chatContainer;
    private WebView webView;
    private LinearLayout mainChatLayout;
    private PrefManager prefManager;
    private apiRest apiInterface;
    
    /**
     * Set only by updateUI when the status is online; openChat refuses to load while it is null or
     * empty.
     */
    private String chatUrl;
    /**
     * At most one of these two flags becomes true, from the support_type extra; both false means
     * the default chat-status mode. showError reads them at click time to pick which request to
     * retry.
     */
    private boolean isPremiumSupport = false;
    private boolean isFreeSupport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Importante: inicializar serviços primeiro para verificar login
        initializeServices();
        
        // Verificar se usuário está logado antes de qualquer layout
        String isLogged = prefManager.getString("LOGGED");
        // Anything but the exact string "TRUE", including other casing, counts as logged out; the
        // return comes before setContentView, so the activity shows only the dialog and no view
        // field is assigned.
        if (isLogged == null || !"TRUE".equals(isLogged)) {
            showLoginRequiredMessage();
            return;
        }
        
        setContentView(R.layout.activity_chat);
        
        // Verificar se é suporte premium ou free
        Intent intent = getIntent();
        if (intent != null) {
            // An extra other than "premium" or "free", or no extra at all, leaves both flags false
            // and selects the default mode.
            String supportType = intent.getStringExtra("support_type");
            if ("premium".equals(supportType)) {
                isPremiumSupport = true;
            } else if ("free".equals(supportType)) {
                isFreeSupport = true;
            }
        }
        
        // initViews must run before setupToolbar and before either load, because the support
        // branch below and both requests' callbacks write to the fields it assigns.
        initViews();
        setupToolbar();
        if (!isPremiumSupport && !isFreeSupport) {
            loadChatStatus();
        } else {
            // Para suporte premium e free, esconder layout principal e carregar configurações
            mainChatLayout.setVisibility(View.GONE);
            chatContainer.setVisibility(View.GONE);
            // Nothing from mainChatLayout or chatContainer is visible until the response callback
            // adds the support screen or showError shows the layout again.
            loadChatStatusForSupport();
        }
    }

    private void initViews() {
        statusText = findViewById(R.id.text_chat_status);
        openChatButton = findViewById(R.id.button_open_chat);
        chatContainer = findViewById(R.id.chat_container);
        webView = findViewById(R.id.webview_chat);
        // mainChatLayout is not looked up by id: it is the direct parent of statusText, so that
        // parent must stay a LinearLayout in activity_chat or this cast fails.
        mainChatLayout = (LinearLayout) statusText.getParent();
        
        // The WebView is configured once here, before openChat can ever load a URL into it.
        setupWebView();
        
        openChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener is replaced by showError's retry and put back by updateUI when the
                // status is online.
                openChat();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Chat Suporte");
        }
        
        // The navigation arrow closes the activity directly instead of going through the action
        // bar's up handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initializeServices() {
        // Both services are created before the login check because onCreate reads LOGGED through
        // prefManager before any layout exists.
        prefManager = new PrefManager(this);
        apiInterface = apiClient.getClient().create(apiRest.class);
    }

    private void loadChatStatus() {
        // The button stays disabled while the request is in flight so openChat cannot run before
        // chatUrl is known; updateUI or showError enables it again.
        statusText.setText("Carregando status do chat...");
        openChatButton.setEnabled(false);
        
        String userId = prefManager.getString("ID_USER");
        String chatUserId = prefManager.getString("CHAT_USER_ID");
        Log.d("ChatSupport", "ChatActivity - ID_USER obtido: " + userId);
        Log.d("ChatSupport", "ChatActivity - CHAT_USER_ID salvo: " + chatUserId);
        
        // Lógica para determinar qual ID usar
        String apiUserId;
        // ID_USER wins when it is non-empty and not "0"; otherwise a valid CHAT_USER_ID saved from
        // an earlier response is used, and with neither the request is sent with null. For
        // example, ID_USER "0" and CHAT_USER_ID "57" send "57", while ID_USER "12" sends "12"
        // whatever is saved.
        if (userId == null || userId.isEmpty() || "0".equals(userId)) {
            // Usuário não logado - usar ID salvo se existir
            if (chatUserId != null && !chatUserId.isEmpty() && !"0".equals(chatUserId)) {
                apiUserId = chatUserId;
                Log.d("ChatSupport", "ChatActivity - Usuário anônimo, usando CHAT_USER_ID salvo: " + apiUserId);
            } else {
                apiUserId = null;
                Log.d("ChatSupport", "ChatActivity - Usuário não logado e sem CHAT_USER_ID salvo, usando null (global)");
            }
        } else {
            // Usuário logado - usar ID do usuário
            apiUserId = userId;
            Log.d("ChatSupport", "ChatActivity - Fazendo requisição com ID_USER: " + apiUserId);
        }
        
        // enqueue runs the call in the background and, on Android, Retrofit delivers both
        // callbacks on the main thread, so they can change views directly.
        apiInterface.getChatStatus(apiUserId).enqueue(new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ChatResponse chatResponse = response.body();
                    
                    // Log detalhado da resposta
                    Log.d("ChatSupport", "ChatActivity - Resposta da API:");
                    Log.d("ChatSupport", "ChatActivity - user_id: " + chatResponse.getUserId());
                    Log.d("ChatSupport", "ChatActivity - conversation_id: " + chatResponse.getConversationId());
                    Log.d("ChatSupport", "ChatActivity - chat_status: " + chatResponse.getChatStatus());
                    Log.d("ChatSupport", "ChatActivity - chat_url: " + chatResponse.getChatUrl());

                    // Salvar/atualizar user_id retornado pelo backend para uso futuro
                    try {
                        // The backend's user_id is kept so a later load without a valid ID_USER
                        // reuses it; it is written only when it is non-empty, not "0" and
                        // different from the stored value. The try keeps a failure here from
                        // skipping updateUI below.
                        String returnedUserId = chatResponse.getUserId();
                        if (returnedUserId != null && !returnedUserId.isEmpty() && !"0".equals(returnedUserId)) {
                            String currentSaved = prefManager.getString("CHAT_USER_ID");
                            if (!returnedUserId.equals(currentSaved)) {
                                prefManager.setString("CHAT_USER_ID", returnedUserId);
                                Log.d("ChatSupport", "ChatActivity - CHAT_USER_ID salvo/atualizado: " + returnedUserId);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("ChatSupport", "ChatActivity - Falha ao salvar CHAT_USER_ID: " + e.getMessage());
                    }
                    
                    updateUI(chatResponse);
                } else {
                    // A non-2xx code or an empty body lands here and turns the button into a
                    // retry.
                    Log.w("ChatSupport", "ChatActivity - Erro na resposta da API: " + response.code());
                    showError("Erro ao carregar status do chat");
                }
            }

            @Override
            public void onFailure(Call<ChatResponse> call, Throwable t) {
                Log.e("ChatSupport", "ChatActivity - Falha na requisição: " + t.getMessage());
                showError("Erro de conexão: " + t.getMessage());
            }
        });
    }

    private void updateUI(ChatResponse chatResponse) {
        // Only the exact string "1" counts as online; null, "0" or any other value takes the
        // offline branch.
        if ("1".equals(chatResponse.getChatStatus())) {
            statusText.setText("Chat suporte está online");
            // chatUrl may still be null or empty here; openChat checks it and shows a toast
            // instead of loading.
            chatUrl = chatResponse.getChatUrl();
            openChatButton.setEnabled(true);
            openChatButton.setText("Abrir Chat");
            // Restaura a ação de abrir o chat caso o botão tenha virado "Tentar Novamente"
            openChatButton.setOnClickListener(v -> openChat());
        } else {
            statusText.setText("Chat suporte está offline no momento");
            // Offline disables the button but keeps whichever listener it had, and hides
            // chatContainer in case it was shown.
            openChatButton.setEnabled(false);
            openChatButton.setText("Chat Indisponível");
            chatContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The button becomes a retry that reruns the load of the current mode: loadChatStatus, or in a
     * support mode loadChatStatusForSupport with the layout hidden again. updateUI swaps the
     * open-chat action back in once the status is online.
     */
    private void showError(String message) {
        // Support modes hide this layout until their screen is built: an error shows it again.
        mainChatLayout.setVisibility(View.VISIBLE);
        statusText.setText(message);
        // Enabling is needed because loadChatStatus disabled the button before its request.
        openChatButton.setEnabled(true);
        openChatButton.setText("Tentar Novamente");
        openChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPremiumSupport || isFreeSupport) {
                    mainChatLayout.setVisibility(View.GONE);
                    loadChatStatusForSupport();
                } else {
                    loadChatStatus();
                }
            }
        });
    }

    private void setupWebView() {
        // JavaScript and DOM storage are on so the chat page can run its scripts and use browser
        // storage; wide viewport with overview mode fits the page to the view width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation is loaded in this same WebView, and returning true marks it
                // handled, so links followed inside the chat page stay here instead of opening
                // another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void openChat() {
        // chatUrl is set only after an online status; without it the status text and button stay
        // as they are, and a toast explains why.
        if (chatUrl != null && !chatUrl.isEmpty()) {
            chatContainer.setVisibility(View.VISIBLE);
            // Hiding the status text and the button leaves the WebView container as the visible
            // content of the chat layout.
            openChatButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            
            webView.loadUrl(chatUrl);
        } else {
            Toast.makeText(this, "URL do chat não disponível", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadChatStatusForSupport() {
        // Unlike loadChatStatus, this path uses ID_USER only: there is no CHAT_USER_ID fallback,
        // "0" is sent as is, and the returned user_id is not saved.
        String userId = prefManager.getString("ID_USER");
        
        if (userId != null && !userId.isEmpty()) {
            apiInterface.getChatStatus(userId).enqueue(new Callback<ChatResponse>() {
                @Override
                public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ChatResponse chatResponse = response.body();
                        
                        // chat_status is not checked here; the flags pick which screen to build,
                        // and the response only supplies the support configs.
                        if (isPremiumSupport) {
                            setupPremiumSupportUI(chatResponse);
                        } else if (isFreeSupport) {
                            setupFreeSupportUI(chatResponse);
                        }
                    } else {
                        showError("Erro ao carregar configurações do suporte");
                    }
                }

                @Override
                public void onFailure(Call<ChatResponse> call, Throwable t) {
                    Log.e("ChatActivity", "Erro na requisição: " + t.getMessage());
                    showError("Erro de conexão");
                }
            });
        } else {
            // Without ID_USER no request is made, and each retry ends here again until the
            // preference is set.
            showError("Usuário não encontrado");
        }
    }

    /**
     * Builds the premium screen in code; padding, margins and the 200 by 200 icon size are raw
     * pixels, so their size on screen varies with display density.
     */
    private void setupPremiumSupportUI(ChatResponse chatResponse) {
        // Criar container principal
        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(android.view.Gravity.CENTER);
        mainContainer.setPadding(40, 100, 40, 40);
        
        // Ícone de chat
        ImageView chatIcon = new ImageView(this);
        chatIcon.setImageResource(R.drawable.ic_chat);
        chatIcon.setColorFilter(getResources().getColor(R.color.colorAccent));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(200, 200);
        iconParams.setMargins(0, 0, 0, 30);
        iconParams.gravity = android.view.Gravity.CENTER;
        chatIcon.setLayoutParams(iconParams);
        mainContainer.addView(chatIcon);
        
        // Título
        TextView titleText = new TextView(this);
        titleText.setText("Chat Suporte");
        titleText.setTextColor(getResources().getColor(R.color.white));
        titleText.setTextSize(24);
        titleText.setGravity(android.view.Gravity.CENTER);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, 40);
        titleText.setLayoutParams(titleParams);
        mainContainer.addView(titleText);
        
        // Descrição
        TextView descriptionText = new TextView(this);
        descriptionText.setText("Esse suporte é somente para perguntas e respostas sobre Acesso ou contas Premium, caso deseje falar sobre outros assuntos por favor, utilize o Suporte para Contas Gratuitas.\n\nEscolha onde deseja obter Suporte:");
        descriptionText.setTextColor(getResources().getColor(R.color.white));
        descriptionText.setTextSize(16);
        descriptionText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 0, 0, 40);
        descriptionText.setLayoutParams(descParams);
        mainContainer.addView(descriptionText);
        
        // Botões de suporte
        createSocialSupportButtons(chatResponse, true, mainContainer);
        
        // Adicionar ao layout principal
        ViewGroup rootView = findViewById(android.R.id.content);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
        rootView.addView(mainContainer);
    }
    
    /**
     * Without a target container, the row or message is added to statusText's parent, the
     * default-mode layout.
     */
    private void createSocialSupportButtons(ChatResponse chatResponse, boolean isPremium) {
        createSocialSupportButtons(chatResponse, isPremium, null);
    }
    
    private void createSocialSupportButtons(ChatResponse chatResponse, boolean isPremium, LinearLayout targetContainer) {
        // Container horizontal para dois botões sociais
        LinearLayout buttonsRow = new LinearLayout(this);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.setMargins(0, 40, 0, 0);
        buttonsRow.setLayoutParams(rowParams);

        // isPremium picks the premium or the free config from the same response; a null config
        // hides both buttons and leads to the no-options message.
        SupportConfig supportConfig = isPremium ?
                chatResponse.getPremiumSupport() : chatResponse.getFreeSupport();

        boolean showWhatsapp = supportConfig != null && !supportConfig.shouldHideWhatsapp();
        boolean showTelegram = supportConfig != null && !supportConfig.shouldHideTelegram();

        if (showWhatsapp) {
            Button whatsappButton = new Button(this);
            whatsappButton.setText("WhatsApp");
            whatsappButton.setBackgroundResource(R.drawable.button_support_style);
            whatsappButton.setTextColor(getResources().getColor(R.color.white));
            whatsappButton.setTextSize(16);

            // With both buttons shown, each gets width 0 and weight 1, so the row splits evenly
            // with 20 px outer and 10 px inner margins; a lone button fills the row with 20 px on
            // each side.
            LinearLayout.LayoutParams whatsappParams = new LinearLayout.LayoutParams(
                    showTelegram ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    showTelegram ? 1.0f : 0.0f
            );
            whatsappParams.setMargins(20, 0, showTelegram ? 10 : 20, 0);
            whatsappButton.setLayoutParams(whatsappParams);

            whatsappButton.setOnClickListener(v -> openWhatsApp(chatResponse, isPremium));
            buttonsRow.addView(whatsappButton);
        }

        if (showTelegram) {
            Button telegramButton = new Button(this);
            telegramButton.setText("Telegram");
            telegramButton.setBackgroundResource(R.drawable.button_support_style);
            telegramButton.setTextColor(getResources().getColor(R.color.white));
            telegramButton.setTextSize(16);

            LinearLayout.LayoutParams telegramParams = new LinearLayout.LayoutParams(
                    showWhatsapp ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    showWhatsapp ? 1.0f : 0.0f
            );
            telegramParams.setMargins(showWhatsapp ? 10 : 20, 0, 20, 0);
            telegramButton.setLayoutParams(telegramParams);

            telegramButton.setOnClickListener(v -> openTelegram(chatResponse, isPremium));
            buttonsRow.addView(telegramButton);
        }

        // Se nenhum botão será exibido, mostrar mensagem
        if (!showWhatsapp && !showTelegram) {
            // This text sets no color, unlike the other runtime views, so it takes the theme's
            // default text color.
            TextView noSupportText = new TextView(this);
            noSupportText.setText("Nenhuma opção de suporte disponível no momento.");
            noSupportText.setTextSize(16);
            noSupportText.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(20, 40, 20, 0);
            noSupportText.setLayoutParams(textParams);

            if (targetContainer != null) {
                targetContainer.addView(noSupportText);
            } else {
                ((LinearLayout) statusText.getParent()).addView(noSupportText);
            }
        } else {
            // Adicionar ao layout
            if (targetContainer != null) {
                targetContainer.addView(buttonsRow);
            } else {
                ((LinearLayout) statusText.getParent()).addView(buttonsRow);
            }
        }
    }
    
    private void openWhatsApp(ChatResponse chatResponse, boolean isPremium) {
        try {
            // The config and URL are looked up when the button is tapped, not when it is built; a
            // null config and a missing URL each get their own toast.
            SupportConfig supportConfig = isPremium ? 
                    chatResponse.getPremiumSupport() : chatResponse.getFreeSupport();
            
            if (supportConfig != null) {
                String whatsappUrl = supportConfig.getWhatsappUrl();
                if (whatsappUrl != null && !whatsappUrl.isEmpty()) {
                    // ACTION_VIEW hands the URL to whichever app handles it; if none does,
                    // startActivity throws and the catch shows the not-installed toast, as it does
                    // for any other exception in this block.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(whatsappUrl));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "URL do WhatsApp não configurada", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Configuração de suporte não encontrada", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp não está instalado", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openTelegram(ChatResponse chatResponse, boolean isPremium) {
        try {
            // Same flow as openWhatsApp, with the Telegram URL and messages.
            SupportConfig supportConfig = isPremium ? 
                    chatResponse.getPremiumSupport() : chatResponse.getFreeSupport();
            
            if (supportConfig != null) {
                String telegramUrl = supportConfig.getTelegramUrl();
                if (telegramUrl != null && !telegramUrl.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(telegramUrl));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "URL do Telegram não configurada", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Configuração de suporte não encontrada", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Telegram não está instalado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same construction as setupPremiumSupportUI, differing only in the description text and in
     * passing false, which selects the free support config.
     */
    private void setupFreeSupportUI(ChatResponse chatResponse) {
        // Criar container principal
        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(android.view.Gravity.CENTER);
        mainContainer.setPadding(40, 100, 40, 40);
        
        // Ícone de chat
        ImageView chatIcon = new ImageView(this);
        chatIcon.setImageResource(R.drawable.ic_chat);
        chatIcon.setColorFilter(getResources().getColor(R.color.colorAccent));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(200, 200);
        iconParams.setMargins(0, 0, 0, 30);
        iconParams.gravity = android.view.Gravity.CENTER;
        chatIcon.setLayoutParams(iconParams);
        mainContainer.addView(chatIcon);
        
        // Título
        TextView titleText = new TextView(this);
        titleText.setText("Chat Suporte");
        titleText.setTextColor(getResources().getColor(R.color.white));
        titleText.setTextSize(24);
        titleText.setGravity(android.view.Gravity.CENTER);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, 40);
        titleText.setLayoutParams(titleParams);
        mainContainer.addView(titleText);
        
        // Descrição
        TextView descriptionText = new TextView(this);
        descriptionText.setText("Caso esteja com alguma dúvida ou dificuldade e não seja Premium, fale conosco! Este suporte é destinado para usuários com contas gratuitas que precisam de ajuda técnica ou esclarecimentos gerais.\n\nEscolha onde deseja obter Suporte:");
        descriptionText.setTextColor(getResources().getColor(R.color.white));
        descriptionText.setTextSize(16);
        descriptionText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 0, 0, 40);
        descriptionText.setLayoutParams(descParams);
        mainContainer.addView(descriptionText);
        
        // Botões de suporte
        createSocialSupportButtons(chatResponse, false, mainContainer);
        
        // Adicionar ao layout principal
        ViewGroup rootView = findViewById(android.R.id.content);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
        rootView.addView(mainContainer);
    }

    /**
     * Mostra mensagem quando usuário não está logado
     */
    private void showLoginRequiredMessage() {
        // setCancelable(true) lets back or an outside tap dismiss the dialog; like both buttons,
        // that closes the activity, which has no layout behind the dialog.
        Dialog dialogoAviso = new Dialog(this);
        dialogoAviso.setContentView(R.layout.dialog_login_required_support);
        dialogoAviso.setCancelable(true);
        dialogoAviso.setOnCancelListener(d -> finish());
        
        if (dialogoAviso.getWindow() != null) {
            // Removes the default window background so only the dialog layout's own drawing shows.
            dialogoAviso.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Both buttons are looked up in the dialog's content view, so
        // dialog_login_required_support must contain these two IDs.
        Button btnFechar = dialogoAviso.findViewById(R.id.btn_fechar);
        Button btnEfetuarLogin = dialogoAviso.findViewById(R.id.btn_efetuar_login);
        
        btnFechar.setOnClickListener(v -> {
            dialogoAviso.dismiss();
            finish(); // Fecha a activity de chat
        });
        
        btnEfetuarLogin.setOnClickListener(v -> {
            // The dialog is dismissed before finish so its window is not left attached to a
            // finishing activity.
            dialogoAviso.dismiss();
            // Redirecionar para a tela de login
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            // The slide transition applies to the switch into LoginActivity; finish then removes
            // this activity, so going back from login does not return to the dialog.
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            finish(); // Fecha a activity atual
        });
        
        dialogoAviso.show();
    }
}
