/*
 * Robolectric tests of EditActivity's update button. The tests cover the local checks, refusals
 * and errors from the server, and a successful update that replaces the stored token, name and
 * photo. Before each test the preferences hold a signed-in session for user 2 with a fixed token.
 * open() starts the activity with the matching "id" extra. The type and error helpers fill an
 * EditText and read a TextInputLayout's error, and server answers are awaited with waitUntil.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.ui.activities.EditActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * The token the session starts with. A successful password change must leave a different,
     * valid token in the preferences.
     */
    private static final String BRUNO_TOKEN = "9c1e5a7b3d2f4e6a8c0b1d3f5e7a9c2b4d6f8e0a1c3e5b7d9f2a4c6e8b0d1f3a";

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefManager prefs = new PrefManager(context);

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * Runs before each test, so every test starts signed in whatever an earlier test left in the
     * preferences.
     */
    @Before
    public void bruno() {
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("ID_USER", "2");
        prefs.setString("TOKEN_USER", BRUNO_TOKEN);
        prefs.setString("NAME_USER", "Bruno Lima");
        prefs.setString("USERN_USER", "bruno@example.com");
    }

    /**
     * The "id" extra of 2 matches ID_USER. The last line of
     * serverRefusalsAndErrorsKeepTheScreenOpen shows that without this extra the activity finishes
     * at once.
     */
    private EditActivity open() {
        return Robolectric.buildActivity(EditActivity.class, new Intent(context, EditActivity.class).putExtra("id", 2))
                .setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static CharSequence error(Activity screen, int layout) {
        return ((TextInputLayout) screen.findViewById(layout)).getError();
    }

    @Test
    public void changesPasswordThenNameAndPhotoWithTheNewToken() throws Exception {
        EditActivity edit = open();
        assertEquals("bruno@example.com", ((EditText) edit.findViewById(R.id.edit_text_edit_email)).getText().toString());
        edit.findViewById(R.id.text_view_edit_change_image).performClick();
        // The change-image tap starts an activity for result. The test answers it with a temporary
        // file of 50,000 zero bytes as the picked image.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[50_000]);
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        type(edit, R.id.edit_text_edit_name, "Bruno L.");
        type(edit, R.id.edit_text_edit_current_password, "senha456");
        type(edit, R.id.edit_text_edit_new_password, "novaSenha1");
        type(edit, R.id.edit_text_edit_confirm_password, "novaSenha1");
        // One tap sends the password change, the new name and the photo. On success the activity
        // finishes, which is what waitUntil waits for.
        edit.findViewById(R.id.button_edit_update).performClick();
        waitUntil(edit::isFinishing);
        assertNotEquals(BRUNO_TOKEN, prefs.getString("TOKEN_USER"));
        assertTrue(prefs.isTokenValid());
        assertEquals("Bruno L.", prefs.getString("NAME_USER"));
        // The stored image value is passed as the assertion message, so a failure shows what was
        // saved.
        assertTrue(prefs.getString("IMAGE_USER"), prefs.getString("IMAGE_USER").contains("/uploads/"));
    }

    @Test
    public void refusesWhatTheChecksRefuse() {
        EditActivity edit = open();
        // Nothing has been changed yet, so the only result is a toast and no request is sent.
        edit.findViewById(R.id.button_edit_update).performClick();
        assertEquals("Nenhuma alteração detectada.", ShadowToast.getTextOfLatestToast());

        // "Bo" is two characters, which the name check rejects as too short.
        type(edit, R.id.edit_text_edit_name, "Bo");
        edit.findViewById(R.id.button_edit_update).performClick();
        assertEquals(edit.getString(R.string.error_short_value), error(edit, R.id.text_input_layout_edit_name));

        type(edit, R.id.edit_text_edit_name, "Bruno Lima");
        // A new password with no current password is flagged on the current-password field first.
        // The next step adds a current password, so the 5-character new password then fails the
        // 6-character minimum.
        type(edit, R.id.edit_text_edit_new_password, "12345");
        edit.findViewById(R.id.button_edit_update).performClick();
        assertTrue(error(edit, R.id.text_input_layout_edit_current_password).length() > 0);
        type(edit, R.id.edit_text_edit_current_password, "senha123");
        edit.findViewById(R.id.button_edit_update).performClick();
        assertTrue(error(edit, R.id.text_input_layout_edit_new_password).toString().contains("6 caracteres"));
        type(edit, R.id.edit_text_edit_new_password, "123456");
        // Both entries pass the length check but differ, so only the confirmation field gets an
        // error.
        type(edit, R.id.edit_text_edit_confirm_password, "654321");
        edit.findViewById(R.id.button_edit_update).performClick();
        assertEquals("As senhas não coincidem", error(edit, R.id.text_input_layout_edit_confirm_password));
    }

    @Test
    public void serverRefusalsAndErrorsKeepTheScreenOpen() throws Exception {
        prefs.setString("ID_USER", "1");
        EditActivity edit = open();
        // The server refuses this current password, and its message is shown on that field, so the
        // test polls until it appears.
        type(edit, R.id.edit_text_edit_current_password, "errada");
        type(edit, R.id.edit_text_edit_new_password, "123456");
        type(edit, R.id.edit_text_edit_confirm_password, "123456");
        edit.findViewById(R.id.button_edit_update).performClick();
        waitUntil(() -> "Senha atual incorreta".equals(String.valueOf(error(edit, R.id.text_input_layout_edit_current_password))));

        // While this server answers the edit call with 500, the error_server toast is shown and
        // the screen stays open.
        try (LocalServer failing = new LocalServer(500, "/api/user/edit", "{}")) {
            EditActivity other = open();
            type(other, R.id.edit_text_edit_name, "Outro Nome");
            other.findViewById(R.id.button_edit_update).performClick();
            waitUntil(() -> other.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(other.isFinishing());
        }

        // Built without the "id" extra, the activity is finishing right after setup even though
        // the session is still set.
        assertTrue(Robolectric.setupActivity(EditActivity.class).isFinishing());
    }
}
