package com.jalteren.meudorama.Utils;

import android.content.Context;
import android.util.Log;

import com.jalteren.meudorama.Provider.PrefManager;

/**
 * Reads string flags through PrefManager. "TRUE" and "FALSE" comparisons are exact and
 * case-sensitive.
 */
public class SubscriptionSalesChecker {
    
    private static final String TAG = "SubscriptionSalesChecker";
    private static final String PREF_KEY = "APP_SUBSCRIPTION_SALES_ENABLED";
    
    /**
     * Verifica se as vendas de assinaturas estão habilitadas
     * @param context Contexto da aplicação
     * @return true se vendas estão habilitadas, false caso contrário
     */
    public static boolean isSubscriptionSalesEnabled(Context context) {
        // Any value other than exactly "FALSE" enables sales, so "false" or "0" leave them
        // enabled. Null, blank or an exception also give true.
        try {
            PrefManager prefManager = new PrefManager(context);
            String salesEnabled = prefManager.getString(PREF_KEY);
            
            boolean isEnabled;
            if (salesEnabled == null || salesEnabled.trim().isEmpty()) {
                // Padrão: habilitado se não especificado
                isEnabled = true;
                Log.d(TAG, "🛒 Valor não encontrado/vazio - assumindo HABILITADO (padrão)");
            } else {
                // Só o valor exato "FALSE" desabilita
                isEnabled = !"FALSE".equals(salesEnabled);
                Log.d(TAG, "🛒 Vendas de assinatura: " + (isEnabled ? "HABILITADAS" : "DESABILITADAS"));
            }
            
            Log.d(TAG, "📊 Valor da preferência: '" + salesEnabled + "' → " + (isEnabled ? "HABILITADO" : "DESABILITADO"));
            return isEnabled;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar vendas de assinatura", e);
            // Em caso de erro, retornar habilitado
            return true;
        }
    }
    
    /**
     * Verifica se opção de assinar deve ser mostrada
     * Considera: se está logado + se não é premium + se vendas habilitadas
     * @param context Contexto da aplicação
     * @return true se opção deve ser mostrada
     */
    public static boolean canShowSubscriptionOption(Context context) {
        try {
            // Shows the option only when LOGGED is exactly "TRUE", SUBSCRIBED is not exactly
            // "TRUE", and sales are enabled. Errors return false here, while
            // isSubscriptionSalesEnabled returns true on error.
            PrefManager prefManager = new PrefManager(context);
            
            // Verificar se está logado
            String loggedStatus = prefManager.getString("LOGGED");
            boolean isLogged = "TRUE".equals(loggedStatus);
            
            // Verificar se já é premium
            String subscribedStatus = prefManager.getString("SUBSCRIBED");
            boolean isAlreadyPremium = "TRUE".equals(subscribedStatus);
            
            // Verificar se vendas estão habilitadas
            boolean salesEnabled = isSubscriptionSalesEnabled(context);
            
            // Só mostrar opção se: logado E não é premium E vendas habilitadas
            boolean canShow = isLogged && !isAlreadyPremium && salesEnabled;
            
            Log.d(TAG, "🎯 Verificação completa de inscrição:");
            Log.d(TAG, "   - Logado: " + isLogged + " ('" + loggedStatus + "')");
            Log.d(TAG, "   - Já é Premium: " + isAlreadyPremium + " ('" + subscribedStatus + "')");
            Log.d(TAG, "   - Vendas habilitadas: " + salesEnabled);
            Log.d(TAG, "   - Pode mostrar opção: " + canShow);
            
            return canShow;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar opção de inscrição", e);
            // Em caso de erro, não mostrar
            return false;
        }
    }
    
    /**
     * Verifica se botão "Remover Anúncios" deve ser mostrado
     * Considera: se já é premium + se vendas habilitadas
     * @param context Contexto da aplicação
     * @return true se botão deve ser mostrado
     */
    public static boolean canShowRemoveAdsButton(Context context) {
        try {
            // Login is not required here. Premium users are turned away before the sales flag is
            // read.
            PrefManager prefManager = new PrefManager(context);
            
            // Verificar se já é premium
            String subscribedStatus = prefManager.getString("SUBSCRIBED");
            boolean isAlreadyPremium = "TRUE".equals(subscribedStatus);
            
            // Se já é premium, não mostrar botão
            if (isAlreadyPremium) {
                Log.d(TAG, "🏆 Usuário já é Premium - não mostrar botão remover anúncios");
                return false;
            }
            
            // Verificar se vendas estão habilitadas
            boolean salesEnabled = isSubscriptionSalesEnabled(context);
            
            Log.d(TAG, "🚫 Verificação botão remover anúncios:");
            Log.d(TAG, "   - É Premium: " + isAlreadyPremium + " ('" + subscribedStatus + "')");
            Log.d(TAG, "   - Vendas habilitadas: " + salesEnabled);
            Log.d(TAG, "   - Mostrar botão: " + salesEnabled);
            
            // For a non-premium user the result is exactly the sales flag.
            return salesEnabled;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar botão remover anúncios", e);
            return false;
        }
    }
    
    /**
     * Atualiza manualmente a configuração de vendas de assinatura
     * @param context Contexto da aplicação
     * @param enabled true para habilitar, false para desabilitar
     */
    public static void updateSalesConfig(Context context, boolean enabled) {
        try {
            PrefManager prefManager = new PrefManager(context);
            // Writes "TRUE" or "FALSE", the exact forms the readers compare against. Failures are
            // only logged, so the caller cannot tell that a write failed.
            String value = enabled ? "TRUE" : "FALSE";
            prefManager.setString(PREF_KEY, value);
            
            Log.i(TAG, "🔄 Configuração de vendas atualizada: " + (enabled ? "HABILITADAS" : "DESABILITADAS"));
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao atualizar configuração de vendas", e);
        }
    }
    
    /**
     * Obtém informações detalhadas sobre as configurações atuais
     * @param context Contexto da aplicação
     * @return String com informações de debug
     */
    public static String getDebugInfo(Context context) {
        try {
            // The two decision methods below reread preferences and write their own log lines. Raw
            // values are printed as stored, so a missing one shows as "null".
            PrefManager prefManager = new PrefManager(context);
            
            String salesStatus = prefManager.getString(PREF_KEY);
            String loggedStatus = prefManager.getString("LOGGED");
            String subscribedStatus = prefManager.getString("SUBSCRIBED");
            
            return String.format(
                "🛒 SUBSCRIPTION SALES DEBUG:\n" +
                "   - Sales Enabled: '%s'\n" +
                "   - Logged In: '%s'\n" +
                "   - Is Subscribed: '%s'\n" +
                "   - Can Show Option: %s\n" +
                "   - Can Show Remove Ads: %s",
                salesStatus,
                loggedStatus,
                subscribedStatus,
                canShowSubscriptionOption(context),
                canShowRemoveAdsButton(context)
            );
            
        } catch (Exception e) {
            // getMessage() may be null, which yields the text "null" after the prefix.
            return "❌ Erro ao obter informações de debug: " + e.getMessage();
        }
    }
}
