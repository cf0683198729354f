/*
 * Runs the PIX payment screen: it shows the copy-and-paste code and a QR image decoded from
 * base64, and confirms payment through the API. The PixResponse comes from the launching intent.
 * Two main-thread handlers work in parallel: one counts down a local ten-minute timer, and one
 * polls the payment status every five seconds, which the user can also trigger by hand. A
 * confirmed payment stops both loops, marks the user subscribed in preferences and asks the server
 * before closing. Expiry stops polling and sends the user to the subscription screen.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.PixResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PixPaymentActivity extends AppCompatActivity {

    /**
     * The first automatic check runs 5 s after the screen opens, not at once, because
     * startStatusChecking uses postDelayed for the first run.
     */
    private final static int STATUS_CHECK_INTERVAL = 5000; // 5 segundos
    
    private ImageView imageViewQrCode;
    private TextView textViewPixExpiration;
    private TextView textViewQrFallback;
    private TextView textViewPixCode;
    private Button buttonCopyCode;
    private ProgressBar progressBar;

    private PixResponse pixResponse;
    private PrefManager prefManager;
    private Handler statusCheckHandler;
    private Runnable statusCheckRunnable;
    /**
     * Keeps polling and the manual button from sending overlapping status requests. It is read and
     * written only on the main thread, since Retrofit on Android delivers enqueue callbacks there
     * by default.
     */
    private boolean isChecking = false;

    // Timer de expiração
    private Handler countdownHandler;
    private Runnable countdownRunnable;
    /**
     * This fixed 600000 ms is the only source of the timer. It is not read from the intent, and
     * each tick of startCountdown subtracts one second.
     */
    private long remainingTimeInMillis = 10 * 60 * 1000; // 10 minutos em millis
    private static final long COUNTDOWN_INTERVAL = 1000; // 1 segundo
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pix_payment);

        // Obter dados do PIX da intent
        pixResponse = (PixResponse) getIntent().getSerializableExtra("pix_response");
        prefManager = new PrefManager(this);

        // Returning before initViews leaves both handlers null. That is why stopStatusChecking and
        // stopCountdown check for null when onDestroy runs after this early finish.
        if (pixResponse == null) {
            Toast.makeText(this, "Erro ao carregar dados do PIX.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Views must be looked up before the listeners are attached. displayPixData draws the
        // timer once, as "Expira em: 10:00", before the countdown starts.
        initViews();
        initActions();
        displayPixData();
        startCountdown();
        startStatusChecking();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        imageViewQrCode = findViewById(R.id.image_view_qr_code);
        textViewPixCode = findViewById(R.id.text_view_pix_code);
        buttonCopyCode = findViewById(R.id.button_copy_code);
        textViewPixExpiration = findViewById(R.id.text_view_pix_expiration);
        textViewQrFallback = findViewById(R.id.text_view_qr_fallback);
        progressBar = findViewById(R.id.progress_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pagamento PIX");
    }

    private void initActions() {
        // Botão voltar
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Copiar código PIX
        buttonCopyCode.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the same getQrCode text shown in textViewPixCode. The label is only a
            // description for the clipboard.
            ClipData clip = ClipData.newPlainText("PIX Copia e Cola", pixResponse.getQrCode());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Código PIX copiado!", Toast.LENGTH_SHORT).show();
        });

        // Criar botão manual para verificar o pagamento
        Button buttonCheckPayment = new Button(this);
        buttonCheckPayment.setText("Já realizei o pagamento");
        // The check button is built in code. It takes the full width of its parent and the height
        // of its text.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonCheckPayment.setLayoutParams(params);
        buttonCheckPayment.setOnClickListener(v -> {
            checkPaymentStatus();
        });
        
        // Adicionar o botão ao layout
        ViewGroup parent = (ViewGroup) buttonCopyCode.getParent();
        // Appended as the last child of whatever ViewGroup holds the copy button, so it appears
        // after every view declared in that container.
        parent.addView(buttonCheckPayment);
    }

    private void displayPixData() {
        // Exibir código PIX
        textViewPixCode.setText(pixResponse.getQrCode());
        
        // Atualizar display inicial do timer
        updateCountdownDisplay();

        // Gerar e exibir QR Code
        try {
            // Cleans the string in order: strip a data-URI prefix, drop whitespace, validate,
            // decode, then build the bitmap. Any failure jumps to the fallback in the catch block.
            String base64String = pixResponse.getQrCodeBase64();
            
            if (base64String == null) {
                throw new Exception("QR Code base64 é null");
            }
            
            // Formato possível: "data:image/...;base64,..."
            // Precisamos extrair apenas a parte após a vírgula
            if (base64String.startsWith("data:image/")) {
                // For "data:image/png;base64,AAAA" the comma is at index 21, so only "AAAA" is
                // kept. A data prefix with no comma is left as is and then fails validation.
                int commaIndex = base64String.indexOf(',');
                if (commaIndex != -1) {
                    base64String = base64String.substring(commaIndex + 1);
                }
            }
            
            // Remover espaços e quebras de linha
            base64String = base64String.replaceAll("\\s", "");
            
            // Validar se ainda temos conteúdo após limpeza
            if (base64String.length() == 0 || !isValidBase64(base64String)) {
                // The empty check matters because the validation regex alone would accept an empty
                // string.
                throw new Exception("String base64 inválida");
            }
            
            // Agora sim, decodificar o Base64
            byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not an image format it knows, which
            // the next check turns into the fallback.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            
            if (bitmap == null) {
                throw new Exception("Bitmap decodificado é null");
            }
            
            imageViewQrCode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is shown to the user. The copy-and-paste code set above stays
            // visible, so payment is still possible without the QR image.
            Toast.makeText(this, "Erro ao decodificar QR Code: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Mostrar fallback quando houver erro
            imageViewQrCode.setVisibility(View.GONE);
            textViewQrFallback.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts only the standard alphabet with at most two trailing '=' characters. URL-safe '-'
     * and '_' fail the regex, and the trial decode also returns false on bad padding.
     */
    private boolean isValidBase64(String str) {
        try {
            // Verificar se contém apenas caracteres válidos de Base64
            if (!str.matches("^[A-Za-z0-9+/]*={0,2}$")) {
                return false;
            }
            // Tentar decodificar para confirmar que é válida
            Base64.decode(str, Base64.DEFAULT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startStatusChecking() {
        // Posting to the main looper keeps checkPaymentStatus and its UI updates on the UI thread.
        statusCheckHandler = new Handler(Looper.getMainLooper());
        statusCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable posts itself again whether or not a request is in flight. A tick
                // that arrives while one is pending returns early at the isChecking guard.
                checkPaymentStatus();
                statusCheckHandler.postDelayed(this, STATUS_CHECK_INTERVAL);
            }
        };
        statusCheckHandler.postDelayed(statusCheckRunnable, STATUS_CHECK_INTERVAL);
    }

    private void stopStatusChecking() {
        if (statusCheckHandler != null && statusCheckRunnable != null) {
            statusCheckHandler.removeCallbacks(statusCheckRunnable);
        }
    }

    private void checkPaymentStatus() {
        // Drops a second call, from the timer or the button, while a request is pending, so at
        // most one status request runs at a time.
        if (isChecking) return;
        
        isChecking = true;
        
        apiRest api = apiClient.getClient().create(apiRest.class);
        Call<JsonObject> call = api.checkPixStatus(pixResponse.getTxid());
        
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The flag is cleared before the body is parsed, so the next tick can check again
                // even when the response matches no known format.
                isChecking = false;
                
                // Three response shapes are tried in order: a boolean "paid", a top-level "status"
                // string, then "success" with a nested "payment" object. A "paid" of false still
                // falls through to the "status" branch.
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject result = response.body();
                    
                    // Verificar se o pagamento foi confirmado
                    if (result.has("paid") && result.get("paid").getAsBoolean()) {
                        onPaymentConfirmed();
                    } else if (result.has("status")) {
                        String status = result.get("status").getAsString();
                        // "active" counts as paid here, and both upper- and lower-case forms are
                        // matched. Any other status leaves polling running.
                        if ("PAID".equals(status) || "paid".equals(status) || "active".equals(status)) {
                            onPaymentConfirmed();
                        } else if ("expired".equals(status) || "EXPIRED".equals(status)) {
                            Toast.makeText(PixPaymentActivity.this,
                                    "Pagamento expirado. Gere um novo código PIX.", Toast.LENGTH_LONG).show();
                            stopStatusChecking();
                        }
                    } else if (result.has("success") && result.get("success").getAsBoolean()) {
                        // Formato alternativo de resposta
                        JsonObject payment = result.getAsJsonObject("payment");
                        // In the nested shape only lower-case "paid", "active" and "expired" are
                        // recognised.
                        String status = payment.get("status").getAsString();
                        if ("paid".equals(status) || "active".equals(status)) {
                            onPaymentConfirmed();
                        } else if ("expired".equals(status)) {
                            Toast.makeText(PixPaymentActivity.this,
                                    "Pagamento expirado. Gere um novo código PIX.", Toast.LENGTH_LONG).show();
                            stopStatusChecking();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only clears the flag. Polling keeps going and retries on the
                // next 5 s tick.
                isChecking = false;
            }
        });
    }

    private void startCountdown() {
        countdownHandler = new Handler(Looper.getMainLooper());
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // With 1000 ms left, the tick shows 00:01 and drops to 0. The next tick then calls
                // onPixExpired without drawing 00:00, and no further tick is posted.
                if (remainingTimeInMillis <= 0) {
                    onPixExpired();
                    return;
                }

                updateCountdownDisplay();
                // The display comes before the subtraction, so the first tick shows the full 10:00
                // and each later tick shows one second less.
                remainingTimeInMillis -= COUNTDOWN_INTERVAL;
                countdownHandler.postDelayed(this, COUNTDOWN_INTERVAL);
            }
        };
        // post rather than postDelayed, so the first tick runs as soon as the main thread is free.
        countdownHandler.post(countdownRunnable);
    }

    private void stopCountdown() {
        if (countdownHandler != null) {
            // Also drops the redirect queued on expiry, so a closed screen opens nothing.
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    private void updateCountdownDisplay() {
        // For 125000 ms: 125000 / 60000 = 2 minutes, and 125000 % 60000 = 5000, which gives 5
        // seconds, so the text reads "Expira em: 02:05".
        long minutes = remainingTimeInMillis / (1000 * 60);
        long seconds = (remainingTimeInMillis % (1000 * 60)) / 1000;
        String timeText = String.format("Expira em: %02d:%02d", minutes, seconds);
        textViewPixExpiration.setText(timeText);
    }

    private void onPixExpired() {
        // Parar verificações
        stopStatusChecking();
        
        // Atualizar interface
        textViewPixExpiration.setText("PIX Expirado");
        // Replaces the countdown text for good, since no countdown tick is posted after expiry.
        textViewPixExpiration.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        
        // Mostrar mensagem e redirecionar
        Toast.makeText(this, "PIX expirado. Redirecionando para gerar novo código...", Toast.LENGTH_LONG).show();
        
        // Desabilitar botão de copiar
        buttonCopyCode.setEnabled(false);
        buttonCopyCode.setAlpha(0.5f);
        
        // Aguardar 10 segundos e redirecionar para tela de assinatura
        countdownHandler.postDelayed(() -> {
            // The redirect is posted on countdownHandler, so stopCountdown or onDestroy within the
            // 10 s cancels it.
            Intent intent = new Intent(this, SubscriptionActivity.class);
            // CLEAR_TOP removes screens above an existing SubscriptionActivity in the stack.
            // finish then closes this screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }, 10000); // 10 segundos
    }

    private void onPaymentConfirmed() {
        // Both loops stop before the server call, so a slow subscription check cannot race with
        // expiry or trigger a second confirmation from polling.
        stopStatusChecking();
        stopCountdown();
        
        // Atualizar preferências locais
        prefManager.setString("SUBSCRIBED", "TRUE");
        
        // Verificar status da assinatura no servidor
        String userId = prefManager.getString("ID_USER");
        // The preference flag is already set at this point. If the server replies without
        // has_subscription true, the screen stays open with polling and the countdown stopped.
        checkUserSubscription(userId);
    }

    private void checkUserSubscription(String userId) {
        apiRest api = apiClient.getClient().create(apiRest.class);
        
        Call<JsonObject> call = api.checkUserSubscription(userId);
        
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject result = response.body();
                    
                    // Only an explicit true closes the screen, after a 2 s pause so the toast can
                    // be read.
                    if (result.has("has_subscription") && result.get("has_subscription").getAsBoolean()) {
                        Toast.makeText(PixPaymentActivity.this, 
                            "✅ Pagamento confirmado! Sua conta agora é Premium!", Toast.LENGTH_LONG).show();
                        
                        // Aguardar um pouco e retornar
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // RESULT_OK tells a caller that started this screen for a result that
                            // the payment went through.
                            setResult(RESULT_OK);
                            finish();
                        }, 2000);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Se não conseguiu verificar, assumir que está ok
                setResult(RESULT_OK);
                // A failed subscription request also returns RESULT_OK and closes the screen, just
                // like a confirmed one.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing both handlers' callbacks stops polling, ticks and any queued expiry redirect
        // from running on a destroyed activity.
        super.onDestroy();
        stopStatusChecking();
        stopCountdown();
    }
}
