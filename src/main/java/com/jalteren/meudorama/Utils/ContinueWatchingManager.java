package com.jalteren.meudorama.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalteren.meudorama.entity.LatestEpisode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The "Continuar Assistindo" history, kept as JSON in its own preferences file, newest first.
 * A series has one entry (its last watched episode); a movie (no series id) has one entry per id.
 */
public class ContinueWatchingManager {
    private static final String TAG = "ContinueWatching";
    private static final String PREF_NAME = "continue_watching_prefs";
    private static final String KEY_EPISODES = "watched_episodes";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private ContinueWatchingManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A view of the history of the context's app; the state lives in the preferences only.
     */
    public static ContinueWatchingManager getInstance(Context context) {
        return new ContinueWatchingManager(context);
    }

    /**
     * The history, newest first; an empty list when there is none or it can't be read.
     */
    public List<LatestEpisode> getWatchedEpisodes() {
        String json = prefs.getString(KEY_EPISODES, null);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            List<LatestEpisode> list = gson.fromJson(json, new TypeToken<List<LatestEpisode>>() {}.getType());
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            Log.e(TAG, "Histórico ilegível: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Puts the entry first, replacing the series' previous entry (or the same movie's).
     */
    public boolean addWatchedEpisode(LatestEpisode episode) {
        List<LatestEpisode> list = getWatchedEpisodes();
        Iterator<LatestEpisode> it = list.iterator();
        while (it.hasNext()) {
            if (sameItem(it.next(), episode)) {
                it.remove();
            }
        }
        list.add(0, episode);
        return save(list);
    }

    public boolean removeEpisodeFromHistory(int episodeId) {
        List<LatestEpisode> list = getWatchedEpisodes();
        Iterator<LatestEpisode> it = list.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            if (it.next().getId() == episodeId) {
                it.remove();
                removed = true;
            }
        }
        return removed && save(list);
    }

    public boolean clearWatchedEpisodes() {
        return prefs.edit().remove(KEY_EPISODES).commit();
    }

    public static boolean isSerie(LatestEpisode e) {
        return e.getSerieId() != null && e.getSerieId() > 0;
    }

    private static boolean sameItem(LatestEpisode a, LatestEpisode b) {
        if (isSerie(a) || isSerie(b)) {
            return isSerie(a) && isSerie(b) && a.getSerieId().equals(b.getSerieId());
        }
        return a.getId().equals(b.getId());
    }

    private boolean save(List<LatestEpisode> list) {
        return prefs.edit().putString(KEY_EPISODES, gson.toJson(list)).commit();
    }
}
