/*
 * Lets the signed-in user change their display name, profile picture and password, filling the
 * form from values in PrefManager and saving values the server returns back to it. submit() works
 * out which parts changed and validates only those. It then shows the shared ProgressDialog and
 * starts either a password change or a multipart profile update. When both changed, the password
 * callback calls the profile update once the password succeeds. A picked image is held as a URI
 * until submission, then copied into a cache file and uploaded through ProgressRequestBody, whose
 * callbacks move the dialog's progress bar.
 */
package com.jalteren.meudorama.ui.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.api.ProgressRequestBody;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.ApiResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the upload callbacks so that the ProgressRequestBody built in updateProfileApiCall()
 * reports its progress back to this activity's dialog.
 */
public class EditActivity extends AppCompatActivity implements ProgressRequestBody.UploadCallbacks {

    private ImageView imageViewBack;
    private CircleImageView imageViewProfilePicture;
    private TextView textViewChangeImage;
    private TextInputLayout textInputLayoutName;
    private TextInputEditText editTextName;
    private TextInputLayout textInputLayoutEmail;
    private TextInputEditText editTextEmail;
    private TextInputLayout textInputLayoutCurrentPassword;
    private TextInputEditText editTextCurrentPassword;
    private TextInputLayout textInputLayoutNewPassword;
    private TextInputEditText editTextNewPassword;
    private TextInputLayout textInputLayoutConfirmPassword;
    private TextInputEditText editTextConfirmPassword;
    private Button buttonUpdate;
    private LinearLayout premiumTag;

    /**
     * Name loaded from PrefManager at start. submit() compares the trimmed field text with it to
     * detect a change. The stored value itself is not trimmed, so a stored name with outer spaces
     * counts as changed even when the field is untouched.
     */
    private String initialName;

    /**
     * Store for the user's ID, token, name, email, image URL and subscription status. It is
     * created in onCreate only when extras exist, and every later method assumes it is set.
     */
    private PrefManager prf;
    /**
     * Read from the "id" extra. The API calls in this class take the user ID from PrefManager's
     * ID_USER instead.
     */
    private int userId;
    /**
     * One dialog shared by the whole update flow. Each step switches its style and message, and
     * whichever callback ends the flow dismisses it.
     */
    private ProgressDialog pd;

    /**
     * Registered in onCreate, because AndroidX requires result launchers to be registered before
     * the activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Stays null until the user picks an image, so a non-null value means the picture changed.
     * Nothing in this class resets it after a submit.
     */
    private Uri selectedImageUri;
    /**
     * Set by submit() and read again later, inside the password callback, to decide whether a
     * profile update must follow.
     */
    private boolean profileDataChanged = false; // Flag para verificar se nome ou imagem mudaram

