package com.jalteren.meudorama.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.cast.CastManager;
import com.jalteren.meudorama.ui.activities.PlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the player tests: a fake H.264 decoder for ExoPlayer, the clock, the player's intent. */
final class PlayerTestSupport {
    private PlayerTestSupport() {
    }

    /** Robolectric has no codecs: one H.264 decoder that passes the samples through, and fresh singletons. */
    static void setUp() throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        Statics.reset(WatchProgressManager.class, CastManager.class, CastContext.class, MediaRouter.class);
    }

    /**
     * Runs the main looper 100 ms at a time until the condition holds, at half the speed of real time: the players
     * load in real time and the app's code times its saves with the real clock.
     */
    static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue("condition not reached in " + seconds + " s", condition.getAsBoolean());
    }

    static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    static Intent intent(String url, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("videoUrl", url).putExtra("videoType", type).putExtra("videoTitle", "Título")
                .putExtra("videoImage", "http://127.0.0.1/images/posters/1.jpg");
    }

    static ActivityController<PlayerActivity> open(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }
}
