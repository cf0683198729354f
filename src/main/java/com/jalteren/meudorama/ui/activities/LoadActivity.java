/*
 * Receives a notification tap and turns the "id" and "type" extras into one API call: a channel
 * for "channel", and a poster for any other type. When a body arrives, it hands it to
 * PosterAdapter.openPoster, which picks MovieActivity, SerieActivity or the live player. In every
 * outcome the activity finishes, so it never stays on the back stack.
 */
package com.jalteren.meudorama.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.Adapters.PosterAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Opened by a notification tap: loads the poster or channel of the "id" extra ("type" "poster" or
 * "channel") and opens its screen, a movie, a series or the live player.
 */
public class LoadActivity extends AppCompatActivity {
    private static final String TAG = "LoadActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // A missing id becomes 0, and that id is still requested.
        int id = getIntent().getIntExtra("id", 0);
        apiRest api = apiClient.getClient().create(apiRest.class);
        // A null or unknown "type" loads a poster.
        Call<Poster> call = "channel".equals(getIntent().getStringExtra("type"))
                ? api.getChannelById(id) : api.getPosterById(id);
        call.enqueue(new Callback<Poster>() {
            @Override
            public void onResponse(Call<Poster> call, Response<Poster> response) {
                // A success code with an empty body is treated like an error.
                if (response.isSuccessful() && response.body() != null) {
                    // image_view_load is the shared element for the transition into the opened
                    // screen.
                    PosterAdapter.openPoster(LoadActivity.this, response.body(), findViewById(R.id.image_view_load));
                } else {
                    Toast.makeText(LoadActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
                }
                // Finishing after either branch removes this loading screen from the back stack.
                finish();
            }

            @Override
            public void onFailure(Call<Poster> call, Throwable t) {
                Log.e(TAG, "Failed to load " + id + ": " + t.getMessage());
                Toast.makeText(LoadActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
