/*
 * Wraps one app-private SharedPreferences file that holds app and session state under string keys:
 * a login token and user fields, device details, an FCM token, activity timestamps and a
 * first-launch flag. Every setter writes through one shared editor and commits at once, so the
 * value is on disk when the call returns. The readers tolerate a key stored under another type by
 * trying string, int, boolean and long in turn and turning the result into text. Token validity,
 * premium status and the two-minute status-check window are built on those readers, and two debug
 * methods render the state as text.
 */
package com.jalteren.meudorama.Provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefManager {
    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "status_app";

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    Context _context;
    SharedPreferences pref;
    /**
     * Created once in the constructor and reused by every setter and by remove; each call commits
     * right after its change, so no edit is left pending here.
     */
    SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);

        // commit writes to disk before returning, so a read made right after, even through a new
        // PrefManager, sees the value.
        editor.commit();
    }


    public void setString(String key, String value) {
        editor.putString(key, value);

        editor.commit();
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);

        editor.commit();
    }


    public void setLong(String key, long value) {
        editor.putLong(key, value);

        editor.commit();
    }


    public boolean getBoolean(String key) {
        // Missing keys read as true, so isFirstTimeLaunch and isDeviceActive both report true
        // until something stores false.
        return pref.getBoolean(key, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        setBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
    }

    public boolean isFirstTimeLaunch() {
        return getBoolean(IS_FIRST_TIME_LAUNCH);
    }


    public void remove(String key) {
        // Commits only when the key exists, so removing an absent key writes nothing.
        if (pref.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
    }


    /**
     * Returns the stored value as text whatever its type: a string as is, otherwise the first of
     * int, boolean and long that does not throw ClassCastException. A long 1700000000000 fails the
     * int and boolean reads and comes back as "1700000000000"; a missing key or a type such as
     * float gives "".
     */
    public String getString(String key) {
        if (pref.contains(key)) {
            try {
                return pref.getString(key, null);
            } catch (ClassCastException ex) {
                try {
                    return String.valueOf(pref.getInt(key, 0));
                } catch (ClassCastException ex2) {
                    try {
                        return String.valueOf(pref.getBoolean(key, false));
                    } catch (ClassCastException ex3) {
                        try {
                            return String.valueOf(pref.getLong(key, 0));
                        } catch (ClassCastException ex4) {
                            return "";
                        }
                    }
                }
            }
        }

        return "";
    }

    // getString com valor padrão
    public String getString(String key, String defaultValue) {
        // Same conversion chain as getString(key), but a missing key or an unconvertible type
        // yields defaultValue; the 0 and false passed below never come back as defaults because
        // the key is known to exist.
        if (pref.contains(key)) {
            try {
                return pref.getString(key, defaultValue);
            } catch (ClassCastException ex) {
                try {
                    return String.valueOf(pref.getInt(key, 0));
                } catch (ClassCastException ex2) {
                    try {
                        return String.valueOf(pref.getBoolean(key, false));
                    } catch (ClassCastException ex3) {
                        try {
                            return String.valueOf(pref.getLong(key, 0));
                        } catch (ClassCastException ex4) {
                            return defaultValue;
                        }
                    }
                }
            }
        }

        return defaultValue;
    }


    /**
     * No presence check: a missing key gives 0, an int is returned directly, a string is parsed so
     * "42" gives 42, and anything else, such as "abc" or a stored boolean, ends in the catch-all
     * and gives 0.
     */
    public int getInt(String key) {
        try {
            return pref.getInt(key, 0);
        } catch (ClassCastException ex) {
            try {
                return Integer.parseInt(pref.getString(key, "0"));
            } catch (Exception ex2) {
                return 0;
            }
        }
    }


    @SuppressWarnings("unused")
    public String getValueAsString(String key, String default_value) {
        // Same result as getString(key, defaultValue), with the presence test done first.
        if (!pref.contains(key)) {
            return default_value;
        }

        try {
            return pref.getString(key, default_value);
        } catch (ClassCastException ex) {
            try {
                return String.valueOf(pref.getInt(key, 0));
            } catch (ClassCastException ex2) {
                try {
                    return String.valueOf(pref.getBoolean(key, false));
                } catch (ClassCastException ex3) {
                    try {
                        return String.valueOf(pref.getLong(key, 0));
                    } catch (ClassCastException ex4) {
                        return default_value;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public int getValueAsInt(String key, int default_value) {
        // A missing key gives default_value; otherwise an int is returned, a numeric string is
        // parsed so "7" gives 7, and any failure also gives default_value.
        if (!pref.contains(key)) {
            return default_value;
        }

        try {
            return pref.getInt(key, default_value);
        } catch (ClassCastException ex) {
            try {
                return Integer.parseInt(pref.getString(key, String.valueOf(default_value)));
            } catch (Exception ex2) {
                return default_value;
            }
        }
    }

    public long getLong(String key) {
        // A missing key reads as 0, which shouldCheckStatus treats as a check long overdue.
        return pref.getLong(key, 0);
    }

    /**
     * All three must hold: a non-blank token, a token of exactly 40 or 64 hex digits, and a user
     * id that is neither blank nor "0". A 32-digit hex token fails the format test; a missing
     * ID_USER reads as "" and fails the id test.
     */
    public boolean isTokenValid() {
        String token = getString("TOKEN_USER");
        String userId = getString("ID_USER");

        if (token == null || token.trim().isEmpty()) {
            Log.w("PrefManager", "Token é nulo ou vazio");
            return false;
        }

        // Verifica se token tem formato válido (40 ou 64 caracteres hex)
        boolean isValidFormat = token.matches("[a-fA-F0-9]{40}") || token.matches("[a-fA-F0-9]{64}");

        if (!isValidFormat) {
            Log.w("PrefManager", "Token tem formato inválido. Tamanho: " + token.length() +
                    ". Esperado: 40 ou 64 caracteres hexadecimais.");
            return false;
        }

        if (userId == null || userId.trim().isEmpty() || userId.equals("0")) {
            Log.w("PrefManager", "User ID é inválido: " + userId);
            return false;
        }

        return true;
    }

    /**
     * Removes the token, the user profile fields, the LOGGED flag and the FCM token; device model,
     * OS, version and activity timestamps stay until clearDeviceInfo.
     */
    public void clearUserSession() {
        Log.i("PrefManager", "Limpando sessão do usuário");
        remove("TOKEN_USER");
        remove("ID_USER");
        remove("NAME_USER");
        remove("SALT_USER");
        remove("TYPE_USER");
        remove("USERN_USER");
        remove("IMAGE_USER");
        remove("NEW_SUBSCRIBE_ENABLED");
        remove("LOGGED");
        remove("FCM_TOKEN");
    }

    public boolean isUserLoggedInWithValidToken() {
        // The flag must read back as exactly "TRUE"; a boolean true stored under LOGGED converts
        // to "true" and does not match. The token check runs only when the flag matches.
        return "TRUE".equals(getString("LOGGED")) && isTokenValid();
    }

    public String getSessionDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("=== SESSÃO ATUAL ===\n");
        info.append("Logged: ").append(getString("LOGGED")).append("\n");
        info.append("User ID: ").append(getString("ID_USER")).append("\n");
        info.append("Nome: ").append(getString("NAME_USER")).append("\n");
        info.append("Email: ").append(getString("USERN_USER")).append("\n");

        String token = getString("TOKEN_USER");
        // Tokens over 10 characters show their first 8 and last 8 characters plus the length, so a
        // 64-character token prints 16 of its characters; shorter ones are printed whole.
        if (token != null && token.length() > 10) {
            info.append("Token: ").append(token.substring(0, 8)).append("...")
                    .append(token.substring(token.length() - 8)).append(" (")
                    .append(token.length()).append(" chars)\n");
        } else {
            info.append("Token: ").append(token).append("\n");
        }

        info.append("Token válido: ").append(isTokenValid() ? "SIM" : "NÃO").append("\n");
        return info.toString();
    }

    public void setFCMToken(String token) {
        setString("FCM_TOKEN", token);
        Log.i("PrefManager", "Token FCM salvo");
    }

    public String getFCMToken() {
        return getString("FCM_TOKEN", "");
    }

    public void setDeviceInfo(String model, String os, String appVersion) {
        setString("DEVICE_MODEL", model);
        setString("DEVICE_OS", os);
        setString("APP_VERSION", appVersion);
        Log.i("PrefManager", "Informações do dispositivo salvas: " + model + ", " + os + ", " + appVersion);
    }

    public String getDeviceModel() {
        return getString("DEVICE_MODEL", "");
    }

    public String getDeviceOS() {
        return getString("DEVICE_OS", "");
    }

    public String getAppVersion() {
        return getString("APP_VERSION", "");
    }

    public void setDeviceActive(boolean active) {
        setBoolean("DEVICE_ACTIVE", active);
        // Only activation stamps LAST_ACTIVITY; deactivating keeps the previous stamp.
        if (active) {
            setLong("LAST_ACTIVITY", System.currentTimeMillis());
        }
        Log.i("PrefManager", "Status do dispositivo alterado para: " + (active ? "ATIVO" : "INATIVO"));
    }

    public boolean isDeviceActive() {
        return getBoolean("DEVICE_ACTIVE");
    }

    public void updateLastActivity() {
        setLong("LAST_ACTIVITY", System.currentTimeMillis());
    }

    public long getLastActivity() {
        return getLong("LAST_ACTIVITY");
    }

    public void setLastStatusCheck(long timestamp) {
        setLong("LAST_STATUS_CHECK", timestamp);
    }

    public long getLastStatusCheck() {
        return getLong("LAST_STATUS_CHECK");
    }

    public boolean shouldCheckStatus() {
        // A never-set check reads as 0, so the difference is the whole current epoch time and the
        // result is true. Otherwise, with a last check of 1,000,000 and a current time of
        // 1,100,000, the difference is 100000, under the 120000 threshold, so the result is false.
        long lastCheck = getLastStatusCheck();
        long currentTime = System.currentTimeMillis();
        // Verifica a cada 2 minutos (120000 ms)
        return (currentTime - lastCheck) >= 120000;
    }

    /**
     * Premium means "premium" in any letter case or "1"; an int 1 stored under TYPE_USER also
     * passes, since getString converts it to "1".
     */
    public boolean isPremiumUser() {
        String userType = getString("TYPE_USER", "");
        return "premium".equalsIgnoreCase(userType) || "1".equals(userType);
    }

    /**
     * FCM_TOKEN is also removed by clearUserSession, so either call clears it.
     */
    public void clearDeviceInfo() {
        remove("FCM_TOKEN");
        remove("DEVICE_MODEL");
        remove("DEVICE_OS");
        remove("APP_VERSION");
        remove("DEVICE_ACTIVE");
        remove("LAST_ACTIVITY");
        remove("LAST_STATUS_CHECK");
        Log.i("PrefManager", "Informações do dispositivo limpas");
    }

    public String getDeviceDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("=== INFORMAÇÕES DO DISPOSITIVO ===\n");
        // Reports only whether the FCM token is set, never its value.
        info.append("FCM Token: ").append(getFCMToken().isEmpty() ? "NÃO DEFINIDO" : "DEFINIDO").append("\n");
        info.append("Modelo: ").append(getDeviceModel()).append("\n");
        info.append("OS: ").append(getDeviceOS()).append("\n");
        info.append("Versão App: ").append(getAppVersion()).append("\n");
        info.append("Dispositivo Ativo: ").append(isDeviceActive() ? "SIM" : "NÃO").append("\n");
        info.append("Usuário Premium: ").append(isPremiumUser() ? "SIM" : "NÃO").append("\n");
        info.append("Última Atividade: ").append(getLastActivity()).append("\n");
        info.append("Última Verificação: ").append(getLastStatusCheck()).append("\n");
        info.append("Deve Verificar Status: ").append(shouldCheckStatus() ? "SIM" : "NÃO").append("\n");
        return info.toString();
    }
}
