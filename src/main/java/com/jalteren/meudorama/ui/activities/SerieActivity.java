/*
 * Shows one series' details and the episodes of a chosen season, each row with its saved progress,
 * and starts PlayerActivity on a tapped episode. The poster comes from the extra or is fetched by
 * the "id" extra. Only then are the seasons fetched, because the episode rows are built with the
 * poster. showSeasons fills the spinner and picks the season from the intent; showSeason builds
 * the episode adapter and scrolls to the requested episode. serieId ties together the requests,
 * the extras given to the player and the filter of the progress receiver; with onResume, that
 * receiver makes the rows bind again after progress changes.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Episode;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Season;
import com.jalteren.meudorama.entity.Source;
import com.jalteren.meudorama.ui.Adapters.EpisodeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A series: from the "poster" extra, or loaded by the "id" extra alone. Lists the episodes of the
 * chosen season with their progress; "season_number" and "episode_number" (or "episode_id") open
 * it at that episode.
 */
public class SerieActivity extends BaseActivity {
    private static final String TAG = "SerieActivity";
    /**
     * Null until the extra or the response supplies it; seasons are fetched only after it is set,
     * since the rows and play use it.
     */
    private Poster poster;
    /**
     * An index in this list equals the spinner position; showSeason numbers a season as its index
     * plus 1.
     */
    private List<Season> seasons = new ArrayList<>();
    private int serieId;
    private EpisodeAdapter episodeAdapter;
    private ImageView image_view_activity_serie_cover, image_view_activity_serie_background;
    private TextView text_view_activity_serie_title, text_view_activity_serie_description, text_view_activity_serie_year,
            text_view_activity_serie_classification, text_view_activity_serie_imdb_rating;
    private Spinner spinner_activity_serie_season_list;
    private RecyclerView recycle_view_activity_activity_serie_episodes;
    /**
     * The player announces each progress it saves; the rows of this series are bound again.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other series, or with no serie_id extra (read as 0), are ignored.
            if (episodeAdapter != null && intent.getIntExtra("serie_id", 0) == serieId) {
                episodeAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie);
        // Not exported, so only broadcasts from this app reach it; it stays registered until
        // onDestroy.
        ContextCompat.registerReceiver(this, progressReceiver,
                new IntentFilter("com.jalteren.meudorama.PROGRESS_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        image_view_activity_serie_cover = findViewById(R.id.image_view_activity_serie_cover);
        image_view_activity_serie_background = findViewById(R.id.image_view_activity_serie_background);
        text_view_activity_serie_title = findViewById(R.id.text_view_activity_serie_title);
        text_view_activity_serie_description = findViewById(R.id.text_view_activity_serie_description);
        text_view_activity_serie_year = findViewById(R.id.text_view_activity_serie_year);
        text_view_activity_serie_classification = findViewById(R.id.text_view_activity_serie_classification);
        text_view_activity_serie_imdb_rating = findViewById(R.id.text_view_activity_serie_imdb_rating);
        spinner_activity_serie_season_list = findViewById(R.id.spinner_activity_serie_season_list);
        recycle_view_activity_activity_serie_episodes = findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        recycle_view_activity_activity_serie_episodes.setLayoutManager(new LinearLayoutManager(this));

        poster = getIntent().getParcelableExtra("poster");
        if (poster != null) {
            // The poster's id is unboxed into serieId.
            serieId = poster.getId();
            showPoster();
            loadSeasons();
        } else {
            // Without an "id" extra, the series and its seasons are requested for id 0.
            serieId = getIntent().getIntExtra("id", 0);
            loadPoster();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    /**
     * Progress changes while the player is open, so the episode rows are bound again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // No adapter exists until the seasons have loaded.
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    private void loadPoster() {
        apiClient.getClient().create(apiRest.class).getPosterById(serieId).enqueue(new Callback<Poster>() {
            @Override
            public void onResponse(Call<Poster> call, Response<Poster> response) {
                if (response.isSuccessful() && response.body() != null) {
                    poster = response.body();
                    showPoster();
                    // Seasons are requested only once the poster is known.
                    loadSeasons();
                } else {
                    Log.e(TAG, "Série " + serieId + " não encontrada: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Poster> call, Throwable t) {
                Log.e(TAG, "Falha ao carregar a série " + serieId + ": " + t.getMessage());
            }
        });
    }

    private void showPoster() {
        text_view_activity_serie_title.setText(poster.getTitle());
        text_view_activity_serie_description.setText(poster.getDescription());
        text_view_activity_serie_year.setText(poster.getYear());
        text_view_activity_serie_classification.setText(poster.getClassification());
        text_view_activity_serie_imdb_rating.setText(poster.getImdb());
        Picasso.get().load(poster.getImage()).placeholder(R.drawable.poster_placeholder).into(image_view_activity_serie_cover);
        // The background falls back to the poster image when there is no cover.
        Picasso.get().load(poster.getCover() != null ? poster.getCover() : poster.getImage())
                .placeholder(R.drawable.placeholder).into(image_view_activity_serie_background);
    }

    private void loadSeasons() {
        apiClient.getClient().create(apiRest.class).getSeasonsBySerie(serieId).enqueue(new Callback<List<Season>>() {
            @Override
            public void onResponse(Call<List<Season>> call, Response<List<Season>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    showSeasons(response.body());
                } else {
                    Log.e(TAG, "Temporadas da série " + serieId + " indisponíveis: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Season>> call, Throwable t) {
                Log.e(TAG, "Falha ao carregar temporadas: " + t.getMessage());
            }
        });
    }

    private void showSeasons(List<Season> list) {
        seasons = list;
        List<String> titles = new ArrayList<>();
        for (Season season : seasons) {
            titles.add(season.getTitle());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_activity_serie_season_list.setAdapter(adapter);
        // The spinner reports a selection on its own once laid out, so showSeason can run twice
        // for one season; its first check returns early the second time.
        spinner_activity_serie_season_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSeason(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // season_number counts from 1 and defaults to 1; a value out of range gives the first
        // season. For example, 3 with two seasons gives index 2, which is reset to 0.
        int seasonIndex = getIntent().getIntExtra("season_number", 1) - 1;
        if (seasonIndex < 0 || seasonIndex >= seasons.size()) {
            seasonIndex = 0;
        }
        // With no seasons, nothing is selected and no episode adapter is made.
        if (!seasons.isEmpty()) {
            spinner_activity_serie_season_list.setSelection(seasonIndex);
            showSeason(seasonIndex);
        }
    }

    /**
     * Shows the season's episodes; progress is keyed by the season's number (its place, from 1).
     * The first time, the list scrolls to the episode the screen was opened for.
     */
    private void showSeason(int index) {
        // The same episodes list object means this season is already shown; rebuilding would drop
        // the scroll position.
        if (episodeAdapter != null && episodeAdapter.getEpisodes() == seasons.get(index).getEpisodes()) {
            return;
        }
        Season season = seasons.get(index);
        // A season without an episode list shows an empty one.
        List<Episode> episodes = season.getEpisodes() != null ? season.getEpisodes() : new ArrayList<>();
        episodeAdapter = new EpisodeAdapter(episodes, this, poster, season, index + 1);
        episodeAdapter.setOnItemClickListener((view, episode, position) -> play(index + 1, episode, position));
        recycle_view_activity_activity_serie_episodes.setAdapter(episodeAdapter);
        // Scrolling happens only in the season the screen was opened for.
        if (index + 1 == getIntent().getIntExtra("season_number", 1)) {
            // The target starts from episode_number (counted from 1) and is replaced by the row
            // whose id equals episode_id. For example, episode_number 5 gives row 4, but an
            // episode_id match in row 2 gives row 2. With no episode_id, the default 0 matches
            // only an episode with id 0.
            int target = getIntent().getIntExtra("episode_number", 1) - 1;
            int episodeId = getIntent().getIntExtra("episode_id", 0);
            for (int i = 0; i < episodes.size(); i++) {
                if (episodes.get(i).getId() != null && episodes.get(i).getId() == episodeId) {
                    target = i;
                }
            }
            // Row 0 is already at the top, and targets outside the list are skipped.
            if (target > 0 && target < episodes.size()) {
                recycle_view_activity_activity_serie_episodes.scrollToPosition(target);
            }
        }
    }

