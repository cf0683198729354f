package com.jalteren.meudorama.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Utilitário para sistemas de pagamento
 * Sistemas de pagamento estão desativados conforme solicitado
 */
public class PaymentUtil {
    
    /**
     * The only tag this class logs under.
     */
    private static final String TAG = "PaymentUtil";
    
    /**
     * Inicializa sistemas de pagamento (desativado)
     * @param context Contexto da aplicação
     */
    public static void initialize(Context context) {
        // Nothing is set up here and the context is ignored, so this can be called at any time,
        // any number of times.
        Log.i(TAG, "Sistemas de pagamento desativados conforme solicitado");
    }
    
    /**
     * Mostra mensagem informando que pagamentos estão desativados
     * @param context Contexto da aplicação
     */
    public static void showPaymentDisabledMessage(Context context) {
        // Toast needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, 
            "Pagamentos não estão disponíveis nesta versão", 
            Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Indica se sistemas de pagamento estão disponíveis (sempre false)
     * @return false - sistemas de pagamento desativados
     */
    public static boolean isPaymentAvailable() {
        // Always false, so any code guarded by this check never runs.
        return false;
    }
}
