/*
 * Signs in with e-mail and password. login checks the fields, disables the button and posts the
 * request. On a body with code 200, saveSession copies the returned values into PrefManager
 * through SESSION_KEYS, marks the session logged in and closes the screen. It opens HomeActivity
 * first when nothing lies beneath it in the task.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.ApiResponse;
import com.jalteren.meudorama.entity.ApiValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with e-mail and password and stores the session the other screens read (LOGGED "TRUE",
 * ID_USER, TOKEN_USER, NAME_USER, USERN_USER, IMAGE_USER, TYPE_USER, SALT_USER, SUBSCRIBED).
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Server value name -> PrefManager key.
     */
    private static final String[][] SESSION_KEYS = {
            {"id", "ID_USER"}, {"token", "TOKEN_USER"}, {"name", "NAME_USER"}, {"username", "USERN_USER"},
            {"image", "IMAGE_USER"}, {"type", "TYPE_USER"}, {"salt", "SALT_USER"}, {"subscribed", "SUBSCRIBED"}};

    /**
     * The layouts show field errors, and the edit texts hold the input.
     */
    private TextInputLayout textInputLayoutEmail;
    private TextInputEditText editTextEmail;
    private TextInputLayout textInputLayoutPassword;
    private TextInputEditText editTextPassword;
    /**
     * Disabled while a request is pending so repeated taps do not send duplicate logins. Both
     * callbacks enable it again.
     */
    private View buttonSignIn;
    private PrefManager prf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prf = new PrefManager(getApplicationContext());

        textInputLayoutEmail = findViewById(R.id.text_input_layout_activity_login_email);
        editTextEmail = findViewById(R.id.text_input_editor_text_activity_login_email);
        textInputLayoutPassword = findViewById(R.id.text_input_layout_activity_login_password);
        editTextPassword = findViewById(R.id.text_input_editor_text_activity_login_password);
        buttonSignIn = findViewById(R.id.relative_layout_email_login_signin);
        buttonSignIn.setOnClickListener(v -> login());
    }

    private void login() {
        // The e-mail is trimmed, but the password is sent exactly as typed.
        String email = editTextEmail.getText().toString().trim();
        String password = editTextPassword.getText().toString();
        // An empty or malformed address stops here with an error on the e-mail field.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            textInputLayoutEmail.setError(getString(R.string.error_mail_valide));
            editTextEmail.requestFocus();
            return;
        }
        // Clears an error shown by an earlier attempt.
        textInputLayoutEmail.setErrorEnabled(false);
        if (password.isEmpty()) {
            textInputLayoutPassword.setError(getString(R.string.error_short_value));
            editTextPassword.requestFocus();
            return;
        }
        textInputLayoutPassword.setErrorEnabled(false);

        buttonSignIn.setEnabled(false);
        apiRest api = apiClient.getClient().create(apiRest.class);
        api.login(email, password).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                buttonSignIn.setEnabled(true);
                // An HTTP error or a missing body only shows the generic server toast.
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(LoginActivity.this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
                } else if (response.body().getCode() != 200) {
                    textInputLayoutPassword.setError(response.body().getMessage());
                } else {
                    saveSession(response.body());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                buttonSignIn.setEnabled(true);
                Log.e("LoginActivity", "Login failed: " + t.getMessage());
                Toast.makeText(LoginActivity.this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveSession(ApiResponse resp) {
        if (resp.getValues() != null) {
            // Each returned value is matched against all eight pairs. For example {name "token",
            // value "abc"} stores TOKEN_USER "abc". Unlisted names are ignored, and a repeated
            // name overwrites the earlier value.
            for (ApiValue value : resp.getValues()) {
                for (String[] key : SESSION_KEYS) {
                    if (key[0].equals(value.getName())) {
                        prf.setString(key[1], value.getValue());
                    }
                }
            }
        }
        // Set even when no values came back, so the screens treat the user as logged in.
        prf.setString("LOGGED", "TRUE");
        Toast.makeText(this, resp.getMessage(), Toast.LENGTH_SHORT).show();
        // Callers that started this screen for a result get RESULT_OK.
        setResult(RESULT_OK);
        // Opened alone in its task (the session-expired redirect clears the task), it goes on home.
        if (isTaskRoot()) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }
}
