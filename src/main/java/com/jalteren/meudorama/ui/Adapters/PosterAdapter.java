/*
 * Shows a list of posters as item_poster cards and routes a tap to the right screen.
 * onCreateViewHolder inflates a card, PosterHolder keeps its four views, and onBindViewHolder
 * fills them with Picasso and setLabel and hooks the image tap to openPoster. openPoster is public
 * and static, so other screens such as LoadActivity reuse the same routing. Channels skip the
 * detail screens and go through playLive straight into PlayerActivity. The constructor keeps the
 * list it is given, so the caller's later changes show up once it notifies the adapter.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Source;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.PlayerActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Poster cards of a genre row, a channel row, or a genre/category screen. A tap opens the
 * poster's screen; a channel plays live.
 */
public class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.PosterHolder> {
    private final List<Poster> posterList;
    private final Activity activity;

    public PosterAdapter(List<Poster> posterList, Activity activity) {
        this.posterList = posterList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public PosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PosterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PosterHolder holder, int position) {
        Poster poster = posterList.get(position);
        // The placeholder shows while the image loads, and also stays in place when the load
        // fails.
        Picasso.get().load(poster.getImage()).placeholder(R.drawable.poster_placeholder)
                .error(R.drawable.poster_placeholder).into(holder.image);
        holder.title.setText(poster.getTitle());
        setLabel(holder.label, poster.getLabel());
        setLabel(holder.subLabel, poster.getSublabel());
        // The position is read again when the tap happens rather than taken from the bind call, so
        // the poster still matches after items above it move.
        holder.image.setOnClickListener(v -> openPoster(activity, posterList.get(holder.getAdapterPosition()), holder.image));
    }

    @Override
    public int getItemCount() {
        return posterList.size();
    }

    /**
     * An empty label is removed with GONE rather than INVISIBLE, so it takes no space. For example
     * "HD" shows, while null or "" hides the view.
     */
    private static void setLabel(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A "movie" opens MovieActivity, a "channel" plays live, anything else opens SerieActivity,
     * with the poster under "poster" and the image shared as "imageMain".
     */
    public static void openPoster(Activity activity, Poster poster, View image) {
        // Putting the constant first means a null type does not throw. Such a poster falls through
        // to SerieActivity.
        if ("channel".equals(poster.getType())) {
            playLive(activity, poster);
            return;
        }
        // For example, type "movie" opens MovieActivity, while "serie", null or any other value
        // opens SerieActivity.
        Intent intent = new Intent(activity, "movie".equals(poster.getType()) ? MovieActivity.class : SerieActivity.class);
        intent.putExtra("poster", poster);
        // Pairs the tapped image with the view named "imageMain" in the opened screen for the
        // shared-element animation.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image, "imageMain");
        activity.startActivity(intent, options.toBundle());
    }

    private static void playLive(Activity activity, Poster channel) {
        // A channel with a null or empty source list only shows a toast and starts nothing.
        if (channel.getSources() == null || channel.getSources().isEmpty()) {
            Toast.makeText(activity, R.string.no_source_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first source is played; any others are ignored.
        Source source = channel.getSources().get(0);
        activity.startActivity(PlayerActivity.intentFor(activity, source, channel.getTitle(), channel.getImage(), channel.getId(), "channel")
                .putExtra("isLive", true));
    }

    static class PosterHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView label;
        final TextView subLabel;

        PosterHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view_item_poster_image);
            title = itemView.findViewById(R.id.text_view_item_poster_title);
            label = itemView.findViewById(R.id.text_view_item_poster_label);
            subLabel = itemView.findViewById(R.id.text_view_item_poster_sub_label);
        }
    }
}
