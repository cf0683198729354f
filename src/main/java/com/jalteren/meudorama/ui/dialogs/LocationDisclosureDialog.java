/*
 * Shows a non-cancellable explanation of location use and records acceptance in private
 * SharedPreferences. showIfNeeded checks shouldShow and either opens the dialog or reports
 * acceptance straight away. In the dialog, Accept stores the accepted flag and current disclosure
 * version before notifying, and Decline only closes and notifies. Learn more opens a web page and
 * leaves the dialog up. Raising CURRENT_DISCLOSURE_VERSION makes users who accepted a lower
 * version see it again.
 */
package com.jalteren.meudorama.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.jalteren.meudorama.R;

/**
 * Dialog de disclosure explicando como o app usa a localização
 */
public class LocationDisclosureDialog extends Dialog {

    private static final String PREFS_NAME = "location_disclosure_prefs";
    private static final String KEY_SHOWN = "disclosure_shown";
    private static final String KEY_ACCEPTED = "disclosure_accepted";
    private static final String KEY_VERSION_SHOWN = "disclosure_version";

    /**
     * Stored by markAsAccepted; a stored value below this makes shouldShow return true, e.g. an
     * acceptance saved as 1 is shown again while this is 2.
     */
    private static final int CURRENT_DISCLOSURE_VERSION = 2;

    /**
     * May stay null; each button checks it before calling.
     */
    private OnDisclosureListener listener;

    public interface OnDisclosureListener {
        void onAccepted();
        void onDeclined();
        void onLearnMore();
    }

    public LocationDisclosureDialog(@NonNull Context context) {
        super(context);
    }

    public void setOnDisclosureListener(OnDisclosureListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_location_disclosure);

        // Configurar o dialog
        if (getWindow() != null) {
            // The transparent window background lets the layout's own background show; the width
            // fills the screen and the height wraps the content.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Não permitir fechar sem ação
        setCanceledOnTouchOutside(false);
        // With back and outside taps disabled, only Accept and Decline close the dialog.
        setCancelable(false);

        setupButtons();
    }

    private void setupButtons() {
        // Runs from onCreate after setContentView, so these lookups find the inflated buttons.
        Button buttonAccept = findViewById(R.id.btn_accept);
        Button buttonDecline = findViewById(R.id.btn_decline);
        Button buttonLearnMore = findViewById(R.id.btn_learn_more);

        buttonAccept.setOnClickListener(v -> {
            // Saved before the listener runs, so a shouldShow call made from onAccepted already
            // returns false; apply() updates the in-memory values at once and writes to disk
            // later.
            markAsAccepted(getContext());
            dismiss();
            if (listener != null) listener.onAccepted();
        });

        buttonDecline.setOnClickListener(v -> {
            // Nothing is stored, so shouldShow stays true and the dialog appears again on the next
            // showIfNeeded.
            dismiss();
            if (listener != null) listener.onDeclined();
        });

        buttonLearnMore.setOnClickListener(v -> {
            // Abrir página web com mais informações
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://learn-more.example/"));
                // A failure to start the viewer, such as no app able to handle it, is only
                // printed; onLearnMore still fires and the dialog stays open.
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) listener.onLearnMore();
        });
    }

    /**
     * Verifica se o disclosure deve ser mostrado
     * @return true se a versão mostrada for anterior à atual ou se não foi aceito
     */
    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The defaults of 0 and false make a fresh install show the dialog. markAsAccepted writes
        // both values together, so the dialog keeps showing until it is accepted under the current
        // version.
        int shownVersion = prefs.getInt(KEY_VERSION_SHOWN, 0);
        boolean accepted = prefs.getBoolean(KEY_ACCEPTED, false);

        // Mostrar se: nunca foi mostrado OU versão mudou OU não foi aceito
        return shownVersion < CURRENT_DISCLOSURE_VERSION || !accepted;
    }

    /**
     * Marca o disclosure como aceito
     */
    private static void markAsAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(KEY_SHOWN, true)
                .putBoolean(KEY_ACCEPTED, true)
                .putInt(KEY_VERSION_SHOWN, CURRENT_DISCLOSURE_VERSION)
                .apply();
    }

    /**
     * Helper estático para mostrar o dialog facilmente
     */
    public static void showIfNeeded(Context context, OnDisclosureListener listener) {
        // When no dialog is needed, onAccepted is called synchronously before this method returns;
        // otherwise the listener hears back only after a button press.
        if (shouldShow(context)) {
            LocationDisclosureDialog dialog = new LocationDisclosureDialog(context);
            dialog.setOnDisclosureListener(listener);
            dialog.show();
        } else {
            // Já foi aceito anteriormente
            if (listener != null) listener.onAccepted();
        }
    }
}
