/*
 * Full-screen blocking dialog that lets the user watch a rewarded ad, go to the remove-ads
 * purchase, or close. It reports the outcome through RewardedAdBlockCallback. Callers use
 * createSafely, which refuses while another instance is showing, and then call show. The static
 * activeInstance tracks that instance and is cleared on dismissal or when the window detaches. Ad
 * display is handed to UniversalAdManager: when the ad opens, dismissForAd closes the dialog
 * without onDialogDismissed, while every other close goes through dismiss, which sends it once.
 */
package com.jalteren.meudorama.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.SubscriptionSalesChecker;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;

public class RewardedAdBlockDialog {

    /**
     * The remove-ads button sends onPremiumButtonClicked then onDialogDismissed; a failed ad sends
     * onRewardedAdFailed then onDialogDismissed; an opened ad sends no onDialogDismissed, and
     * onRewardedAdWatched arrives when the ad reports a reward.
     */
    public interface RewardedAdBlockCallback {
        void onPremiumButtonClicked();
        void onRewardedAdWatched();
        void onRewardedAdFailed(String error);
        void onDialogDismissed();
    }

    // Singleton para evitar múltiplas instâncias
    private static RewardedAdBlockDialog activeInstance = null;
    
    /**
     * Null when the activity was null or finishing at construction; show, dismiss, dismissForAd
     * and isShowing check for that before using it.
     */
    private Dialog dialog;
    private RewardedAdBlockCallback callback;
    private Activity activity;
    /**
     * Set on the first real close and never cleared, so later dismiss or dismissForAd calls return
     * early and close callbacks fire at most once per instance.
     */
    private boolean isDialogDismissed = false;
    /**
     * True only when the close was caused by the ad opening; dismiss reads it to hold back
     * onDialogDismissed.
     */
    private boolean dismissedForAd = false;

    /**
     * Private, so instances come from createSafely. The instance registers itself before building
     * the dialog, so it becomes the active one even if createDialog returns early; its isShowing
     * then reports false, so it does not block the next creation.
     */
    private RewardedAdBlockDialog(Activity activity, RewardedAdBlockCallback callback) {
        this.activity = activity;
        this.callback = callback;
        
        // Registrar esta como a instância ativa
        activeInstance = this;
        
        createDialog();
    }
    
    /**
     * Verifica se já existe uma instância ativa
     */
    public static boolean canCreateNewDialog() {
        // Only a dialog still on screen blocks creation. A registered instance that was never
        // shown, or whose activity is destroyed, lets a new one be made.
        if (activeInstance != null && activeInstance.isShowing()) {
            UniversalAdsLogger.logUserAction("rewarded_block_dialog_creation_blocked",
                "🚫 CRIAÇÃO BLOQUEADA: Já existe um dialog ativo - não criar duplicata");
            return false;
        }
        return true;
    }
    
    /**
     * Cria uma nova instância apenas se não houver uma ativa
     */
    public static RewardedAdBlockDialog createSafely(Activity activity, RewardedAdBlockCallback callback) {
        // Returns null when blocked, so callers must check the result before calling show.
        if (!canCreateNewDialog()) {
            return null; // Já existe uma instância ativa
        }
        return new RewardedAdBlockDialog(activity, callback);
    }

