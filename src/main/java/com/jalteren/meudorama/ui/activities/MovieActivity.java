/*
 * Shows one movie's details and the time left of its saved watch progress, and starts
 * PlayerActivity on its first source. onCreate binds the views, then either shows the parcelable
 * poster at once or fetches it by id; in the second case showPoster runs from the Retrofit
 * callback. The poster field stays null until one of these paths fills it, so showProgress and
 * play both check it first. onResume calls showProgress again, so progress saved while the player
 * was open shows on return.
 */
package com.jalteren.meudorama.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Source;
import com.squareup.picasso.Picasso;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A movie: from the "poster" extra, or loaded by the "id" extra. Shows where the user stopped
 * watching and plays it.
 */
public class MovieActivity extends BaseActivity {
    private static final String TAG = "MovieActivity";
    /**
     * Null until the extra or the server response supplies it; play and showProgress check for
     * null before reading it.
     */
    private Poster poster;
    private ImageView image_view_activity_movie_cover, image_view_activity_movie_background;
    private TextView text_view_activity_movie_title, text_view_activity_movie_sub_title, text_view_activity_movie_description,
            text_view_activity_movie_year, text_view_activity_movie_duration, text_view_activity_movie_classification,
            text_view_activity_movie_imdb_rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        image_view_activity_movie_cover = findViewById(R.id.image_view_activity_movie_cover);
        image_view_activity_movie_background = findViewById(R.id.image_view_activity_movie_background);
        text_view_activity_movie_title = findViewById(R.id.text_view_activity_movie_title);
        text_view_activity_movie_sub_title = findViewById(R.id.text_view_activity_movie_sub_title);
        text_view_activity_movie_description = findViewById(R.id.text_view_activity_movie_description);
        text_view_activity_movie_year = findViewById(R.id.text_view_activity_movie_year);
        text_view_activity_movie_duration = findViewById(R.id.text_view_activity_movie_duration);
        text_view_activity_movie_classification = findViewById(R.id.text_view_activity_movie_classification);
        text_view_activity_movie_imdb_rating = findViewById(R.id.text_view_activity_movie_imdb_rating);
        // The button works before a fetched poster arrives; in that case play shows a toast
        // instead of starting the player.
        findViewById(R.id.floating_action_button_activity_movie_play).setOnClickListener(v -> play());

        poster = getIntent().getParcelableExtra("poster");
        if (poster != null) {
            showPoster();
        } else {
            // Without an "id" extra the request is made for id 0.
            loadPoster(getIntent().getIntExtra("id", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when a fetched poster may still be null; showPoster
        // repeats the call once the data is in.
        showProgress();
    }

    private void loadPoster(int id) {
        apiClient.getClient().create(apiRest.class).getPosterById(id).enqueue(new Callback<Poster>() {
            @Override
            public void onResponse(Call<Poster> call, Response<Poster> response) {
                // A non-2xx status or an empty body is only logged, and the views keep their
                // layout contents.
                if (response.isSuccessful() && response.body() != null) {
                    poster = response.body();
                    showPoster();
                } else {
                    Log.e(TAG, "Filme " + id + " não encontrado: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Poster> call, Throwable t) {
                Log.e(TAG, "Falha ao carregar o filme " + id + ": " + t.getMessage());
            }
        });
    }

    private void showPoster() {
        text_view_activity_movie_title.setText(poster.getTitle());
        text_view_activity_movie_description.setText(poster.getDescription());
        text_view_activity_movie_year.setText(poster.getYear());
        text_view_activity_movie_duration.setText(poster.getDuration());
        text_view_activity_movie_classification.setText(poster.getClassification());
        text_view_activity_movie_imdb_rating.setText(poster.getImdb());
        Picasso.get().load(poster.getImage()).placeholder(R.drawable.poster_placeholder).into(image_view_activity_movie_cover);
        // The background falls back to the poster image when getCover is null.
        Picasso.get().load(poster.getCover() != null ? poster.getCover() : poster.getImage())
                .placeholder(R.drawable.placeholder).into(image_view_activity_movie_background);
        showProgress();
    }

    /**
     * The remaining time of the saved progress, hidden when there is none.
     */
    private void showProgress() {
        // Progress is stored per movie id, so without a poster or an id the subtitle line keeps
        // its layout visibility.
        if (poster == null || poster.getId() == null) {
            return;
        }
        Map<String, Long> progress = WatchProgressManager.getInstance(this).getMovieProgress(poster.getId());
        // A saved entry with zero duration counts as no progress and hides the line, the same as
        // having no entry.
        if (progress != null && progress.get("duration") > 0) {
            text_view_activity_movie_sub_title.setText("Continuar assistindo: "
                    + WatchProgressManager.formatRemainingTime(progress.get("position"), progress.get("duration")));
            text_view_activity_movie_sub_title.setVisibility(View.VISIBLE);
        } else {
            text_view_activity_movie_sub_title.setVisibility(View.GONE);
        }
    }

    private void play() {
        if (poster == null || poster.getSources() == null || poster.getSources().isEmpty()) {
            Toast.makeText(this, R.string.no_source_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first source is played; any others are ignored.
        Source source = poster.getSources().get(0);
        // Kind "movie" makes PlayerActivity read and cast progress under the movie id. The
        // subtitles travel as JSON, which PlayerActivity turns back into a list with Gson.
        startActivity(PlayerActivity.intentFor(this, source, poster.getTitle(), poster.getImage(), poster.getId(), "movie")
                .putExtra("subtitles", new Gson().toJson(poster.getSubtitles())));
    }
}
