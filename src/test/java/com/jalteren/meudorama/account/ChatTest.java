/*
 * Robolectric tests of ChatActivity: the login gate, the chat status the server reports, and the
 * premium and free support modes. Each test writes session values through PrefManager, opens the
 * activity, then polls with waitUntil until the server's answer has reached the screen. The stub
 * server is started once per class. Cases the stub never gives (offline status, HTTP 500, a first
 * failure followed by success) come from a LocalServer that replaces the server address while its
 * try block is open.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.findText;
import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.ui.activities.ChatActivity;
import com.jalteren.meudorama.ui.activities.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Writes to the same application preferences the activity reads, so values set here are seen
     * by the next open().
     */
    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * A null supportType leaves the extra unset, which gives the status screen. setup() runs the
     * activity through create, start and resume before it is returned.
     */
    private ChatActivity open(String supportType) {
        prefs.setString("LOGGED", "TRUE");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        return Robolectric.buildActivity(ChatActivity.class, intent.putExtra("support_type", supportType)).setup().get();
    }

    @Test
    public void withoutLoginTheGateLeadsToLogin() {
        // LOGGED is never set in this test. The null status view shows that the chat layout was
        // not shown, only the login dialog.
        ChatActivity chat = Robolectric.setupActivity(ChatActivity.class);
        assertNull(chat.findViewById(R.id.text_chat_status));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_efetuar_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void onlineStatusOpensTheChatPageInTheApp() {
        // This user id is copied to CHAT_USER_ID and ends up in the page URL, for example
        // "/chat?user_id=1".
        prefs.setString("ID_USER", "1");
        ChatActivity chat = open(null);
        Button button = chat.findViewById(R.id.button_open_chat);
        // The button is enabled only once the online status has come back from the server.
        waitUntil(button::isEnabled);
        assertEquals("Chat suporte está online", ((TextView) chat.findViewById(R.id.text_chat_status)).getText().toString());
        assertEquals("1", prefs.getString("CHAT_USER_ID"));

        button.performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_container).getVisibility());
        WebView page = chat.findViewById(R.id.webview_chat);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/chat?user_id=1"));
    }

    @Test
    public void offlineStatusAndServerErrorsKeepTheChatClosed() throws Exception {
        // Each try block has its own server. On close the previous server address is restored, so
        // later tests reach the stub server again.
        try (LocalServer offline = new LocalServer(200, "/api/chat/status", "{\"chatStatus\":\"0\"}")) {
            ChatActivity chat = open(null);
            waitUntil(() -> findText(chat.getWindow().getDecorView(), "Chat suporte está offline no momento") != null);
            assertFalse(chat.findViewById(R.id.button_open_chat).isEnabled());
        }
        // A 500 answer shows the error text and turns the open button into a retry button.
        try (LocalServer failing = new LocalServer(500, "/api/chat/status", "{}")) {
            ChatActivity chat = open(null);
            waitUntil(() -> findText(chat.getWindow().getDecorView(), "Erro ao carregar status do chat") != null);
            assertEquals("Tentar Novamente", ((Button) chat.findViewById(R.id.button_open_chat)).getText().toString());
        }
    }

    @Test
    public void supportModesOfferTheirChannelsAndShowTheirErrors() {
        // Premium mode offers both Telegram and WhatsApp. Free mode offers only Telegram, and
        // tapping it starts an ACTION_VIEW intent.
        prefs.setString("ID_USER", "1");
        ChatActivity premium = open("premium");
        waitUntil(() -> findText(premium.getWindow().getDecorView(), "Telegram") != null);
        assertNotNull(findText(premium.getWindow().getDecorView(), "WhatsApp"));

        ChatActivity free = open("free");
        waitUntil(() -> findText(free.getWindow().getDecorView(), "Telegram") != null);
        assertNull(findText(free.getWindow().getDecorView(), "WhatsApp"));
        findText(free.getWindow().getDecorView(), "Telegram").performClick();
        Intent telegram = shadowOf(free).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://t.example/meudorama", telegram.getDataString());

        // With an empty user id the error is already on screen after setup, so it is asserted
        // without waiting.
        prefs.setString("ID_USER", "");
        ChatActivity noUser = open("premium");
        assertNotNull(findText(noUser.getWindow().getDecorView(), "Usuário não encontrado"));
    }

    @Test
    public void aFailedSupportConfigIsShownAndItsRetryReloadsTheSupportMode() throws Exception {
        prefs.setString("ID_USER", "1");
        // Counts requests so that the first answer is 500 and every later one is 200. The same
        // handler serves every path.
        AtomicInteger calls = new AtomicInteger();
        try (LocalServer server = new LocalServer(exchange -> {
            byte[] body = "{\"chatStatus\":\"1\",\"premiumSupport\":{\"hideWhatsapp\":1,\"hideTelegram\":0}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(calls.getAndIncrement() == 0 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            ChatActivity premium = open("premium");
            View screen = premium.getWindow().getDecorView();
            waitUntil(() -> findText(screen, "Erro ao carregar configurações do suporte") != null);
            findText(screen, "Tentar Novamente").performClick();
            waitUntil(() -> findText(screen, "Telegram") != null);
            // After a successful reload the retry button is gone.
            assertNull(findText(screen, "Tentar Novamente"));
        }
    }
}
