package com.jalteren.meudorama;

import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.ui.dialogs.RewardedAdBlockDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Static state put back as a fresh process has it, for tests that share one JVM. */
public final class Statics {
    private Statics() {
    }

    /** Sets every non-final static field of the types to false, 0 or null (singletons' instances among them). */
    public static void reset(Class<?>... types) throws ReflectiveOperationException {
        for (Class<?> type : types) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? (Object) 0L : null);
                }
            }
        }
    }

    /** The ad system as before the start loads its configuration (default cooldowns): taps go straight through. */
    public static void resetAdSystem() throws ReflectiveOperationException {
        reset(UniversalAdManager.class, RewardedAdBlockDialog.class);
        Field def = UniversalAdManager.class.getDeclaredField("DEFAULT_COOLDOWN_MS");
        def.setAccessible(true);
        for (String cooldown : new String[]{"currentCooldownMs", "currentRewardedCooldownMs"}) {
            Field f = UniversalAdManager.class.getDeclaredField(cooldown);
            f.setAccessible(true);
            f.set(null, def.get(null));
        }
    }
}
