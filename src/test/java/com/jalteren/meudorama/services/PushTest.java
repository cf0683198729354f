/*
 * Tests the app's messaging service on Robolectric: push() builds the intent FCM delivers from
 * key/value pairs and passes it to handleIntent, and posted() reads the notification back by its
 * id. The intents saved in each notification's PendingIntent are checked, and for poster and
 * channel pushes LoadActivity is started with that intent to see which screen it opens next.
 * StubServer is started once for the class and serves the image URLs. Other tests cover the
 * notifications setting, unknown or missing types, the permission request on HomeActivity and the
 * token upload.
 */
package com.jalteren.meudorama.services;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.entity.Category;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.ui.activities.CategoryActivity;
import com.jalteren.meudorama.ui.activities.GenreActivity;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.LoadActivity;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.PlayerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Pushes delivered to the app's FCM service as FCM does (an intent with the message's keys and values). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Base URL from StubServer.start(), shared by every test in the class.
     */
    private static String server;
    private NotifFirebaseMessagingService service;
    private NotificationManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void setUp() {
        // A fresh service for each test, built through Robolectric so its create step runs before
        // intents arrive.
        service = Robolectric.buildService(NotifFirebaseMessagingService.class).create().get();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key and value and must come in pairs, since the loop reads
     * keysAndValues[i + 1] for each key.
     */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Going through handleIntent, not a direct callback, lets the messaging library parse the
        // data and notification keys as it would for a real delivery.
        service.handleIntent(intent);
    }

    /**
     * The notification id equals the push's id value, e.g. id 5 is looked up as 5, and every
     * posted notification must use channel my_channel_01.
     */
    private Notification posted(int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull("notification " + id + " posted", notification);
        assertEquals("my_channel_01", notification.getChannelId());
        return notification;
    }

    @Test
    public void posterPushOpensTheMovieThroughLoadActivity() throws Exception {
        push("type", "poster", "id", "5", "title", "Noite em Busan", "message", "Novo filme");
        Notification notification = posted(5);
        assertEquals("Novo filme", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what a tap starts: for a poster push it targets LoadActivity and
        // carries the type on.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("poster", tap.getStringExtra("type"));

        // The next screen is started some time after setup, so the test waits for it before
        // reading it.
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class, tap).setup().get();
        waitUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
        Intent opened = shadowOf(load).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(load.isFinishing());
    }

    @Test
    public void channelPushPlaysTheChannelLive() throws Exception {
        push("type", "channel", "id", "1", "title", "K-Drama 24h", "message", "Ao vivo agora");
        // A channel push also routes through LoadActivity, which must open PlayerActivity with
        // isLive set.
        Intent tap = shadowOf(posted(1).contentIntent).getSavedIntent();
        assertEquals("channel", tap.getStringExtra("type"));
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class, tap).setup().get();
        waitUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
        Intent opened = shadowOf(load).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("isLive", false));
    }

    @Test
    public void categoryGenreAndLinkPushesOpenTheirScreenAboveHome() {
        push("type", "category", "id", "2", "title", "Canais", "message", "m", "title_category", "Variedades");
        // Category, genre and link pushes save a stack of intents with HomeActivity first and the
        // target screen last, so Back from the target leads to Home.
        Intent[] stack = shadowOf(posted(2).contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent category = stack[stack.length - 1];
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Variedades", ((Category) category.getParcelableExtra("category")).getTitle());

        push("type", "genre", "id", "3", "title", "Romance", "message", "m", "title_genre", "Romance");
        stack = shadowOf(posted(3).contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent genre = stack[stack.length - 1];
        assertEquals(GenreActivity.class.getName(), genre.getComponent().getClassName());
        // The genre's id comes from the push id, 3.
        assertEquals(Integer.valueOf(3), ((Genre) genre.getParcelableExtra("genre")).getId());

        // A link push ends in a plain ACTION_VIEW intent on the given URL instead of an app
        // screen.
        push("type", "link", "id", "4", "title", "Site", "message", "m", "link", "https://example.org/novidades");
        stack = shadowOf(posted(4).contentIntent).getSavedIntents();
        Intent link = stack[stack.length - 1];
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/novidades", link.getDataString());
    }

    @Test
    public void clickActionDecidesOverTheDataType() {
        // With notification keys present, click_action OPEN_GENRE decides the target even though
        // the data type says poster, so the saved intent at index 1 is GenreActivity.
        push("gcm.n.e", "1", "gcm.n.click_action", "OPEN_GENRE", "gcm.n.title", "t",
                "type", "poster", "id", "15", "title", "Romance", "message", "m", "title_genre", "Romance");
        Intent tap = shadowOf(posted(15).contentIntent).getSavedIntents()[1];
        assertEquals(GenreActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void imageShowsInTheBigViewAndAFailedDownloadFallsBackToText() {
        // An image that downloads gives a custom big view.
        push("type", "poster", "id", "6", "title", "t", "message", "m", "image", server + "/images/posters/6.png");
        assertNotNull(posted(6).bigContentView);

        // A path that fails to load leaves no big view, and the message is shown as big text
        // instead.
        push("type", "poster", "id", "7", "title", "t", "message", "longo texto", "image", server + "/api/no-such-image");
        Notification text = posted(7);
        assertNull(text.bigContentView);
        assertEquals("longo texto", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void nothingIsShownWhenNotificationsAreOffOrTheTypeIsUnknownOrMissing() {
        // An unknown type posts nothing, and so does a push that has notification keys but no
        // type.
        push("type", "unknown", "id", "8", "title", "t", "message", "m");
        assertNull(shadowOf(manager).getNotification(8));
        push("gcm.n.e", "1", "gcm.n.title", "t", "id", "10", "title", "t", "message", "m");
        assertNull(shadowOf(manager).getNotification(10));

        // The string "false" stored under "notifications" turns posting off, even for an otherwise
        // valid poster push.
        new PrefManager(RuntimeEnvironment.getApplication()).setString("notifications", "false");
        push("type", "poster", "id", "9", "title", "t", "message", "m");
        assertNull(shadowOf(manager).getNotification(9));
    }

    @Test
    public void homeAsksForTheNotificationPermission() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric records a runtime permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void newTokenIsSavedAndSentForALoggedInUser() throws Exception {
        // Completed by the server with the request body, so the test can first check that no call
        // came and later wait for one.
        CompletableFuture<String> sent = new CompletableFuture<>();
        try (LocalServer local = new LocalServer(exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            sent.complete(body.toString("UTF-8"));
            byte[] answer = "{\"code\":200,\"message\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        })) {
            PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
            // Without a logged-in session the new token is only stored in preferences.
            service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
            assertEquals("tok-1", prefs.getString("FCM_TOKEN"));
            assertTrue("no call without a session", !sent.isDone());

            // These four keys make a logged-in session; the user id 1 must then appear as id=1 in
            // the body next to the new token.
            prefs.setString("LOGGED", "TRUE");
            prefs.setString("ID_USER", "1");
            prefs.setString("TOKEN_USER", "3f9a2c4e8b1d7f60a5c3e2b9d4f1a7c8e6b0d2f4");
            prefs.setString("NAME_USER", "Ana");
            service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2"));
            // The upload is awaited for up to 10 seconds, and the stored token must be the newer
            // one.
            String body = sent.get(10, TimeUnit.SECONDS);
            assertEquals("tok-2", prefs.getString("FCM_TOKEN"));
            assertTrue(body, body.contains("tok-2") && body.contains("id=1"));
        }
    }
}
