/*
 * Robolectric tests of sign-in and the home screen's account menu, run against the stub server.
 * signIn fills the email and password fields of a fresh LoginActivity and taps the sign-in button.
 * error reads the message a TextInputLayout shows. opened taps a HomeActivity menu item and
 * returns the class name of the activity it started. Checks on stored session values go through
 * PrefManager over the application's preferences.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.ui.activities.ChatActivity;
import com.jalteren.meudorama.ui.activities.EditActivity;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.ui.activities.SubscriptionActivity;
import com.jalteren.meudorama.ui.activities.ViewSubscriptionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Reads the same preferences the activities write, so a sign-in or logout can be checked here.
     */
    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * Returns right after the tap. Checks done locally are settled by then, but callers that need
     * the server's answer must wait with waitUntil.
     */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.text_input_editor_text_activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.text_input_editor_text_activity_login_password)).setText(password);
        login.findViewById(R.id.relative_layout_email_login_signin).performClick();
        return login;
    }

    private static CharSequence error(LoginActivity login, int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void signsInAgainstTheServerAndStoresTheSession() {
        LoginActivity login = signIn("ana@example.com", "senha123");
        // The activity finishes only after a successful sign-in, so finishing marks that the
        // session has been stored.
        waitUntil(login::isFinishing);
        assertEquals("TRUE", prefs.getString("LOGGED"));
        assertEquals("1", prefs.getString("ID_USER"));
        assertEquals("Ana Souza", prefs.getString("NAME_USER"));
        assertEquals("ana@example.com", prefs.getString("USERN_USER"));
        assertTrue(prefs.getString("IMAGE_USER").startsWith("http"));
        assertTrue(prefs.isTokenValid());
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() {
        // Empty fields are refused before any request is made, so these errors are asserted
        // without waiting.
        assertNotNull(error(signIn("", "senha123"), R.id.text_input_layout_activity_login_email));
        assertNotNull(error(signIn("ana@example.com", ""), R.id.text_input_layout_activity_login_password));
        LoginActivity wrong = signIn("ana@example.com", "errada");
        // A wrong password needs a server round trip before the error appears. LOGGED stays empty
        // afterwards.
        waitUntil(() -> error(wrong, R.id.text_input_layout_activity_login_password) != null);
        assertFalse(wrong.isFinishing());
        assertEquals("", prefs.getString("LOGGED"));
    }

    /**
     * Consumes the next started activity, so each call sees only the activity its own tap started.
     */
    private static String opened(HomeActivity home, int item) {
        shadowOf(home).clickMenuItem(item);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeMenuLeadsToTheAccountScreensAndLogsOut() {
        // Signed out, the toolbar shows the login item and hides logout. Login and support chat
        // are still reachable.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.login).isVisible());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertEquals(LoginActivity.class.getName(), opened(home, R.id.login));
        assertEquals(ChatActivity.class.getName(), opened(home, R.id.nav_chat_suporte));

        // The menu is built when the activity is set up, so a new HomeActivity is needed to see
        // the signed-in items.
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("ID_USER", "1");
        home = Robolectric.setupActivity(HomeActivity.class);
        menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.login).isVisible());
        assertTrue(menu.findItem(R.id.action_subscribe).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the signed-in user id as an int extra: "1" stored in preferences
        // arrives as 1.
        assertEquals(1, profile.getIntExtra("id", 0));
        shadowOf(home).clickMenuItem(R.id.btn_premium_support);
        assertEquals("premium", shadowOf(home).getNextStartedActivity().getStringExtra("support_type"));
        assertEquals(SubscriptionActivity.class.getName(), opened(home, R.id.action_subscribe));
        assertEquals(ViewSubscriptionActivity.class.getName(), opened(home, R.id.view_subscription));

        // Logout clears LOGGED and TOKEN_USER right away. The main looper is idled before the menu
        // is checked for the login item again.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals("", prefs.getString("LOGGED"));
        assertEquals("", prefs.getString("TOKEN_USER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.login).isVisible());
    }
}
