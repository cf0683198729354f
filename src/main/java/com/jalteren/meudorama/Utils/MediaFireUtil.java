package com.jalteren.meudorama.Utils;

import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for link strings. No method keeps state, and every step is logged.
 */
public class MediaFireUtil {
    private static final String TAG = "MediaFireUtil";

    /**
     * Corrige URLs do MediaFire que contêm padrões data-scrambled-url
     */
    public static String processMediaFireUrl(String url) {
        // Returns null when the link cannot be used directly: a scrambled link whose decoded text
        // does not look like a video, or a /file/ page. Otherwise it returns the decoded address
        // or the input unchanged. Null or blank input comes back as given.
        android.util.Log.e("DEBUG_MEDIAFIRE", "INICIO processMediaFireUrl - URL: " + (url != null ? url.length() + " chars" : "NULL"));

        if (url == null || url.trim().isEmpty()) {
            android.util.Log.w(TAG, "🚫 URL vazia ou nula recebida");
            return url;
        }

        android.util.Log.d(TAG, "🔧 Processando URL MediaFire: " + url);
        android.util.Log.e("DEBUG_MEDIAFIRE", "URL contém mediafire.com: " + url.contains("mediafire.com"));
        android.util.Log.e("DEBUG_MEDIAFIRE", "URL contém javascript:void: " + url.contains("javascript:void(0)"));

        // Log para debug de caracteres especiais
        if (url.contains("%")) {
            android.util.Log.d(TAG, "🔍 URL contém caracteres codificados (%)");
        }
        if (hasSpecialCharacters(url)) {
            android.util.Log.d(TAG, "🌐 URL contém caracteres especiais/acentos");
        }

        // Verifica se a URL contém padrão javascript:void(0) com data-scrambled-url
        if (url.contains("javascript:void(0)") && url.contains("data-scrambled-url=")) {
            android.util.Log.d(TAG, "🎯 Detectado padrão data-scrambled-url do MediaFire");
            // Both markers must be present. A scrambled attribute without javascript:void(0) skips
            // decoding and goes to the host checks below.
            String decodedUrl = extractRealUrlFromScrambled(url);
            // A null or unchanged decode falls through to the host checks. A decoded address that
            // fails the video test makes the whole call return null.
            if (decodedUrl != null && !decodedUrl.equals(url)) {
                android.util.Log.d(TAG, "✅ URL decodificada: " + decodedUrl);

                // Valida se a URL decodificada parece ser de um arquivo de vídeo
                if (isLikelyVideoUrl(decodedUrl)) {
                    android.util.Log.d(TAG, "🌐 URL validada como arquivo de vídeo: " + decodedUrl);
                    return decodedUrl;
                } else {
                    android.util.Log.w(TAG, "❌ URL decodificada não parece ser arquivo de vídeo válido");
                    return null;
                }
            }
        }

        // Verifica formato antigo do MediaFire (URLs com /file/)
        if (url.contains("mediafire.com")) {
            // Any address containing /file/ is rejected before the download test. A mediafire.com
            // address with neither marker is returned unchanged.
            android.util.Log.d(TAG, "📝 URL MediaFire formato antigo detectada");

            // URLs antigas com /file/ não são links diretos de vídeo
            if (url.contains("/file/") && url.contains("/file")) {
                android.util.Log.w(TAG, "⚠️ URL MediaFire formato antigo - não é link direto de vídeo");
                android.util.Log.w(TAG, "💡 Esta URL precisa ser processada via browser primeiro");
                return null;
            }

            // Se já é link direto, retorna como está
            if (url.contains("download") && !url.contains("/file/")) {
                android.util.Log.d(TAG, "✅ URL MediaFire direta detectada");
                return url;
            }
        }

        // Se não mudou nada, retorna a URL original
        android.util.Log.d(TAG, "📝 URL não é do MediaFire ou não precisa processamento");
        return url;
    }