    private void createDialog() {
        // Leaves dialog null, so the buttons are never wired and show either logs an error or does
        // nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dialog = new Dialog(activity);
        // Called before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rewarded_ad_block);

        // getWindow can return null; in that case neither the full-screen layout nor the detach
        // cleanup is installed.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // CONFIGURAÇÃO FULLSCREEN: Tela cheia
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The window also goes when the activity is destroyed with the dialog still showing (a
            // rotation); this instance then stops being the active one, so the static field keeps
            // no destroyed activity.
            window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Compared with this instance so that a newer dialog registered since then is
                    // not cleared.
                    if (activeInstance == RewardedAdBlockDialog.this) {
                        activeInstance = null;
                    }
                }
            });
        }

        setupClickListeners();
        setupBackButtonSupport();

        // Permitir fechar pelo botão X ou pelo botão voltar, mas não ao tocar fora
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        
        UniversalAdsLogger.logUserAction("rewarded_block_dialog_created", "Dialog de bloqueio criado para anúncio rewarded");
    }
    
    private void setupBackButtonSupport() {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the key release and returns true for it so the event goes no
                // further; the press returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    UniversalAdsLogger.logUserAction("rewarded_block_back_button_pressed", 
                        "Usuário pressionou botão voltar - fechando dialog");
                    
                    // Comportamento igual ao botão X
                    dismiss();
                    
                    return true; // Consome o evento
                }
                return false; // Permite outros comportamentos
            }
        });
    }

    private void setupClickListeners() {
        TextView btnWatchRewardedAd = dialog.findViewById(R.id.btn_watch_rewarded_ad);
        TextView btnRemoveAds = dialog.findViewById(R.id.btn_remove_ads);
        ImageView btnCloseDialog = dialog.findViewById(R.id.btn_close_dialog);

        // Controlar visibilidade do botão 'Remover Anúncios' baseado nas verificações de usuário
        boolean canShowRemoveAds = SubscriptionSalesChecker.canShowRemoveAdsButton(activity);
        if (btnRemoveAds != null) {
            btnRemoveAds.setVisibility(canShowRemoveAds ? View.VISIBLE : View.GONE);
            UniversalAdsLogger.logUserAction("remove_ads_button_visibility", 
                "Botão Remover Anúncios: " + (canShowRemoveAds ? "VISÍVEL" : "OCULTO"));
        }

        // Controlar visibilidade dos parágrafos de Acesso e Premium baseado na mesma lógica
        LinearLayout paragraphAccess = dialog.findViewById(R.id.paragraph_access);
        if (paragraphAccess != null) {
            paragraphAccess.setVisibility(canShowRemoveAds ? View.VISIBLE : View.GONE);
        }
        
        LinearLayout paragraphPremium = dialog.findViewById(R.id.paragraph_premium);
        if (paragraphPremium != null) {
            paragraphPremium.setVisibility(canShowRemoveAds ? View.VISIBLE : View.GONE);
        }
        


        // The dialog stays up while the ad loads; onAdShown or onAdShowFailed closes it.
        btnWatchRewardedAd.setOnClickListener(v -> {
            UniversalAdsLogger.logUserAction("rewarded_block_watch_clicked", "Usuário clicou para assistir anúncio rewarded");
            showRewardedAd();
            // Não fecha o dialog automaticamente - será fechado pelos callbacks
        });

        // The callback runs first, then dismiss, which also sends onDialogDismissed because this
        // close is not for an ad.
        btnRemoveAds.setOnClickListener(v -> {
            UniversalAdsLogger.logUserAction("rewarded_block_premium_clicked", "Usuário clicou em remover anúncios");
            if (callback != null) {
                callback.onPremiumButtonClicked();
            }
            dismiss();
        });

        // Same path as the back key: dismiss, then onDialogDismissed once.
        btnCloseDialog.setOnClickListener(v -> {
            UniversalAdsLogger.logUserAction("rewarded_block_close_button_clicked", "Usuário clicou no botão X para fechar");
            dismiss();
        });
    }

    private void showRewardedAd() {
        // Loading and fallback between ad sources are left to UniversalAdManager; this class
        // reacts only through the AdShowCallback below, which keeps a reference to this instance
        // and its callback.
        UniversalAdsLogger.logUserAction("rewarded_ad_request_start", "Iniciando exibição de anúncio rewarded");
        
        // Usar o método da UniversalAdManager que implementa cascata
        UniversalAdManager.getInstance().showRewardedVideoWithWaterfall(activity, 
            new AdShowCallback() {
                @Override
                public void onAdShown() {
                    // Closing here rather than on the reward keeps the blocking screen up until
                    // the ad actually covers it; dismissForAd holds back onDialogDismissed.
                    UniversalAdsLogger.logUserAction("rewarded_ad_shown", "Anúncio rewarded exibido com sucesso - removendo tela de bloqueio");
                    // Fecha o dialog de bloqueio quando o anúncio realmente abre
                    dismissForAd();
                }
                
                @Override
                public void onAdShowFailed(String error) {
                    // The failure reaches the caller before dismiss, which then also sends
                    // onDialogDismissed if the dialog is still showing.
                    UniversalAdsLogger.logUserAction("rewarded_ad_show_failed", "Falha ao exibir anúncio rewarded: " + error);
                    if (callback != null) {
                        callback.onRewardedAdFailed(error);
                    }
                    // Fecha o dialog mesmo em caso de erro
                    dismiss();
                }
                
                @Override
                public void onAdClosed() {
                    // Nothing to close here; the dialog already went when the ad opened.
                    UniversalAdsLogger.logUserAction("rewarded_ad_closed", "Anúncio rewarded fechado pelo usuário");
                }
                
                @Override
                public void onAdClicked() {
                    UniversalAdsLogger.logUserAction("rewarded_ad_clicked", "Usuário clicou no anúncio rewarded");
                }
                
                @Override
                public void onAdRewarded() {
                    // This usually arrives after onAdShown, when the dialog is already closed; the
                    // callback field still points to the caller, so the reward is delivered
                    // anyway.
                    UniversalAdsLogger.logUserAction("rewarded_ad_completed", "Usuário completou anúncio rewarded - liberando player");
                    if (callback != null) {
                        callback.onRewardedAdWatched();
                    }
                    // Não fecha automaticamente aqui - será fechado quando o anúncio abrir
                }
            }
        );
    }

    public void show() {
        // Showing a dialog on a finishing activity can throw, so that case is refused with a log,
        // and any other show failure is logged rather than thrown.
        if (activity != null && !activity.isFinishing()) {
            try {
                // Skips a second show of a dialog that is already on screen.
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                    UniversalAdsLogger.logUserAction("rewarded_block_dialog_shown", "Dialog de bloqueio exibido");
                }
            } catch (Exception e) {
                UniversalAdsLogger.logError("RewardedAdBlockDialog", "Error showing dialog: " + e.getMessage(), e);
            }
        } else {
            UniversalAdsLogger.logError("RewardedAdBlockDialog", "Cannot show dialog - activity is null or finishing", null);
        }
    }

    public void dismiss() {
        try {
            // Makes repeated closes, from the X, the back key and the ad callbacks, harmless.
            if (isDialogDismissed) {
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_already_dismissed", "Dialog já foi fechado - ignorando chamada adicional");
                return;
            }
            
            // If the dialog is not showing, nothing changes: no flag is set and no callback fires.
            if (dialog != null && dialog.isShowing()) {
                // The flag is set before dialog.dismiss, so a call made during it returns at the
                // guard.
                isDialogDismissed = true;
                dialog.dismiss();
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_dismissed", "Dialog de bloqueio fechado");
                
                // Remover como instância ativa
                if (activeInstance == this) {
                    activeInstance = null;
                }
                
                // Chamar callback de fechamento apenas uma vez (mas não se foi por causa do anúncio)
                if (callback != null && !dismissedForAd) {
                    callback.onDialogDismissed();
                }
            }
        } catch (Exception e) {
            UniversalAdsLogger.logError("RewardedAdBlockDialog", "Error dismissing dialog: " + e.getMessage(), e);
        }
    }
    
    /**
     * MÉTODO ESPECÍFICO para fechar quando anúncio abre
     * IMPORTANTE: Não chama o callback onDialogDismissed()
     */
    private void dismissForAd() {
        // Mirrors dismiss but marks dismissedForAd and sends no callback, so the caller does not
        // treat the ad opening as the user leaving.
        try {
            UniversalAdsLogger.logUserAction("rewarded_block_dialog_dismiss_for_ad_start", 
                "🚀 INICIANDO: dismissForAd() chamado - verificando estado do dialog");
            
            if (isDialogDismissed) {
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_already_dismissed", 
                    "⚠️ Dialog já foi fechado - ignorando chamada adicional");
                return;
            }
            
            if (dialog == null) {
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_null", 
                    "❌ Dialog é NULL - não pode fechar");
                return;
            }
            
            boolean isShowing = dialog.isShowing();
            UniversalAdsLogger.logUserAction("rewarded_block_dialog_state_check", 
                "📊 Estado do dialog - isShowing: " + isShowing);
            
            if (isShowing) {
                // Both flags are set before dialog.dismiss, so any later dismiss call, for example
                // from onAdShowFailed, returns early.
                dismissedForAd = true; // Marca que foi fechado para anúncio
                isDialogDismissed = true;
                
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_calling_dismiss", 
                    "🔄 FECHANDO AGORA: Chamando dialog.dismiss()");
                dialog.dismiss();
                
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_dismissed_for_ad", 
                    "✅ SUCESSO: Dialog de bloqueio foi fechado para exibir anúncio rewarded");
                
                // Remover como instância ativa
                if (activeInstance == this) {
                    activeInstance = null;
                }
                
                // NÃO chama callback.onDialogDismissed()
            } else {
                UniversalAdsLogger.logUserAction("rewarded_block_dialog_not_showing", 
                    "⚠️ Dialog não está sendo exibido - não precisa fechar");
            }
        } catch (Exception e) {
            UniversalAdsLogger.logError("RewardedAdBlockDialog", 
                "❌ ERRO CRÍTICO: Error dismissing dialog for ad: " + e.getMessage(), e);
        }
    }

    /**
     * activity is reached only when dialog is non-null, and createDialog creates the dialog only
     * for a non-null activity.
     */
    public boolean isShowing() {
        // A destroyed activity's windows are gone, even when the dialog was never dismissed.
        return dialog != null && dialog.isShowing() && !activity.isDestroyed();
    }
}
