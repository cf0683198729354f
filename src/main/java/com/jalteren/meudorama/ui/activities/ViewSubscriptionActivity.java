/*
 * Shows the signed-in user's subscription screen. Profile image, name and login come from values
 * stored through PrefManager, while plan, status, dates, remaining time and a progress ring come
 * from an asynchronous server check. onCreate binds every view before calling the loaders, because
 * each loader writes straight into those fields. The server callback fills the text fields and
 * then calls updateTimeAndProgress, which parses the start and expiry strings with parseDateMulti.
 * The ring can be set twice: first from the dates, then replaced by the server's progress_percent
 * when that is present.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.ui.views.CircularProgressView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewSubscriptionActivity extends AppCompatActivity {

    private ImageView imageProfile;
    private TextView tvPlan, tvStatus, tvStarted, tvExpired;
    private TextView tvUsername, tvEmail, tvTimeRemainingDays, tvTimeRemainingHours;
    private Button btnRenewSubscription;
    /**
     * Every use of this view is preceded by a null check, so the screen still works if the layout
     * has no progress_ring.
     */
    private CircularProgressView progressRing;
    /**
     * Checked for null in setupPremiumCrownVisibility before it is shown or hidden.
     */
    private LinearLayout premiumTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_subscription);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Minha Assinatura");
        }
        // The toolbar's up arrow behaves like the system back action.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        imageProfile = findViewById(R.id.image_profile);
        tvPlan = findViewById(R.id.tv_plan);
        tvStatus = findViewById(R.id.tv_status);
        tvStarted = findViewById(R.id.tv_started);
        tvExpired = findViewById(R.id.tv_expired);
        tvUsername = findViewById(R.id.tv_username);
        tvEmail = findViewById(R.id.tv_email);
        tvTimeRemainingDays = findViewById(R.id.tv_time_remaining_days);
        tvTimeRemainingHours = findViewById(R.id.tv_time_remaining_hours);
        btnRenewSubscription = findViewById(R.id.btn_renew_subscription);
        premiumTag = findViewById(R.id.premium_tag);
        progressRing = findViewById(R.id.progress_ring);
        // fetchSubscription only starts the request; the subscription fields are filled later by
        // its callback, so they keep their layout defaults until then.
        loadUserImage();
        loadUserInfo();
        fetchSubscription();
        setupRenewButton();
        setupPremiumCrownVisibility();
    }

    private void loadUserImage() {
        PrefManager prefManager = new PrefManager(getApplicationContext());
        String imageUrl = prefManager.getString("IMAGE_USER");
        // A null or empty stored URL falls through to loading the placeholder drawable directly,
        // so the view never stays blank.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get()
                    .load(imageUrl)
                    .error(R.drawable.placeholder_profile)
                    .placeholder(R.drawable.placeholder_profile)
                    .into(imageProfile);
        } else {
            Picasso.get()
                    .load(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .placeholder(R.drawable.placeholder_profile)
                    .into(imageProfile);
        }
    }

    private void fetchSubscription() {
        PrefManager prefManager = new PrefManager(getApplicationContext());
        String idUser = prefManager.getString("ID_USER");
        // Without a stored user ID no request is sent; the user only sees a login prompt.
        if (idUser != null && !idUser.isEmpty()) {
            apiRest api = apiClient.getClient().create(apiRest.class);
            api.checkUserSubscription(idUser).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // An unsuccessful HTTP code or an empty body shows a generic error toast,
                    // while network or conversion failures go to onFailure with the exception
                    // message.
                    if (response.isSuccessful() && response.body() != null) {
                        JsonObject body = response.body();
                        // A missing or JSON null flag counts as no subscription.
                        boolean hasSub = body.has("has_subscription") && !body.get("has_subscription").isJsonNull() && body.get("has_subscription").getAsBoolean();
                        // With no subscription, the text fields get dashes and "Inativa", but the
                        // remaining-time views and the ring keep whatever they showed before.
                        if (!hasSub) {
                            tvPlan.setText("—");
                            tvStatus.setText("Inativa");
                            tvStarted.setText("—");
                            tvExpired.setText("—");
                            Toast.makeText(ViewSubscriptionActivity.this, "Você não possui assinatura ativa", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JsonObject sub = body.getAsJsonObject("subscription");
                        // Missing or JSON null fields become "—", which formatDate and
                        // parseDateMulti treat as absent.
                        String pack = sub.has("pack") && !sub.get("pack").isJsonNull() ? sub.get("pack").getAsString() : "—";
                        String status = sub.has("status") && !sub.get("status").isJsonNull() ? sub.get("status").getAsString() : "—";
                        String started = sub.has("started") && !sub.get("started").isJsonNull() ? sub.get("started").getAsString() : "—";
                        String expired = sub.has("expired") && !sub.get("expired").isJsonNull() ? sub.get("expired").getAsString() : "—";
                        String provider = sub.has("provider") && !sub.get("provider").isJsonNull() ? sub.get("provider").getAsString() : "—";
                        boolean isActive = sub.has("is_active") && !sub.get("is_active").isJsonNull() && sub.get("is_active").getAsBoolean();
                        if (!isActive) {
                            // Fall back to the textual status when the flag is missing or false
                            String s = status.toLowerCase(Locale.getDefault());
                            // The negation is tested first because "inativa" contains "ativa" and
                            // "inactive" contains "active". For example, "Inativa" stays inactive,
                            // and "ACTIVE", lowercased to "active", becomes active.
                            boolean negated = s.contains("inactiv") || s.contains("inativ");
                            if (!negated && (s.contains("active") || s.contains("ativa") || s.contains("ativo"))) {
                                isActive = true;
                            }
                        }
                        tvPlan.setText(pack);
                        tvStatus.setText(isActive ? "Ativa" : "Inativa");
                        tvStarted.setText(formatDate(started));
                        tvExpired.setText(formatDate(expired));
                        // Runs before the progress_percent block so that a server-supplied
                        // percentage, when present, replaces the ring value computed from the
                        // dates.
                        updateTimeAndProgress(started, expired);
                        // Any error reading progress_percent, such as a non-numeric value, is
                        // swallowed and leaves the date-based ring value in place.
                        try {
                            if (sub.has("progress_percent") && !sub.get("progress_percent").isJsonNull() && progressRing != null) {
                                float percent = (float) sub.get("progress_percent").getAsDouble();
                                // The server value is a percentage clamped into the ring's 0 to 1
                                // range: 42 gives 0.42, 150 gives 1.0 and -5 gives 0.
                                float normalized = Math.max(0f, Math.min(1f, percent / 100f));
                                progressRing.setProgress(normalized);
                            }
                        } catch (Exception ignored) {}
                    } else {
                        Toast.makeText(ViewSubscriptionActivity.this, "Erro ao carregar dados", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Toast.makeText(ViewSubscriptionActivity.this, "Falha: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Faça login para ver sua assinatura", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a server timestamp into day/month/year for display. The "T" form is tried first and
     * the space-separated form second. If neither parses, the input is returned unchanged, and a
     * missing value returns a dash.
     */
    private String formatDate(String value) {
        if (value == null || value.trim().isEmpty() || value.equals("—")) return "—";
        try {
            // Parsing and formatting both use the device time zone, so the displayed day matches
            // the day written in the string.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date d = in.parse(value);
            if (d == null) return value;
            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return out.format(d);
        } catch (ParseException e) {
            try {
                SimpleDateFormat fallback = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date d = fallback.parse(value);
                if (d == null) return value;
                SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                return out.format(d);
            } catch (ParseException ignored) {
                return value;
            }
        }
    }

    /**
     * The stored USERN_USER value is shown in the email field; placeholder text covers null or
     * empty values.
     */
    private void loadUserInfo() {
        PrefManager prefManager = new PrefManager(getApplicationContext());
        String userName = prefManager.getString("NAME_USER");
        String userUsername = prefManager.getString("USERN_USER");
        if (userName != null && !userName.isEmpty()) {
            tvUsername.setText(userName);
        } else {
            tvUsername.setText("Usuário");
        }
        if (userUsername != null && !userUsername.isEmpty()) {
            tvEmail.setText(userUsername);
        } else {
            tvEmail.setText("email@exemplo.com");
        }
    }

    private void setupRenewButton() {
        // Opens SubscriptionActivity on top of this screen, so back returns here.
        btnRenewSubscription.setOnClickListener(v -> {
            Intent intent = new Intent(ViewSubscriptionActivity.this, SubscriptionActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Fills the remaining-time pair and the ring from start and expiry strings. An unparsable
     * value, or an expiry not after the start, shows "--" and an empty ring.
     */
    private void updateTimeAndProgress(String startString, String expiredString) {
        // The order matters because SimpleDateFormat.parse accepts a matching prefix. If the plain
        // "T" pattern came first, it would match strings that carry an offset and silently drop
        // it.
        String[] possible = new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};
        // Timestamps without their own offset are read as São Paulo local time.
        TimeZone brt = TimeZone.getTimeZone("America/Sao_Paulo");
        Date now = new Date();
        java.util.Date d1 = parseDateMulti(startString, possible, brt);
        java.util.Date d2 = parseDateMulti(expiredString, possible, brt);
        if (d1 == null || d2 == null || !d2.after(d1)) {
            tvTimeRemainingDays.setText("--");
            tvTimeRemainingHours.setText("");
            if (progressRing != null) progressRing.setProgress(0f);
            return;
        }
        long totalMillis = d2.getTime() - d1.getTime();
        // Both spans are clamped at zero: before the start, elapsed is 0, and after expiry,
        // remaining is 0.
        long elapsedMillis = Math.max(0, now.getTime() - d1.getTime());
        long remainingMillis = Math.max(0, d2.getTime() - now.getTime());
        // Example: 90,000,000 ms remaining is 1 whole day (86,400,000 ms) plus 3,600,000 ms, which
        // is 1 hour, so the screen shows "1d" and "1h".
        long remDays = remainingMillis / (1000L * 60 * 60 * 24);
        long remHours = (remainingMillis % (1000L * 60 * 60 * 24)) / (1000L * 60 * 60);
        long remMinutes = (remainingMillis % (1000L * 60 * 60)) / (1000L * 60);
        if (remainingMillis <= 0) {
            tvTimeRemainingDays.setText("0");
            tvTimeRemainingHours.setText("Expirado");
        } else if (remDays > 0) {
            tvTimeRemainingDays.setText(remDays + "d");
            tvTimeRemainingHours.setText(remHours + "h");
        } else if (remHours > 0) {
            tvTimeRemainingDays.setText(remHours + "h");
            tvTimeRemainingHours.setText(remMinutes + "m");
        } else {
            // Under an hour the minutes are rounded up, so 90,000 ms (1.5 minutes) shows "2" with
            // "min". The floor of 1 keeps very small remainders from showing zero.
            long remainingMinutesCeil = (long) Math.ceil(remainingMillis / 60000.0);
            if (remainingMinutesCeil < 1) remainingMinutesCeil = 1;
            tvTimeRemainingDays.setText(String.valueOf(remainingMinutesCeil));
            tvTimeRemainingHours.setText("min");
        }
        // Progress is elapsed over total: 10 days into a 30-day span gives about 0.333. The clamp
        // keeps the result within 0 to 1.
        float progress = totalMillis > 0 ? (float) elapsedMillis / totalMillis : 0f;
        progress = Math.max(0f, Math.min(1f, progress));
        if (progressRing != null) progressRing.setProgress(progress);
    }

    /**
     * Tries each pattern in order with the device's default time zone and returns the first date
     * that parses. Returns null for null, blank or dash input, or when no pattern matches.
     */
    private Date parseDateMulti(String value, String[] patterns) {
        if (value == null || value.trim().isEmpty() || value.equals("—")) return null;
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.getDefault());
                return f.parse(value);
            } catch (Exception ignored) {}
        }
        return null;
    }

    private Date parseDateMulti(String value, String[] patterns, TimeZone tz) {
        if (value == null || value.trim().isEmpty() || value.equals("—")) return null;
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.getDefault());
                // Patterns carrying their own offset keep it; the rest use the given zone
                if (!p.contains("XXX") && !p.contains("'Z'")) {
                    f.setTimeZone(tz);
                }
                // The first pattern that parses wins, even if it matched only a prefix of the
                // string.
                return f.parse(value);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Shows days and hours until expiry, using only the space-separated format in the device time
     * zone. An expiry at or before now shows "0d" and "0h", and a parse failure or null input
     * shows "--" twice.
     */
    private void calculateTimeRemaining(String expiredString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date expiredDate = sdf.parse(expiredString);
            Date currentDate = new Date();
            if (expiredDate != null && expiredDate.after(currentDate)) {
                long diffMillis = expiredDate.getTime() - currentDate.getTime();
                // 86,400,000 fits in an int, so this divisor does not overflow before it meets the
                // long difference.
                long days = diffMillis / (24 * 60 * 60 * 1000);
                long hours = (diffMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                tvTimeRemainingDays.setText(days + "d");
                tvTimeRemainingHours.setText(hours + "h");
            } else {
                tvTimeRemainingDays.setText("0d");
                tvTimeRemainingHours.setText("0h");
            }
        } catch (Exception e) {
            tvTimeRemainingDays.setText("--");
            tvTimeRemainingHours.setText("--");
        }
    }

    /**
     * The tag is shown only when the stored SUBSCRIBED value is exactly "TRUE", case included.
     * Null or any other value hides it, independent of the server's answer on this screen.
     */
    private void setupPremiumCrownVisibility() {
        if (premiumTag == null) return;
        PrefManager pref = new PrefManager(getApplicationContext());
        String subscribed = pref.getString("SUBSCRIBED");
        if ("TRUE".equals(subscribed)) {
            premiumTag.setVisibility(View.VISIBLE);
        } else {
            premiumTag.setVisibility(View.GONE);
        }
    }
}
