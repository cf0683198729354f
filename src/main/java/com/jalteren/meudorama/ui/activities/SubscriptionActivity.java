/*
 * Lists subscription plans fetched from the REST API and starts payment for the plan the user
 * taps. onCreate sets up the toolbar and a RecyclerView whose PlanAdapter shares planList, and
 * loadPlans then fills that list asynchronously. When a plan is tapped, onPlanSelected opens
 * StripeActivity if PaymentUtil reports payments available. Otherwise it asks the server for a PIX
 * charge using the stored user token and opens PixPaymentActivity for a result. A 404 on that call
 * clears the session and sends the user to login, and a returned payment closes this screen only
 * when the stored SUBSCRIBED value is "TRUE".
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.PixResponse;
import com.jalteren.meudorama.entity.Plan;
import com.jalteren.meudorama.ui.adapters.OnPlanSelectedListener;
import com.jalteren.meudorama.ui.adapters.PlanAdapter;
import com.jalteren.meudorama.utils.PaymentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionActivity extends AppCompatActivity implements OnPlanSelectedListener {

    /**
     * Ties the startActivityForResult call for PixPaymentActivity to its check in
     * onActivityResult. Any value works as long as the two uses match.
     */
    private static final int REQUEST_PIX_PAYMENT = 1001;
    
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private PlanAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so loadPlans changes it in place with clear
     * and addAll instead of assigning a new list.
     */
    private List<Plan> planList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        initViews();
        initActions();
        loadPlans();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view_plans);
        
        setSupportActionBar(toolbar);
        // getSupportActionBar() is only set after setSupportActionBar on the previous line, so
        // these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Selecione um Plano");
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passing this as the OnPlanSelectedListener routes each plan tap back to onPlanSelected.
        adapter = new PlanAdapter(planList, this);
        recyclerView.setAdapter(adapter);
    }

    private void initActions() {
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void loadPlans() {
        // The spinner stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        apiRest apiService = apiClient.getClient().create(apiRest.class);
        Call<List<Plan>> call = apiService.getPlans();

        // Retrofit on Android delivers these callbacks on the main thread, so the views and the
        // adapter are updated directly.
        call.enqueue(new Callback<List<Plan>>() {
            @Override
            public void onResponse(Call<List<Plan>> call, Response<List<Plan>> response) {
                progressBar.setVisibility(View.GONE);
                // A 2xx response with no body counts as a failure. An empty list simply leaves the
                // RecyclerView blank.
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first keeps a repeated load from duplicating plans.
                    planList.clear();
                    planList.addAll(response.body());
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(SubscriptionActivity.this, "Falha ao carregar planos.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Plan>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SubscriptionActivity.this, "Erro: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPlanSelected(Plan plan) {
        // Card payment (StripeActivity) is offered only while the payment systems are on.
        if (PaymentUtil.isPaymentAvailable()) {
            // The price is formatted with the device locale. For example, 19.9 becomes "R$ 19,90"
            // on a pt-BR device and "R$ 19.90" on an en-US device.
            startActivity(new Intent(this, StripeActivity.class).putExtra("plan", plan.getId()).putExtra("name", plan.getTitle())
                    .putExtra("price", String.format(Locale.getDefault(), "R$ %.2f", plan.getPrice())));
            // The early return keeps a PIX charge from also being created when card payment is
            // offered.
            return;
        }
        // Verifica se o token do usuário é válido; o servidor decide de qualquer forma
        if (!isTokenValid()) {
            Log.w("SubscriptionActivity", "Token considerado inválido pelo formato. Tentando mesmo assim...");
        }
        
        // Gerar pagamento PIX diretamente
        generatePixPayment(plan);
    }

    /**
     * Verifica se o token do usuário é válido baseado no formato
     */
    private boolean isTokenValid() {
        // Logs the stored session details, then defers to PrefManager's own format check.
        PrefManager prefManager = new PrefManager(this);
        
        // Debug da sessão
        Log.d("SubscriptionActivity", "=== VALIDAÇÃO DE TOKEN ===");
        Log.d("SubscriptionActivity", prefManager.getSessionDebugInfo());
        
        return prefManager.isTokenValid();
    }
    
    /**
     * Gera o pagamento PIX via API
     */
    private void generatePixPayment(Plan plan) {
        // The spinner is shown before the token checks, so every early exit below must hide it
        // again, as the missing-token branch does.
        progressBar.setVisibility(View.VISIBLE);
        
        PrefManager prefManager = new PrefManager(this);
        String token = prefManager.getString("TOKEN_USER");
        String userId = prefManager.getString("ID_USER");
        String userName = prefManager.getString("NAME_USER");
        
        // Verificar se o token existe
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Erro: Token de usuário não encontrado. Faça login novamente.", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            redirectToLogin();
            return;
        }
        
        // Verificar se o token parece válido
        if (!prefManager.isTokenValid()) {
            Toast.makeText(this, "Verificando compatibilidade do token...", Toast.LENGTH_SHORT).show();
            Log.i("SubscriptionActivity", "Token com formato não padrão, tentando validar com o servidor...");
            // Não bloqueamos aqui - deixamos o servidor validar
        }
        
        apiRest apiService = apiClient.getClient().create(apiRest.class);
        Call<PixResponse> call = apiService.generatePix(token, plan.getId());
        
        call.enqueue(new Callback<PixResponse>() {
            @Override
            public void onResponse(Call<PixResponse> call, Response<PixResponse> response) {
                progressBar.setVisibility(View.GONE);
                
                Log.d("SubscriptionActivity", "PIX Response Code: " + response.code());
                // Retrofit fills errorBody only for non-2xx responses. Its stream can be read only
                // once, and it is read here just for logging, where any IOException is caught.
                if (response.errorBody() != null) {
                    try {
                        String errorBody = response.errorBody().string();
                        Log.d("SubscriptionActivity", "PIX Error Body: " + errorBody);
                    } catch (Exception e) {
                        Log.e("SubscriptionActivity", "Erro ao ler error body", e);
                    }
                }
                
                // There are three outcomes: a 2xx response with a body, a 404 that is treated as a
                // rejected token, and any other status.
                if (response.isSuccessful() && response.body() != null) {
                    PixResponse pixResponse = response.body();
                    // A 2xx response can still carry a failure flag, in which case the server's
                    // message is shown and no payment screen opens.
                    if (pixResponse.isSuccess()) {
                        Log.i("SubscriptionActivity", "PIX gerado com sucesso! Token funcionou.");
                        
                        // Abrir tela de pagamento PIX
                        Intent intent = new Intent(SubscriptionActivity.this, PixPaymentActivity.class);
                        // Putting the response into the Intent compiles only because PixResponse
                        // is Serializable or Parcelable.
                        intent.putExtra("pix_response", pixResponse);
                        startActivityForResult(intent, REQUEST_PIX_PAYMENT);
                    } else {
                        // Erro retornado pela API
                        String errorMsg = pixResponse.getMessage();
                        Log.e("SubscriptionActivity", "PIX Error: " + errorMsg);
                        Toast.makeText(SubscriptionActivity.this, 
                                    "Erro: " + errorMsg, Toast.LENGTH_LONG).show();
                    }
                } else if (response.code() == 404) {
                    // Token expirado/inválido - limpar sessão e redirecionar para login
                    Log.e("SubscriptionActivity", "Token rejeitado pelo servidor (404). Limpando sessão e forçando novo login.");
                    Toast.makeText(SubscriptionActivity.this, 
                                "Seu token de acesso expirou ou é inválido.\n" +
                                "Você será redirecionado para fazer login novamente.", Toast.LENGTH_LONG).show();
                    
                    // The session is cleared before redirectToLogin, which finishes this activity,
                    // so the login screen starts without the rejected token.
                    clearUserSession();
                    // Redirecionar para tela de login
                    redirectToLogin();
                } else {
                    // Outros erros HTTP
                    Log.e("SubscriptionActivity", "Erro HTTP: " + response.code());
                    // For any other status, for example a 500, the numeric code is shown so the
                    // user can retry or log in again.
                    Toast.makeText(SubscriptionActivity.this, 
                                "Falha ao gerar pagamento PIX.\n" +
                                "Código de erro: " + response.code() + "\n" +
                                "Tente novamente ou faça login novamente.", Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onFailure(Call<PixResponse> call, Throwable t) {
                // On a network or conversion failure the session is kept, and the plan list stays
                // open for another try.
                progressBar.setVisibility(View.GONE);
                Log.e("SubscriptionActivity", "Erro de comunicação PIX: " + t.getMessage());
                Toast.makeText(SubscriptionActivity.this, 
                            "Erro de conexão: " + t.getMessage() + "\n" +
                            "Verifique sua internet e tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Limpa os dados do usuário quando o token expira
     */
    private void clearUserSession() {
        PrefManager prefManager = new PrefManager(this);
        prefManager.clearUserSession();
        Log.d("SubscriptionActivity", "Sessão do usuário limpa devido a token inválido");
    }

    /**
     * Redireciona para a tela de login
     */
    private void redirectToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK makes login the root of a fresh task, so Back cannot
        // return to this screen or to the activities below it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_PIX_PAYMENT) {
            if (resultCode == RESULT_OK) {
                Log.i("SubscriptionActivity", "Pagamento PIX confirmado - voltando da PixPaymentActivity");
                
                // Verificar se realmente foi confirmado
                PrefManager prefManager = new PrefManager(this);
                String subscribed = prefManager.getString("SUBSCRIBED");
                
                // The comparison is case-sensitive, so only the exact string "TRUE" counts as a
                // confirmed subscription.
                if (subscribed.equals("TRUE")) {
                    // Pagamento confirmado - fechar SubscriptionActivity
                    Toast.makeText(this, "✅ Pagamento confirmado! Sua conta agora é Premium!", Toast.LENGTH_LONG).show();
                    
                    // Retornar resultado para a tela que abriu esta
                    Intent result = new Intent();
                    // The extra and RESULT_OK tell whichever screen opened this one that the
                    // subscription went through.
                    result.putExtra("subscription_completed", true);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    // Ainda não aprovado - mensagem de aguardo
                    Toast.makeText(this, "Pagamento em processamento. Aguarde alguns segundos...", Toast.LENGTH_SHORT).show();
                }
            } else {
                // RESULT_CANCELED, or any other code, leaves the plan list showing so another plan
                // can be picked.
                Log.i("SubscriptionActivity", "Pagamento PIX não confirmado ou cancelado");
                // Usuário cancelou ou houve erro - permanecer na tela de planos
            }
        }
    }
}
