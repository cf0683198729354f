/*
 * Handles Firebase Cloud Messaging callbacks. On a new registration token, it stores the token in
 * PrefManager and, if the user is logged in, sends it to the backend through the Retrofit apiRest
 * client. On an incoming message, it reads string fields from the data map and may post one system
 * notification. onMessageReceived routes by the notification payload's click_action, or else by
 * the data field "type", to one of five sender methods. Each sender downloads the image and icon,
 * builds the target Intent, ensures channel "my_channel_01" exists, normalises and shortens the
 * text, lets applyBestStyle choose the expanded layout, attaches a PendingIntent and posts under
 * the numeric id. Category, genre and link notifications open through a TaskStackBuilder with
 * HomeActivity beneath; poster and channel notifications open LoadActivity directly.
 */
package com.jalteren.meudorama.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.ApiResponse;
import com.jalteren.meudorama.entity.Category;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.ui.activities.CategoryActivity;
import com.jalteren.meudorama.ui.activities.GenreActivity;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.LoadActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotifFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";

    /**
     * Called by FCM with a fresh registration token. The token is always cached locally, and it is
     * pushed to the server only when the "LOGGED" preference is exactly "TRUE".
     */
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token received");

        // The token is written before the login check, so it is kept in preferences even when no
        // server update happens.
        PrefManager prefs = new PrefManager(getApplicationContext());
        
        // Sempre salva o token FCM no onNewToken
        prefs.setString("FCM_TOKEN", token);
        
        // Envia o token para a API quando o usuário está logado
        if (prefs.getString("LOGGED").equals("TRUE")) {
            // "ID_USER" must hold a decimal integer string here. Integer.parseInt throws
            // NumberFormatException for anything else, and nothing in this method catches it.
            int userId = Integer.parseInt(prefs.getString("ID_USER"));
            String userToken = prefs.getString("TOKEN_USER");
            String userName = prefs.getString("NAME_USER");
            updateTokenOnServer(userId, userToken, token, userName);
        }
    }

    /**
     * Sends the user id, session token, FCM token and user name to the backend's editToken
     * endpoint. The result is only logged. Nothing is retried, and nothing is stored from the
     * response.
     */
    private void updateTokenOnServer(int userId, String userToken, String firebaseToken, String userName) {
        apiRest apiInterface = apiClient.getClient().create(apiRest.class);
        Call<ApiResponse> call = apiInterface.editToken(userId, userToken, firebaseToken, userName);
        
        // enqueue runs the HTTP call asynchronously, so onNewToken returns at once and the
        // callbacks below run later.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                // A response with a non-2xx status counts as successful delivery to Retrofit but
                // falls through here without any log line.
                if (response.isSuccessful()) {
                    Log.d(TAG, "Token successfully updated on server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                // Reached on network or conversion errors, where no HTTP response was obtained.
                Log.e(TAG, "Failed to update token: " + t.getMessage());
            }
        });
    }

    /**
     * FCM calls this for data messages, and for messages with a notification payload only while
     * the app is in the foreground. It runs on a background thread, which allows the blocking
     * image downloads in the senders. All payload fields are read as nullable strings from the
     * data map.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        String id = remoteMessage.getData().get("id");
        String title = remoteMessage.getData().get("title");
        String img = remoteMessage.getData().get("image");
        String icon = remoteMessage.getData().get("icon");
        String message = remoteMessage.getData().get("message");
        
        // Lê estilo configurado do servidor
        String styleValue = remoteMessage.getData().get("style");
        
        // Lê threshold do servidor (null se não informado ou inválido)
        String thresholdRaw = remoteMessage.getData().get("style_threshold");
        // Stays null when "style_threshold" is absent, empty or not an integer. For example, "120"
        // becomes 120, while "12a" logs a warning and leaves null.
        Integer styleThreshold = null;
        if (thresholdRaw != null && !thresholdRaw.isEmpty()) {
            try {
                styleThreshold = Integer.parseInt(thresholdRaw);
            } catch (NumberFormatException e) {
                Log.w(TAG, "onMessageReceived: invalid style_threshold '" + thresholdRaw + "'", e);
            }
        }
        
        Log.d(TAG, "onMessageReceived - Notification received:");
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "ID: " + id);
        Log.d(TAG, "Has notification: " + (remoteMessage.getNotification() != null));
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Notification body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Click action: " + remoteMessage.getNotification().getClickAction());
        }

        // Verificar se notificações estão habilitadas
        PrefManager prefManager = new PrefManager(getApplicationContext());
        // Only the exact stored value "false" suppresses the notification; any other value lets it
        // through.
        String notificationsEnabled = prefManager.getString("notifications");
        if (notificationsEnabled.equals("false")) {
            // Notificações desabilitadas pelo usuário, não exibir
            return;
        }

        // Se a notificação tem click_action, usar ele
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getClickAction() != null) {
            // A click_action takes precedence over the data "type" field. An unrecognised
            // click_action posts nothing and does not fall back to "type".
            String clickAction = remoteMessage.getNotification().getClickAction();
            
            if (clickAction.equals("OPEN_POSTER")) {
                sendNotification(id, title, img, icon, message, styleValue, styleThreshold);
            } else if (clickAction.equals("OPEN_CHANNEL")) {
                sendNotificationChannel(id, title, img, icon, message, styleValue, styleThreshold);
            } else if (clickAction.equals("OPEN_CATEGORY")) {
                // Category messages carry their own title and image under separate keys, beside
                // the general title and image.
                String categoryTitle = remoteMessage.getData().get("title_category");
                String categoryImage = remoteMessage.getData().get("image_category");
                sendNotificationCategory(id, title, img, icon, message, styleValue, styleThreshold, categoryTitle, categoryImage);
            } else if (clickAction.equals("OPEN_GENRE")) {
                String genreTitle = remoteMessage.getData().get("title_genre");
                sendNotificationGenre(id, title, img, icon, message, styleValue, styleThreshold, genreTitle);
            }
        } else if (type != null) {
            // Fallback: usar o campo type dos dados customizados
            if (type.equals("channel")) {
                // This branch is reached only without a notification payload or click_action. It
                // is the only path to a link notification, and an unknown or missing type posts nothing.
                sendNotificationChannel(id, title, img, icon, message, styleValue, styleThreshold);
            } else if (type.equals("poster")) {
                sendNotification(id, title, img, icon, message, styleValue, styleThreshold);
            }else if (type.equals("category")) {
                String categoryTitle = remoteMessage.getData().get("title_category");
                String categoryImage = remoteMessage.getData().get("image_category");
                sendNotificationCategory(id, title, img, icon, message, styleValue, styleThreshold, categoryTitle, categoryImage);
            }else if (type.equals("genre")) {
                String genreTitle = remoteMessage.getData().get("title_genre");
                sendNotificationGenre(id, title, img, icon, message, styleValue, styleThreshold, genreTitle);
            }else if (type.equals("link")) {
                // The target address comes from the data key "link". It becomes the data URI of an
                // ACTION_VIEW intent.
                String linkUrl = remoteMessage.getData().get("link");
                sendNotificationUrl(id, title, img, icon, message, styleValue, styleThreshold, linkUrl);
            }
        }
    }

    /**
     * Posts a notification that opens CategoryActivity, with HomeActivity beneath it in the back
     * stack. id must be a decimal integer string: it is parsed both as the category id and as the
     * notification id.
     */
    private void sendNotificationCategory(String id,String title, String img,String imgIcon, String message, String styleValue, Integer styleThreshold, String categoryTitle,String categoryImage) {
        // Both downloads block this thread for up to their timeouts each. A null result means no
        // image, which later picks the launcher icon and the text-only style.
        Bitmap img_notification = getBitmapfromUrl(img);
        Bitmap icon_notification = getBitmapfromUrl(imgIcon);
        Intent i = new Intent(this, CategoryActivity.class);
        // The current time as the action makes each intent unique under Intent.filterEquals.
        // Because of this, a PendingIntent created later with the same request code is not matched
        // to an earlier one with other extras.
        i.setAction(Long.toString(System.currentTimeMillis()));
            
        Category category = new Category();
            // Integer.parseInt throws NumberFormatException on a null or non-numeric id. Nothing
            // here catches it, so no notification is posted in that case.
            category.setId(Integer.parseInt(id));
            category.setTitle(categoryTitle);
            
            i.putExtra("from", "notification");
            i.putExtra("category", category);

        //Image Default
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            PendingIntent pendingIntent;
        int idInt = Integer.parseInt(id);

        // The same manager both registers the channel and posts the notification.
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel para Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id does not change its importance, lights or
            // vibration once it has been created. The values below only take effect the first time
            // the channel is created on a device.
            String chan_id = "my_channel_01";
            CharSequence chan_name = "my_channel";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chan_id, chan_name, imp);
            mChannel.setDescription("This is my channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Alternating durations in milliseconds, starting with a wait: 100 ms off, 200 ms on,
            // 300 ms off, and so on.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Garante que '\n' literal vira quebra de linha
        String safeTitle = normalizeForNotification(title);
        String safeMessage = normalizeForNotification(message);

        // Título curto (1 linha) para o topo; descrição completa no big text / big content
        String collapsedTitle = collapseTitle(safeTitle);

        // The channel id passed here must equal the one registered above, or Android 8.0+ will not
        // show the notification. setPriority only matters below Android 8.0, where channels do not
        // exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(collapsedTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

            // This large icon is replaced in applyBestStyle whenever a content image was
            // downloaded.
            if (icon_notification != null) {
            builder.setLargeIcon(icon_notification);
        } else {
            builder.setLargeIcon(bitmap);
        }

        // Aplica o estilo de notificação
        applyBestStyle(builder, safeTitle, safeMessage, img_notification, styleValue, styleThreshold);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Puts HomeActivity, with the parent chain that the manifest declares for it, beneath the
        // target activity in the synthesized back stack.
        stackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));
        // The category intent goes on top, so Back from CategoryActivity lands in HomeActivity.
        stackBuilder.addNextIntent(i);

        // Flags de PendingIntent para Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is shared by every stack-based notification, so the unique action set
            // on the top intent is what keeps them apart. On Android 12+ a mutability flag is
            // mandatory; below it, FLAG_UPDATE_CURRENT refreshes extras if a match exists.
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

            builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // Posting with an id already in use replaces the visible notification with that id, even
        // one of another type, since no tag is used.
        nm.notify(idInt, notification);
            
    }
    
    /**
     * Follows the same steps as sendNotificationCategory, but opens GenreActivity with a Genre
     * extra built from id and genre_title. There is no separate genre image.
     */
    private void sendNotificationGenre(String id,String title, String img,String icon, String message, String styleValue, Integer styleThreshold, String genre_title){
        Bitmap img_notification = getBitmapfromUrl(img);
        Bitmap icon_notification = getBitmapfromUrl(icon);
        Intent i = new Intent(this, GenreActivity.class);
        i.setAction(Long.toString(System.currentTimeMillis()));
            
        Genre genre = new Genre();
        // A null or non-numeric id throws NumberFormatException here, before any notification is
        // built.
        genre.setId(Integer.parseInt(id));
        genre.setTitle(genre_title);
        i.putExtra("genre", genre);
        i.putExtra("from", "notification");

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        PendingIntent pendingIntent;
        // The same parsed id serves as the notification id, so a genre and a category with the
        // same number replace each other.
        int idInt = Integer.parseInt(id);

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel para Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan_id = "my_channel_01";
            CharSequence chan_name = "my_channel";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chan_id, chan_name, imp);
            mChannel.setDescription("This is my channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Garante que '\n' literal vira quebra de linha
        String safeTitle = normalizeForNotification(title);
        String safeMessage = normalizeForNotification(message);

        // Título curto (1 linha) para o topo; descrição completa no big text / big content
        String collapsedTitle = collapseTitle(safeTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(collapsedTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

            if (icon_notification != null) {
            builder.setLargeIcon(icon_notification);
        } else {
            builder.setLargeIcon(bitmap);
        }

        // Aplica o estilo de notificação
        applyBestStyle(builder, safeTitle, safeMessage, img_notification, styleValue, styleThreshold);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // HomeActivity, with its declared parent chain, sits beneath the genre screen in the
        // synthesized back stack.
        stackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));
        stackBuilder.addNextIntent(i);

        // Flags de PendingIntent para Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

            builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // The notification is posted under the parsed id with no tag.
        nm.notify(idInt, notification);
            
    }

    /**
     * Posts a notification whose tap opens linkUrl with ACTION_VIEW on top of a HomeActivity back
     * stack. The content is styled in the same way as the other senders.
     */
    private void sendNotificationUrl(String id,String title, String img,String imgIcon, String message, String styleValue, Integer styleThreshold, String linkUrl) {
        Bitmap img_notification = getBitmapfromUrl(img);
        Bitmap icon_notification = getBitmapfromUrl(imgIcon);
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        // Uri.parse does not validate the text. An unusable link only shows up when the activity
        // is started from the notification.
        i.setData(Uri.parse(linkUrl));
        PendingIntent linkPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);

        //Image Default
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            PendingIntent pendingIntent;
        // id must still be numeric: it becomes the notification id even though the link itself
        // does not use it.
        int idInt = Integer.parseInt(id);

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel para Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan_id = "my_channel_01";
            CharSequence chan_name = "my_channel";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chan_id, chan_name, imp);
            mChannel.setDescription("This is my channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Garante que '\n' literal vira quebra de linha
        String safeTitle = normalizeForNotification(title);
        String safeMessage = normalizeForNotification(message);

        // Título curto (1 linha) para o topo; descrição completa no big text / big content
        String collapsedTitle = collapseTitle(safeTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(collapsedTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

            if (icon_notification != null) {
            builder.setLargeIcon(icon_notification);
        } else {
            builder.setLargeIcon(bitmap);
        }

        // Aplica o estilo de notificação
        applyBestStyle(builder, safeTitle, safeMessage, img_notification, styleValue, styleThreshold);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));
        // The view intent for the link goes on top, so leaving whichever app handles it returns to
        // HomeActivity.
        stackBuilder.addNextIntent(i);

        // Flags de PendingIntent para Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is shared with the category and genre notifications. This view intent
            // carries no unique action, so it is distinguished from theirs only by its action and
            // data.
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        nm.notify(idInt, notification);

    }

    /**
     * Posts a notification that opens LoadActivity with the extras id, from = "notification" and
     * type = "channel". LoadActivity is started directly rather than through a synthesized back
     * stack.
     */
    private void sendNotificationChannel(String id, String title, String img, String imgIcon, String message, String styleValue, Integer styleThreshold) {
        Bitmap img_notification = getBitmapfromUrl(img);
        Bitmap icon_notification = getBitmapfromUrl(imgIcon);
        Intent i = new Intent(this, LoadActivity.class);
        i.setAction(Long.toString(System.currentTimeMillis()));
        // NEW_TASK lets the activity start from the notification context. CLEAR_TOP removes
        // activities above an existing LoadActivity instance in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id extra is stored as an int, so id must parse as a decimal integer, as it must
        // again for the notification id below.
        i.putExtra("id", Integer.parseInt(id));
        i.putExtra("from", "notification");
        i.putExtra("type", "channel");

        //Image Default
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        PendingIntent pendingIntent;
        int idInt = Integer.parseInt(id);

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel para Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan_id = "my_channel_01";
            CharSequence chan_name = "my_channel";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chan_id, chan_name, imp);
            mChannel.setDescription("This is my channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Garante que '\n' literal vira quebra de linha
        String safeTitle = normalizeForNotification(title);
        String safeMessage = normalizeForNotification(message);

        // Título curto (1 linha) para o topo; descrição completa no big text / big content
        String collapsedTitle = collapseTitle(safeTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(collapsedTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);



        if (icon_notification != null) {
            builder.setLargeIcon(icon_notification);
        } else {
            builder.setLargeIcon(bitmap);
        }

        // Aplica o estilo de notificação
        applyBestStyle(builder, safeTitle, safeMessage, img_notification, styleValue, styleThreshold);

        // PendingIntent direto para a LoadActivity, com request code igual ao id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code equals the notification id. FLAG_UPDATE_CURRENT overwrites the
            // extras if a matching PendingIntent still exists. On Android 12+ FLAG_IMMUTABLE is
            // added because a mutability flag is required there.
            pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    idInt,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    idInt,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // Shares the numeric id space with the other senders, so equal ids replace one another.
        nm.notify(idInt, notification);

    }

    /**
     * Builds the poster notification. It is identical to sendNotificationChannel except that the
     * "type" extra is "poster", which is what tells LoadActivity which kind of item the id refers
     * to.
     */
    private void sendNotification(String id, String title, String img,String imgIcon, String message, String styleValue, Integer styleThreshold) {
        Bitmap img_notification = getBitmapfromUrl(img);
        Bitmap icon_notification = getBitmapfromUrl(imgIcon);
        Intent i = new Intent(this, LoadActivity.class);
        i.setAction(Long.toString(System.currentTimeMillis()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("id", Integer.parseInt(id));
        i.putExtra("from", "notification");
        // This extra is the only difference from the channel intent. The unique action still keeps
        // poster and channel PendingIntents with the same id apart.
        i.putExtra("type", "poster");

        //Image Default
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        PendingIntent pendingIntent;
        int idInt = Integer.parseInt(id);

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel para Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan_id = "my_channel_01";
            CharSequence chan_name = "my_channel";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(chan_id, chan_name, imp);
            mChannel.setDescription("This is my channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Garante que '\n' literal vira quebra de linha
        String safeTitle = normalizeForNotification(title);
        String safeMessage = normalizeForNotification(message);

        // Título curto (1 linha) para o topo; descrição completa no big text / big content
        String collapsedTitle = collapseTitle(safeTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(collapsedTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        if (icon_notification != null) {
            builder.setLargeIcon(icon_notification);
        } else {
            builder.setLargeIcon(bitmap);
        }

        // Aplica o estilo de notificação
        applyBestStyle(builder, safeTitle, safeMessage, img_notification, styleValue, styleThreshold);

        // PendingIntent direto para a LoadActivity, com request code igual ao id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code idInt plus FLAG_UPDATE_CURRENT: if a PendingIntent for an equal intent
            // still exists, its extras are refreshed rather than a second one being created.
            pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    idInt,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    idInt,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        nm.notify(idInt, notification);

    }

    /**
     * Downloads and decodes an image synchronously, so it must not run on the main thread. It
     * returns null for a null or empty URL, a non-200 status, undecodable data or any exception.
     * Callers treat null as "no image".
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            Log.w(TAG, "getBitmapfromUrl: Image URL is null or empty.");
            return null;
        }
        try {
            Log.d(TAG, "getBitmapfromUrl: Attempting to download image from: " + imageUrl);
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Connecting and each read may wait up to 15 seconds. With two downloads per
            // notification, a slow server can delay posting by well over 30 seconds.
            connection.setConnectTimeout(15000); // 15 seconds timeout
            connection.setReadTimeout(15000);    // 15 seconds timeout
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "getBitmapfromUrl: HTTP Response Code: " + responseCode);
            
            // Only 200 is accepted. Redirects and other 2xx codes also return null, after the
            // connection is released.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "getBitmapfromUrl: Failed to connect or invalid response code: " + responseCode);
                connection.disconnect();
                return null;
            }

            InputStream input = connection.getInputStream();
            // decodeStream returns null rather than throwing when the bytes are not a supported
            // image format.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close(); // Ensure stream is closed
            connection.disconnect(); // Ensure connection is disconnected

            if (bitmap == null) {
                Log.e(TAG, "getBitmapfromUrl: BitmapFactory.decodeStream returned null for URL: " + imageUrl);
            } else {
                Log.d(TAG, "getBitmapfromUrl: Successfully downloaded and decoded image.");
            }
            return bitmap;

        } catch (Exception e) {
            // The broad catch covers malformed URLs, I/O errors and timeouts. On these paths the
            // stream is not explicitly closed before returning null.
            Log.e(TAG, "getBitmapfromUrl: Error downloading image from " + imageUrl, e);
            return null;
        }
    }

    /**
     * Normaliza strings que vêm do backend para notificações:
     * - Converte "\n" literal em quebra de linha real
     * - Converte "<br>" em quebra de linha
     */
    private String normalizeForNotification(String input) {
        if (input == null) return "";
        String normalized = input;
        // The pattern "\\n" is the two characters backslash and n. For example, "Oi\nTudo<br/>bem"
        // written with a literal backslash becomes "Oi", "Tudo" and "bem" on three lines. The
        // three <br> spellings are replaced independently, since none contains another.
        normalized = normalized.replace("\\n", "\n");   // quando vem como \n literal
        normalized = normalized.replace("<br>", "\n");
        normalized = normalized.replace("<br/>", "\n");
        normalized = normalized.replace("<br />", "\n");
        // trim also strips leading and trailing line breaks produced by the replacements, for
        // example "<br>Olá" becomes "Olá".
        return normalized.trim();
    }

    /**
     * Mantém o título curto (1 linha típica) para exibição no topo da notificação.
     * A descrição completa fica para a área expandida (BigText / BigContent).
     */
    private String collapseTitle(String title) {
        if (title == null) return "";
        // The limit is counted in Java chars, not visible glyphs.
        final int maxLen = 50;
        if (title.length() <= maxLen) return title;

        // Looks for the last space at index 47 or earlier, so the result plus "..." never exceeds
        // 50 chars. For example, a 60-char title with its last early space at index 30 becomes the
        // first 30 chars plus "...", 33 in all.
        int cut = title.lastIndexOf(' ', maxLen - 3);
        // A space at index 20 or earlier would leave too short a title, so the text is instead cut
        // hard at 47 chars plus "...", exactly 50 in all.
        if (cut > 20) {
            return title.substring(0, cut) + "...";
        }
        return title.substring(0, maxLen - 3) + "...";
    }

    private String buildBigText(String title, String message) {
        // Mostra a mensagem inteira; se vier vazia, usa o título como fallback.
        if (message != null && !message.isEmpty()) {
            if (title == null || title.isEmpty()) {
                return message;
            }
            // Inclui título como primeira linha, seguido da mensagem completa.
            return title + "\n" + message;
        }

        return (title == null) ? "" : title;
    }

    /**
     * Aplica o estilo de notificação conforme a presença de imagem.
     * 
     * - Com imagem: DecoratedCustomViewStyle (RemoteViews com título, texto limitado e imagem),
     *   com BigPictureStyle como fallback se algo falhar.
     * - Sem imagem: BigTextStyle com o texto completo.
     * 
     * @param builder Builder da notificação
     * @param title Título da notificação
     * @param message Mensagem completa
     * @param imageBitmap Bitmap da imagem (null se não houver)
     * @param styleValue Valor do estilo recebido do servidor (não utilizado)
     * @param charThreshold Threshold de caracteres recebido do servidor (não utilizado)
     */
    private void applyBestStyle(NotificationCompat.Builder builder, String title, String message, Bitmap imageBitmap, String styleValue, Integer charThreshold) {
        // Log para debug: quantidade de caracteres
        Log.d(TAG, "applyBestStyle: title=" + (title != null ? title.length() : 0) + " chars, " +
              "message=" + (message != null ? message.length() : 0) + " chars, " +
              "hasImage=" + (imageBitmap != null));
        
        // Null inputs become empty strings so the style builders and RemoteViews never receive
        // null.
        String displayTitle = (title != null) ? title : "";
        String displayMessage = (message != null) ? message : "";
        
        // Log adicional para verificar o texto completo
        Log.d(TAG, "applyBestStyle: displayTitle='" + displayTitle + "', " +
              "displayBody length=" + (displayMessage != null ? displayMessage.length() : 0));
        
        // Quando houver imagem: usar DecoratedCustomViewStyle com RemoteViews.
        // Fallback para BigPictureStyle se algo falhar.
        if (imageBitmap != null) {
            Log.d(TAG, "applyBestStyle: Usando DecoratedCustomViewStyle com texto + imagem");
            try {
                // The downloaded content image replaces whatever large icon the caller set,
                // including the icon fetched from the "icon" field.
                builder.setLargeIcon(imageBitmap);
                // Inflating the R.layout.notification_big_text_image layout can fail at build or
                // display time. Exceptions thrown inside this block switch to BigPictureStyle.
                RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_big_text_image);
                customView.setTextViewText(R.id.notification_title, displayTitle != null ? displayTitle : "");
                // The image leaves less room for text, so the message shown here is cut to at most
                // 5 lines and 200 chars.
                String displayMessageForView = truncateForImageNotification(displayMessage);
                customView.setTextViewText(R.id.notification_message, displayMessageForView);
                
                // Aplicar cor adequada ao tema (preto no claro, branco no escuro)
                int titleColor = getNotificationTitleColor();
                // The color is fixed into the RemoteViews when the notification is built, so it
                // does not follow a theme switch made while the notification is showing.
                customView.setTextColor(R.id.notification_title, titleColor);
                customView.setTextColor(R.id.notification_message, titleColor);
                
                customView.setImageViewBitmap(R.id.notification_image, imageBitmap);
                customView.setViewVisibility(R.id.notification_image, android.view.View.VISIBLE);
                
                NotificationCompat.DecoratedCustomViewStyle customViewStyle = new NotificationCompat.DecoratedCustomViewStyle();
                builder.setStyle(customViewStyle);
                // The decorated style keeps the system header and collapsed template, and only the
                // expanded area uses the custom layout.
                builder.setCustomBigContentView(customView);
                // The content text set by the caller is replaced by the truncated text, so the
                // collapsed and expanded views show the same shortened message.
                builder.setContentText(displayMessageForView);
                Log.d(TAG, "applyBestStyle: DecoratedCustomViewStyle aplicado com sucesso");
            } catch (Exception e) {
                Log.e(TAG, "applyBestStyle: Erro ao criar RemoteViews, usando fallback BigPictureStyle", e);
                // The fallback shows the full, untruncated message as the summary under the
                // picture, with the uncollapsed title.
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .setBigContentTitle(displayTitle)
                        .setSummaryText(displayMessage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // This option only exists from Android 12 on. Earlier versions show the
                    // picture only when the notification is expanded.
                    bigPictureStyle.showBigPictureWhenCollapsed(true);
                }
                builder.setStyle(bigPictureStyle);
                builder.setLargeIcon(imageBitmap);
            }
        } else {
            // Sem imagem: BigTextStyle com o texto completo
            Log.d(TAG, "applyBestStyle: Usando BigTextStyle sem imagem");
            // The expanded title here is the full normalised title, while the collapsed view keeps
            // the 50-char title set by the caller.
            NotificationCompat.BigTextStyle cleanStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(displayTitle)
                    .bigText(displayMessage);
            builder.setStyle(cleanStyle);
            Log.d(TAG, "applyBestStyle: BigTextStyle aplicado");
        }
    }
    
    /**
     * Retorna a cor do título da notificação baseada no tema do dispositivo.
     * Tema claro: preto (#000000)
     * Tema escuro: branco (#FFFFFF)
     */
    private int getNotificationTitleColor() {
        // Picks white for night mode and black otherwise, to contrast with the notification
        // background of the current theme.
        return isDarkTheme() ? Color.WHITE : Color.BLACK;
    }
    
    /**
     * Verifica se o dispositivo está usando tema escuro.
     */
    private boolean isDarkTheme() {
        try {
            int uiMode = getResources().getConfiguration().uiMode;
            // UI_MODE_NIGHT_MASK isolates the night bits of uiMode. Only NIGHT_YES counts as dark;
            // NIGHT_NO and NIGHT_UNDEFINED give light.
            return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            Log.w(TAG, "isDarkTheme: Erro ao detectar tema", e);
            return false;
        }
    }
    
    /**
     * Limita a mensagem para exibição em notificações com imagem.
     * A imagem reduz o espaço de texto disponível, precisa ser mais curto.
     * 
     * Limites:
     * - Máximo 5 linhas
     * - Máximo 200 caracteres total
     * 
     * @param message Mensagem completa
     * @return Mensagem limitada para exibição com imagem
     */
    private String truncateForImageNotification(String message) {
        // An empty result here leaves the custom view's message text empty.
        if (message == null || message.isEmpty()) {
            return "";
        }
        
        final int MAX_LINES = 5;  // Máximo 5 linhas
        final int MAX_CHARS = 200; // Máximo 200 caracteres
        
        // Separa em linhas
        String[] lines = message.split("\n");
        
        // Se tem no máximo 5 linhas e no máximo 200 caracteres, retorna completo
        if (lines.length <= MAX_LINES && message.length() <= MAX_CHARS) {
            // For example, a 3-line, 150-char message is returned unchanged.
            return message;
        }
        
        // Constrói a mensagem limitada
        StringBuilder truncated = new StringBuilder();
        int linesAdded = 0;
        
        // Keeps at most the first 5 lines joined with "\n". For example, 7 lines of 10 chars give
        // 5 lines, 54 chars in all.
        for (String line : lines) {
            if (linesAdded >= MAX_LINES) {
                break;
            }
            
            if (truncated.length() > 0) {
                truncated.append("\n");
            }
            truncated.append(line);
            linesAdded++;
        }
        
        String result = truncated.toString();
        
        // Se ainda está muito longo, trunca pelos caracteres
        if (result.length() > MAX_CHARS) {
            // For example, one line of 250 chars becomes its first 197 chars plus "...", exactly
            // 200. In the 7-line example, 54 chars fit, so the else branch appends "..." for 57 in
            // all.
            result = result.substring(0, MAX_CHARS - 3) + "...";
        } else if (lines.length > MAX_LINES) {
            // Se excedeu as linhas, adiciona indicador
            result += "...";
        }
        
        return result;
    }
}