    /**
     * Everything after reading the extras depends on the call order: views must exist before
     * listeners and data are attached, and prf must exist before loadUserData() and the premium
     * check read from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without "id" still gets
            // past this point.
            userId = extras.getInt("id");

            prf = new PrefManager(getApplicationContext());
            initPhotoPicker();
            initView();
            initAction();
            loadUserData();
            setupPremiumCrownVisibility();
        } else {
            // Without extras nothing is initialised, so the activity closes at once rather than
            // showing an empty form.
            Toasty.error(this, "Erro ao carregar perfil.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initPhotoPicker() {
        // PickVisualMedia hands back null when the user cancels the picker, which leaves the
        // previous selection untouched.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                Log.d("EditActivity", "Imagem selecionada: " + uri);
                selectedImageUri = uri; // Salva a URI para uso posterior na submissão
                // Only a preview is drawn here. The upload later reads the bytes again from the
                // saved URI, not from the ImageView.
                Picasso.get()
                        .load(uri)
                        .error(R.drawable.placeholder_profile) // Placeholder se a URI for inválida
                        .placeholder(R.drawable.placeholder_profile) // Placeholder enquanto carrega
                        .into(imageViewProfilePicture);
            } else {
                Log.d("EditActivity", "Nenhuma imagem selecionada");
            }
        });
    }

    // Validação específica para os campos de senha
    private boolean validatePasswords() {
        // All three values are trimmed, so a field of spaces counts as empty and length is
        // measured without outer spaces. For example, " abc12 " becomes "abc12", length 5, and
        // fails the minimum of 6.
        String currentPassword = editTextCurrentPassword.getText().toString().trim();
        String newPassword = editTextNewPassword.getText().toString().trim();
        String confirmPassword = editTextConfirmPassword.getText().toString().trim();

        // A senha atual é obrigatória para alterar a senha
        if (currentPassword.isEmpty()) {
            textInputLayoutCurrentPassword.setError("Senha atual é obrigatória para alterar");
            requestFocus(editTextCurrentPassword);
            return false;
        } else {
            textInputLayoutCurrentPassword.setErrorEnabled(false);
        }

        if (newPassword.isEmpty()) {
            textInputLayoutNewPassword.setError("Nova senha não pode estar vazia");
            requestFocus(editTextNewPassword);
            return false;
        } else {
            textInputLayoutNewPassword.setErrorEnabled(false);
        }

        // Both the emptiness and length checks set the error on the new-password layout, so
        // passing both clears it.
        if (newPassword.length() < 6) {
            textInputLayoutNewPassword.setError("⚠️ Senha muito curta! Digite pelo menos 6 caracteres para maior segurança");
            requestFocus(editTextNewPassword);
            return false;
        } else {
            textInputLayoutNewPassword.setErrorEnabled(false);
        }

        // The comparison uses the trimmed strings, so "abc123" and "abc123 " count as matching.
        if (!newPassword.equals(confirmPassword)) {
            textInputLayoutConfirmPassword.setError("As senhas não coincidem");
            requestFocus(editTextConfirmPassword);
            return false;
        } else {
            textInputLayoutConfirmPassword.setErrorEnabled(false);
        }
        return true;
    }

    // Validação específica para o campo Nome
    private boolean validateName() {
        // Both checks use the trimmed text, the name that is sent. For example, " ab " is length 2
        // and fails.
        if (editTextName.getText().toString().trim().isEmpty() || editTextName.getText().toString().trim().length() < 3) {
            textInputLayoutName.setError(getString(R.string.error_short_value));
            requestFocus(editTextName);
            return false;
        } else {
            textInputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The window is switched to keep the soft keyboard visible only when the view actually
     * accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The ids used here must exist in activity_edit, because the other methods use these fields
     * without null checks, except for premiumTag.
     */
    private void initView() {
        imageViewProfilePicture = findViewById(R.id.image_view_edit_profile_picture);
        textViewChangeImage = findViewById(R.id.text_view_edit_change_image);
        textInputLayoutName = findViewById(R.id.text_input_layout_edit_name);
        editTextName = findViewById(R.id.edit_text_edit_name);
        textInputLayoutEmail = findViewById(R.id.text_input_layout_edit_email);
        editTextEmail = findViewById(R.id.edit_text_edit_email);
        textInputLayoutCurrentPassword = findViewById(R.id.text_input_layout_edit_current_password);
        editTextCurrentPassword = findViewById(R.id.edit_text_edit_current_password);
        textInputLayoutNewPassword = findViewById(R.id.text_input_layout_edit_new_password);
        editTextNewPassword = findViewById(R.id.edit_text_edit_new_password);
        textInputLayoutConfirmPassword = findViewById(R.id.text_input_layout_edit_confirm_password);
        editTextConfirmPassword = findViewById(R.id.edit_text_edit_confirm_password);
        buttonUpdate = findViewById(R.id.button_edit_update);
        imageViewBack = findViewById(R.id.image_view_edit_activity_back);
        premiumTag = findViewById(R.id.premium_tag);

        // The dialog is not cancelable, so the user cannot dismiss it while a request is running.
        // submit() and both API methods reset its style and message before showing it.
        pd = new ProgressDialog(this);
        pd.setMessage("Atualizando informações...");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
    }

