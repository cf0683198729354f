package com.jalteren.meudorama.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Gerenciador de votos para pedidos de conteúdo
 * Persiste os votos dos usuários usando SharedPreferences
 */
public class VoteManager {
    /**
     * Votes are stored in a private preferences file, so they stay on this device only.
     */
    private static final String PREFS_NAME = "user_votes";
    private static final String KEY_VOTED_REQUESTS = "voted_requests";
    
    private static VoteManager instance;
    private SharedPreferences prefs;
    
    private VoteManager(Context context) {
        // A single preferences file and key hold every vote as one string set.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VoteManager getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton never holds an Activity.
            instance = new VoteManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Verifica se o usuário já votou em um pedido específico
     */
    public boolean hasVoted(int requestId) {
        Set<String> votedRequests = getVotedRequests();
        // IDs are stored as decimal strings. Temporary entries are stored as "temp_<id>", so for
        // example hasVoted(42) does not match "temp_42".
        return votedRequests.contains(String.valueOf(requestId));
    }
    
    /**
     * Marca que o usuário votou em um pedido
     */
    public void markAsVoted(int requestId) {
        Set<String> votedRequests = getVotedRequests();
        // The value is a Set, so marking the same ID twice leaves the count unchanged.
        votedRequests.add(String.valueOf(requestId));
        saveVotedRequests(votedRequests);
        
        PedidosTMDBLogger.logDebug("VoteManager", "✅ Pedido " + requestId + " marcado como votado. Total: " + votedRequests.size());
    }
    
    /**
     * Marca automaticamente o usuário como votado ao criar um pedido
     */
    public void markAsVotedOnCreation(int requestId, String title) {
        // Stores exactly what markAsVoted stores; the title is only used in the log message.
        Set<String> votedRequests = getVotedRequests();
        votedRequests.add(String.valueOf(requestId));
        saveVotedRequests(votedRequests);
        
        PedidosTMDBLogger.logDebug("VoteManager", "🎬 Pedido criado e marcado como votado automaticamente - ID: " + requestId + " | Título: '" + title + "' | Total: " + votedRequests.size());
    }
    
    /**
     * Remove o voto do usuário (desvotar)
     */
    public void removeVote(int requestId) {
        Set<String> votedRequests = getVotedRequests();
        // Removing an ID that is not present leaves the set as it was, but it is still written
        // back.
        votedRequests.remove(String.valueOf(requestId));
        saveVotedRequests(votedRequests);
        
        PedidosTMDBLogger.logDebug("VoteManager", "❌ Voto removido do pedido " + requestId + ". Total: " + votedRequests.size());
    }
    
    /**
     * Obtém a lista de pedidos que o usuário já votou
     */
    public Set<String> getVotedRequests() {
        // The set from getStringSet must not be modified, so callers always get a mutable copy.
        return new HashSet<>(prefs.getStringSet(KEY_VOTED_REQUESTS, new HashSet<>()));
    }
    
    /**
     * Salva a lista de pedidos votados
     */
    private void saveVotedRequests(Set<String> votedRequests) {
        // apply() writes to disk asynchronously, but the next read in this process already sees
        // the new set.
        prefs.edit()
            .putStringSet(KEY_VOTED_REQUESTS, votedRequests)
            .apply();
    }
    
    /**
     * Limpa todos os votos
     */
    public void clearAllVotes() {
        // Once the key is removed, reads fall back to an empty set.
        prefs.edit()
            .remove(KEY_VOTED_REQUESTS)
            .apply();
        
        PedidosTMDBLogger.logDebug("VoteManager", "🔄 Todos os votos foram limpos");
    }
    
    /**
     * Obtém o total de pedidos votados pelo usuário
     */
    public int getTotalVotedRequests() {
        return getVotedRequests().size();
    }
    
    /**
     * Marca um pedido temporário como votado
     */
    public void markTemporaryAsVoted(int tmdbId, String title) {
        Set<String> votedRequests = getVotedRequests();
        // The prefix keeps temporary IDs apart from numeric request IDs in the same set.
        String tempId = "temp_" + tmdbId; // Identificador temporário
        votedRequests.add(tempId);
        saveVotedRequests(votedRequests);
        
        PedidosTMDBLogger.logDebug("VoteManager", "📝 Pedido temporário marcado como votado - TMDB ID: " + tmdbId + " | Título: '" + title + "' | Temp ID: " + tempId + " | Total: " + votedRequests.size());
    }
    
    /**
     * Para debug - mostra todos os votos armazenados
     */
    public void logStats() {
        Set<String> votedRequests = getVotedRequests();
                       PedidosTMDBLogger.logDebug("VoteManager", "📊 Estatísticas - Total de pedidos votados: " + votedRequests.size() + " | IDs: " + votedRequests.toString());
    }
}