    /**
     * Extrai a URL real do atributo data-scrambled-url codificado em Base64
     */
    public static String extractRealUrlFromScrambled(String html) {
        // Only the first data-scrambled-url="..." value is used, and that value cannot contain a
        // double quote. Bad Base64 makes Base64.decode throw IllegalArgumentException, which is
        // caught here, so the result is null, the same as when the attribute is missing.
        try {
            // Pattern para encontrar data-scrambled-url="..."
            Pattern pattern = Pattern.compile("data-scrambled-url=\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(html);

            if (matcher.find()) {
                String encodedUrl = matcher.group(1);
                // Logs at most the first 50 characters of the encoded value.
                android.util.Log.d(TAG, "🔍 Base64 encontrado: " + encodedUrl.substring(0, Math.min(50, encodedUrl.length())) + "...");

                // Decodifica Base64
                byte[] decodedBytes = Base64.decode(encodedUrl, Base64.DEFAULT);
                String decodedUrl = new String(decodedBytes, "UTF-8");

                // Verifica se a decodificação foi bem-sucedida (sem caracteres inválidos)
                if (containsInvalidCharacters(decodedUrl)) {
                    // Bytes that give control characters or U+FFFD under UTF-8 are read again as
                    // ISO-8859-1. That charset maps every byte to a character, so this second
                    // result is returned without another check.
                    android.util.Log.w(TAG, "⚠️ URL decodificada contém caracteres inválidos, tentando ISO-8859-1");
                    decodedUrl = new String(decodedBytes, "ISO-8859-1");
                }

                android.util.Log.d(TAG, "🔓 URL decodificada: " + decodedUrl);
                return decodedUrl;
            } else {
                android.util.Log.w(TAG, "⚠️ Padrão data-scrambled-url não encontrado");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "❌ Erro ao decodificar Base64: " + e.getMessage());
        }

        return null;
    }

    /**
     * Valida se uma URL parece ser de um arquivo de vídeo válido
     */
    private static boolean isLikelyVideoUrl(String url) {
        // Extensions match anywhere in the lowercased text, not only at the end. For example, a
        // query holding ".mp4" passes.
        if (url == null) return false;

        String lowerUrl = url.toLowerCase();

        // Lista de extensões de vídeo comuns
        String[] videoExtensions = {".mp4", ".mkv", ".avi", ".m3u8", ".ts", ".flv", ".webm", ".mov"};

        for (String extension : videoExtensions) {
            if (lowerUrl.contains(extension)) {
                android.util.Log.d(TAG, "✅ URL contém extensão de vídeo");
                return true;
            }
        }

        // Verifica se contém palavras-chave de download direto
        if (lowerUrl.contains("download") && lowerUrl.contains("mediafire.com")) {
            android.util.Log.d(TAG, "✅ URL parece ser download direto do MediaFire");
            return true;
        }

        // Verifica se é uma URL válida do MediaFire com padrão direto
        if (url.startsWith("http") && url.contains("mediafire.com") &&
            (url.contains("/download/") || url.matches(".*download\\d+\\.mediafire\\.com.*"))) {
            android.util.Log.d(TAG, "✅ URL parece ser link direto do MediaFire válido");
            return true;
        }

        android.util.Log.w(TAG, "⚠️ URL não parece ser arquivo de vídeo direto");
        return false;
    }

    /**
     * Verifica se a string contém caracteres de controle ou inválidos
     */
    private static boolean containsInvalidCharacters(String str) {
        // Null counts as invalid. Tab, CR and LF are allowed. Any other ISO control character or
        // U+FFFD marks the text as a bad decode.
        if (str == null) return true;

        for (char c : str.toCharArray()) {
            // Detecta caracteres de controle (exceto tab e quebras de linha)
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                return true;
            }
            // Detecta caracteres de substituição
            if (c == '\uFFFD') {
                return true;
            }
        }

        return false;
    }

    /**
     * Verifica se uma URL é do MediaFire
     */
    public static boolean isMediaFireUrl(String url) {
        // This is a plain substring test, so the host name anywhere in the string, even inside a
        // query, matches.
        return url != null && url.contains("mediafire.com");
    }

    /**
     * Corrige a codificação de URLs do MediaFire, trocando '+' por '%20'
     */
    public static String fixMediaFireUrlEncoding(String url) {
        // Every '+' is replaced, wherever it sits. An existing "%2B" is left alone. Example:
        // "a+b+c" becomes "a%20b%20c".
        if (url == null) {
            android.util.Log.w(TAG, "⚠️ fixMediaFireUrlEncoding: URL nula recebida");
            return null;
        }

        android.util.Log.d(TAG, "🔧 fixMediaFireUrlEncoding: Iniciando correção para URL de " + url.length() + " caracteres");

        // Conta quantos caracteres '+' existem na URL
        int plusCount = url.length() - url.replace("+", "").length();
        // The count is the length drop after removing '+'. For example, 12 characters with 3
        // pluses leave 9, so the count is 3.
        android.util.Log.d(TAG, "📊 fixMediaFireUrlEncoding: Encontrados " + plusCount + " caracteres '+' na URL");

        // Substitui '+' por '%20' para espaços em URLs do MediaFire
        String fixedUrl = url.replace("+", "%20");

        if (!url.equals(fixedUrl)) {
            android.util.Log.d(TAG, "🔧 fixMediaFireUrlEncoding: Correção aplicada - " + plusCount + " ocorrências de '+' → '%20'");
            android.util.Log.d(TAG, "📝 fixMediaFireUrlEncoding: URL antes: " + url);
            android.util.Log.d(TAG, "✅ fixMediaFireUrlEncoding: URL depois: " + fixedUrl);
        } else {
            android.util.Log.d(TAG, "ℹ️ fixMediaFireUrlEncoding: Nenhuma correção necessária - URL não continha '+'");
        }

        return fixedUrl;
    }

    /**
     * Verifica se a string contém caracteres especiais
     */
    private static boolean hasSpecialCharacters(String str) {
        // Checks UTF-16 chars above 127, so any accented letter or emoji counts. The result only
        // drives a log line.
        if (str == null) return false;

        // Caracteres que não são ASCII básicos
        for (char c : str.toCharArray()) {
            if (c > 127) { // Caracteres não-ASCII
                return true;
            }
        }

        return false;
    }
}