    private void initAction() {
        // Each tap validates again from the current field contents. Nothing prevents a second
        // submit, except that the dialog covers the screen while it is shown.
        buttonUpdate.setOnClickListener(view -> submit());
        textViewChangeImage.setOnClickListener(view -> selectImage());
        // The back arrow behaves like the system back action.
        imageViewBack.setOnClickListener(view -> onBackPressed());
    }

    private void submit() {

        String currentPassword = editTextCurrentPassword.getText().toString().trim();
        String newPassword = editTextNewPassword.getText().toString().trim();
        String confirmPassword = editTextConfirmPassword.getText().toString().trim();
        String currentName = editTextName.getText().toString().trim();

        // Filling any one of the three password fields makes the whole password block required,
        // because validatePasswords() then checks all three.
        boolean passwordFieldsAreNotEmpty = !currentPassword.isEmpty() || !newPassword.isEmpty() || !confirmPassword.isEmpty();

        boolean nameHasChanged = !currentName.equals(initialName);
        boolean imageHasChanged = selectedImageUri != null;

        // Stored in the field rather than kept local, because the password callback reads it after
        // this method has returned.
        profileDataChanged = nameHasChanged || imageHasChanged;

        // Valida o nome apenas se o usuário alterou nome ou imagem
        if (profileDataChanged) {
            if (!validateName()) {
                return;
            }
        }

        // Valida as senhas se o usuário preencheu os campos de senha
        if (passwordFieldsAreNotEmpty) {
            if (!validatePasswords()) {
                return;
            }
        }

        // Se nenhum dado mudou, não faz nada
        if (!profileDataChanged && !passwordFieldsAreNotEmpty) {
            Toasty.info(this, "Nenhuma alteração detectada.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Se tudo estiver validado, inicia o processo de atualização
        pd.setMessage("Atualizando...");
        // The style must be set before show(): a profile-only update needs the bar for the upload.
        pd.setProgressStyle(passwordFieldsAreNotEmpty ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        pd.show();

        // Only one request starts here. A combined change is finished by the password callback,
        // which calls updateProfileApiCall() only after the password succeeds.
        if (passwordFieldsAreNotEmpty) {
            // Se houver alteração de senha, começa por ela.
            // Se a alteração de perfil também ocorreu, changePasswordApiCall() irá chamar updateProfileApiCall() depois.
            changePasswordApiCall(currentPassword, newPassword);
        } else if (profileDataChanged) {
            // Se só o perfil mudou, atualiza e finaliza.
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Atualizando perfil...");
            updateProfileApiCall();
        }
    }

    /**
     * Reads the name, email and image URL saved in PrefManager under NAME_USER, USERN_USER and
     * IMAGE_USER. submit() later sends only the name and the image, never the email.
     */
    private void loadUserData() {
        initialName = prf.getString("NAME_USER");
        String currentEmail = prf.getString("USERN_USER");
        String currentImageUrl = prf.getString("IMAGE_USER");

        editTextName.setText(initialName);
        editTextEmail.setText(currentEmail);

        // A null or empty stored URL loads the placeholder drawable directly instead of asking
        // Picasso for a URL.
        if (currentImageUrl != null && !currentImageUrl.isEmpty()) {
            Picasso.get()
                    .load(currentImageUrl)
                    .error(R.drawable.placeholder_profile)
                    .placeholder(R.drawable.placeholder_profile)
                    .into(imageViewProfilePicture);
        } else {
            Picasso.get()
                    .load(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .placeholder(R.drawable.placeholder_profile)
                    .into(imageViewProfilePicture);
        }
    }

    private void selectImage() {
        // ImageOnly limits the picker to images. The result is delivered to the callback
        // registered in initPhotoPicker().
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Can be called from submit() with the dialog already shown or from the password callback, and
     * it shows the dialog itself only if it is not yet visible. It prepares an optional image
     * part, sends ID, token and name, then updates PrefManager from the reply.
     */
    public void updateProfileApiCall() {
        if (!pd.isShowing()) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Atualizando perfil...");
            pd.show();
        }

        String idUser = prf.getString("ID_USER");
        // Read from PrefManager at call time. After a combined change, it picks up the token the
        // password callback has just saved.
        String token = prf.getString("TOKEN_USER"); // Token de autenticação da API
        // The name is sent with every profile update, even when only the picture changed.
        String currentNameForApi = editTextName.getText().toString().trim();
        Log.d("EditActivity", "Preparando updateProfileApiCall. Enviando key_ser para ID: " + idUser);

        // Stays null when no image was picked or the URI could not be opened. The request then
        // goes out with the name only.
        MultipartBody.Part fileToUpload = null;
        // The picked URI is copied into a cache file because ProgressRequestBody takes a File. The
        // timestamp gives each upload its own file name; the copy is deleted when the call ends.
        File file = new File(getCacheDir(), "profile_image_" + System.currentTimeMillis() + ".jpg");
        if (selectedImageUri != null) {
            try {
                // A null stream skips the image part without an error, and the request still
                // proceeds.
                InputStream input = getContentResolver().openInputStream(selectedImageUri);
                if (input != null) {
                    // The size is counted by reading the stream, as available() need not be the
                    // file size. Integer division rounds down. For example, 21,000,000 bytes /
                    // 1,048,576 = 20, so it passes the "> 20" check.
                    long fileSize = 0;
                    byte[] probe = new byte[8192];
                    for (int n; (n = input.read(probe)) != -1; ) fileSize += n;
                    long fileSizeInMB = fileSize / (1024 * 1024);
                    // An oversized image stops everything: the dialog closes and no request is
                    // sent.
                    if (fileSizeInMB > 20) {
                        Toasty.error(getApplicationContext(), "Tamanho máximo do arquivo permitido: 20MB", Toast.LENGTH_LONG).show();
                        pd.dismiss();
                        input.close();
                        return;
                    }
                    input.close();

                    // The first stream was used up by the size count, so the URI is opened again
                    // for the copy.
                    input = getContentResolver().openInputStream(selectedImageUri);
                    FileOutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies the image in 1024-byte chunks until read() signals the end of the
                    // stream.
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    output.close();
                    input.close();

                    Log.v("SIZE", file.getName() + " Size: " + fileSizeInMB + "MB");
                    // Passing this activity makes the body report progress through
                    // onProgressUpdate, onError and onFinish while OkHttp writes it.
                    ProgressRequestBody fileBody = new ProgressRequestBody(file, this);
                    // The server receives the image under the form field "uploaded_file", with the
                    // cache file's name.
                    fileToUpload = MultipartBody.Part.createFormData("uploaded_file", file.getName(), fileBody);
                }
            } catch (Exception e) {
                Log.e("EditActivity", "Erro ao processar imagem: " + e.getMessage());
                Toasty.error(getApplicationContext(), "Erro ao processar imagem", Toast.LENGTH_LONG).show();
                pd.dismiss();
                return;
            }
        }

        apiRest api = apiClient.getClient().create(com.jalteren.meudorama.api.apiRest.class);
        // Sent as multipart. The stored ID string must parse as an integer here.
        Call<ApiResponse> call = api.editProfile(
                fileToUpload,
                Integer.parseInt(idUser),
                token,
                currentNameForApi
        );

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The dialog is dismissed and the cache copy deleted before the outcome is
                // checked, so both happen on success and on error.
                pd.dismiss();
                file.delete();
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse resp = response.body();
                    // The body carries its own status code apart from HTTP status, so a successful
                    // HTTP reply can still be an application error.
                    if (resp.getCode() == 200) {
                        Toasty.success(getApplication(), "Perfil atualizado com sucesso!", Toast.LENGTH_LONG, true).show();

                        // Itera pelos values para pegar o nome e a URL da imagem
                        if (resp.getValues() != null) {
                            for (int i = 0; i < resp.getValues().size(); i++) {
                                if (resp.getValues().get(i).getName().equals("name")) {
                                    String newName = resp.getValues().get(i).getValue();
                                    if (newName != null && !newName.isEmpty()) {
                                        prf.setString("NAME_USER", newName); // Atualiza o nome no PrefManager
                                    }
                                }
                                if (resp.getValues().get(i).getName().equals("url")) {
                                    String newImageUrl = resp.getValues().get(i).getValue();
                                    if (newImageUrl != null && !newImageUrl.isEmpty()) {
                                        prf.setString("IMAGE_USER", newImageUrl); // Atualiza a URL da imagem no PrefManager
                                    }
                                }
                            }
                        } else {
                            // Without values, the name that was sent is stored and the saved image
                            // URL stays as it was.
                            prf.setString("NAME_USER", currentNameForApi);
                        }
                        // The activity closes only on success. On any error it stays open with the
                        // fields as typed, so the user can try again.
                        finish(); // Fecha a activity
                    } else {
                        // The server's message is shown when present, otherwise the generic error
                        // string.
                        String errorMessage = resp.getMessage() != null ? resp.getMessage() : getString(R.string.error_server);
                        Toasty.error(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toasty.error(getApplication(), getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network or conversion failure: the same cleanup as a response, then a generic
                // error.
                pd.dismiss();
                file.delete();
                Toasty.error(getApplication(), getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
                Log.e("EditProfileError", "API Call Failed: " + t.getMessage());
            }
        });
    }

    /**
     * Sends ID_USER with the old and new passwords. On success it stores any new token and either
     * finishes or hands over to updateProfileApiCall(), depending on profileDataChanged.
     */
    public void changePasswordApiCall(String oldPassword, String newPassword) {
        if (!pd.isShowing()) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Atualizando perfil...");
            pd.show();
        }

        // A new service is created on each call in the same way as in updateProfileApiCall().
        apiRest api = apiClient.getClient().create(com.jalteren.meudorama.api.apiRest.class);
        Call<ApiResponse> call = api.changePassword(
                prf.getString("ID_USER"), // Usa o ID do usuário logado
                oldPassword,
                newPassword
        );

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.d("EditActivity", "changePasswordApiCall - onResponse chamado.");

                if (response.isSuccessful() && response.body() != null) {
                    Log.d("EditActivity", "changePasswordApiCall - Resposta recebida com sucesso: " + response.code());
                    ApiResponse resp = response.body();

                    // Tratar os códigos de resposta da API
                    if (resp.getCode() == 200) {
                        Log.d("EditActivity", "changePasswordApiCall - Código 200 (Sucesso) recebido.");
                        // Sucesso na alteração de senha
                        if (resp.getValues() != null) {
                            Log.d("EditActivity", "changePasswordApiCall - Processando 'values' da resposta.");
                            for (int i = 0; i < resp.getValues().size(); i++) {
                                // The server may issue a new token after the password change.
                                // Saving it before the profile update matters because that call
                                // reads TOKEN_USER from PrefManager.
                                if (resp.getValues().get(i).getName().equals("token")) {
                                    Log.d("EditActivity", "changePasswordApiCall - Campo 'token' encontrado em 'values'.");
                                    String newToken = resp.getValues().get(i).getValue();
                                    if (newToken != null && !newToken.isEmpty()) {
                                        prf.setString("TOKEN_USER", newToken);
                                        Log.d("EditActivity", "changePasswordApiCall - TOKEN_USER atualizado no PrefManager.");
                                    } else {
                                        Log.w("EditActivity", "changePasswordApiCall - Novo token recebido era nulo ou vazio.");
                                    }
                                }
                            }
                        } else {
                            Log.w("EditActivity", "changePasswordApiCall - Resposta 200 mas 'values' era nulo.");
                        }

                        // Após alterar a senha, se o perfil também foi alterado, atualiza o perfil
                        if (profileDataChanged) {
                            // The password is changed: a retry of a failed profile update must not resend it.
                            editTextCurrentPassword.setText("");
                            editTextNewPassword.setText("");
                            editTextConfirmPassword.setText("");
                            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Volta para horizontal
                            pd.setMessage("Atualizando perfil...");
                            updateProfileApiCall(); // Chama a atualização de perfil
                        } else {
                            // Se só a senha mudou, finaliza a atividade aqui
                            pd.dismiss();
                            Toasty.success(getApplication(), "Senha alterada com sucesso!", Toast.LENGTH_LONG, true).show();
                            // Limpar campos de senha
                            editTextCurrentPassword.setText("");
                            editTextNewPassword.setText("");
                            editTextConfirmPassword.setText("");
                            finish(); // Fecha a activity
                        }

                    } else {
                        // Tratar códigos de erro específicos da API
                        Log.w("EditActivity", "changePasswordApiCall - Código de erro recebido: " + resp.getCode() + " Mensagem: " + resp.getMessage());
                        pd.dismiss(); // Dismiss o ProgressDialog em caso de erro
                        String errorMessage = resp.getMessage() != null ? resp.getMessage() : "Erro ao alterar senha.";
                        // The server's message is matched case-insensitively for this phrase. On a
                        // match the error is shown inline on the current-password field instead of
                        // as a toast.
                        if (errorMessage.toLowerCase().contains("old password incorrect")) {
                            textInputLayoutCurrentPassword.setError("Senha atual incorreta");
                            requestFocus(editTextCurrentPassword);
                        } else {
                            Toasty.error(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Resposta HTTP não bem sucedida ou corpo nulo
                    Log.e("EditActivity", "changePasswordApiCall - Resposta NÃO BEM SUCEDIDA ou corpo nulo. Código HTTP: " + response.code());
                    // An HTTP error or an empty body is reported with the generic server error
                    // string.
                    pd.dismiss(); // Dismiss o ProgressDialog
                    Toasty.error(getApplication(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e("EditActivity", "changePasswordApiCall - onFailure chamado.", t);
                // On failure the fields keep their contents, so the user can submit again without
                // retyping.
                pd.dismiss(); // Dismiss o ProgressDialog
                Toasty.error(getApplication(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
                Log.e("ChangePasswordError", "API Call Failed: " + t.getMessage());
            }
        });
    }

    /**
     * Called by ProgressRequestBody during the upload. Updates are ignored unless the dialog is
     * showing. The value only appears as a bar in horizontal style.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        if (pd != null && pd.isShowing()) {
            pd.setProgress(percentage);
        }
    }

    /**
     * Closes the dialog and shows an upload error. The Retrofit callback of the same request may
     * still run afterwards.
     */
    @Override
    public void onError() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        Toasty.error(this, "Erro ao enviar imagem.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the bar to full when the body has finished writing. The dialog stays up until the
     * Retrofit callback dismisses it.
     */
    @Override
    public void onFinish() {
        if (pd != null && pd.isShowing()) {
            pd.setProgress(100);
        }
    }

    /**
     * Forwards the resume to the shared ad manager, paired with the pause forwarded in onPause().
     */
    @Override
    protected void onResume() {
        super.onResume();
        UniversalAdManager.getInstance().onResume(this);
    }

    /**
     * Mostra a tag premium quando o status de assinatura salvo no PrefManager é "TRUE".
     */
    private void setupPremiumCrownVisibility() {
        // The value is compared with the "TRUE" literal on the left, so a missing (null) status
        // simply hides the tag.
        String premiumStatus = prf.getString("SUBSCRIBED");

        // findViewById returns null when the layout has no premium_tag view, and this check skips
        // the tag in that case.
        if (premiumTag != null) {
            if ("TRUE".equals(premiumStatus)) {
                premiumTag.setVisibility(View.VISIBLE);
            } else {
                premiumTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets the ad manager pause its work for this activity. It pairs with the call in onResume().
     */
    @Override
    protected void onPause() {
        super.onPause();
        UniversalAdManager.getInstance().onPause(this);
    }
}