    /**
     * Plays the episode; its progress is saved under the series id, the season number and the
     * episode id, as the rows read it.
     */
    private void play(int seasonNumber, Episode episode, int position) {
        // An episode without sources shows a toast instead of opening the player.
        if (episode.getSources() == null || episode.getSources().isEmpty()) {
            Toast.makeText(this, R.string.no_source_available, Toast.LENGTH_SHORT).show();
            return;
        }
        Source source = episode.getSources().get(0);
        // Kind "serie" makes PlayerActivity key progress by series, season and episode id; the
        // episode image falls back to the series poster's.
        Intent intent = PlayerActivity.intentFor(this, source, episode.getTitle(),
                episode.getImage() != null ? episode.getImage() : poster.getImage(), episode.getId(), "serie");
        intent.putExtra("serieId", serieId);
        intent.putExtra("seasonNumber", seasonNumber);
        intent.putExtra("episodeId", episode.getId());
        // The episode number is the row's place in the season plus 1, not a field of Episode.
        intent.putExtra("episodeNumber", position + 1);
        intent.putExtra("serieTitle", poster.getTitle());
        // Subtitles travel as JSON and are parsed by PlayerActivity with Gson.
        intent.putExtra("subtitles", new Gson().toJson(episode.getSubtitles()));
        startActivity(intent);
    }
}
