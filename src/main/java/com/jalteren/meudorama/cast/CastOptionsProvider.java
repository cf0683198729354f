package com.jalteren.meudorama.cast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.jalteren.meudorama.ui.activities.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Provedor de opções do Google Cast
 * Centraliza a configuração do receptor e botões da notificação
 */
public class CastOptionsProvider implements OptionsProvider {

    /**
     * Retorna as opções do Cast
     */
    @Override
    public CastOptions getCastOptions(@NonNull Context context) {
        // Receptor de mídia padrão do Cast
        String applicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

        // Opções de mídia na notificação
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(getNotificationOptions())
                .setExpandedControllerActivityClassName(
                        ExpandedControlsActivity.class.getName())
                .build();

        // The Cast framework builds this provider by class name when CastContext is first created,
        // so it needs a public no-arg constructor.
        return new CastOptions.Builder()
                .setReceiverApplicationId(applicationId)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    /**
     * Lista de provedores de sessão adicionais (nenhum)
     */
    @Nullable
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context) {
        // Null means no session providers beyond the Cast one.
        return null;
    }

    /**
     * Configura as ações dos botões na notificação
     * TOGGLE_PLAYBACK corresponde ao botão de pausar/play
     */
    private List<String> getButtonActions() {
        List<String> buttonActions = new ArrayList<>();
        // Order matters: the compact indexes in getNotificationOptions refer to positions in this
        // list.
        buttonActions.add(MediaIntentReceiver.ACTION_REWIND);
        buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        buttonActions.add(MediaIntentReceiver.ACTION_FORWARD);
        buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);
        return buttonActions;
    }

    /**
     * Configura as opções de notificação do Cast
     */
    private NotificationOptions getNotificationOptions() {
        // Ícones compactos: TOGGLE_PLAYBACK (1) e FORWARD (2)
        int[] compatActions = new int[] { 1, 2 };

        // compatActions holds indexes into getButtonActions(), so reordering that list changes
        // which buttons the compact view shows.
        return new NotificationOptions.Builder()
                .setActions(getButtonActions(), compatActions)
                .setTargetActivityClassName(HomeActivity.class.getName())
                .build();
    }

    /**
     * Implementação customizada do ImagePicker
     * Seleciona a imagem apropriada para exibir no player de notificação
     */
    private static class ImagePickerImpl extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            // Returning null shows no image in the notification or controller.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            // buildMediaInfo adds at most one image, the poster, so index 0 is that poster
            // whenever one was given.
            List<WebImage> images = mediaMetadata.getImages();
            if ((images == null) || images.isEmpty()) {
                return null;
            }
            if (type == 0) {
                // Tipo de imagem desconhecido: nenhuma imagem
                return null;
            }

            // Demais tipos: usar sempre a primeira imagem (Poster)
            return images.get(0);
        }
    }
}
