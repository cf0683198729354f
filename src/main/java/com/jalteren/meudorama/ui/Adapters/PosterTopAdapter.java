/*
 * Shows a ranked grid of posters, each with an image, a title, an optional label and sublabel, and
 * a rank number on the first twenty rows. Tapping an image opens MovieActivity when the poster
 * type is "movie" and SerieActivity otherwise. The tapped poster is passed as the "poster" extra,
 * with a shared-element transition on the image. A flag set at construction shows or hides the
 * delete overlay on every row. The list is kept by reference, so changes the caller makes to it
 * are seen through getItemCount and binding.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PosterTopAdapter extends RecyclerView.Adapter<PosterTopAdapter.TopPosterHolder> {


    private List<Poster> posterList;
    private  Activity activity;
    /**
     * Defaults to false, so only the three-argument constructor can show the delete overlay.
     */
    private Boolean deletable = false;

    public PosterTopAdapter(List<Poster> posterList, Activity activity) {
        this.posterList = posterList;
        this.activity = activity;
    }

    public PosterTopAdapter(List<Poster> posterList, Activity activity, boolean deletable) {
        this.posterList = posterList;
        this.activity = activity;
        this.deletable = deletable;
    }

    @NonNull
    @Override
    public TopPosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_poster_top,parent,false);
        return new TopPosterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopPosterHolder holder, int position) {

        // Positions 0 to 19 show ranks "1" to "20", and later rows hide the number. Visibility is
        // set in both branches because holders are recycled.
        if(position < 20){
            holder.text_view_top_number.setText(String.valueOf(position+1));
            holder.text_view_top_number.setVisibility(View.VISIBLE);
        }else {
            holder.text_view_top_number.setVisibility(View.GONE);
        }


        // Every poster is resized to 450 by 660 pixels and center-cropped, with a placeholder
        // shown while it loads.
        Picasso.get().load(posterList.get(position).getImage()).resize(450, 660).centerCrop()
                .placeholder(R.drawable.poster_placeholder).into(holder.image_view_item_poster_image);


        if (posterList.get(position).getTitle() != null && !posterList.get(position).getTitle().isEmpty()) {
            holder.text_view_item_poster_title.setText(posterList.get(position).getTitle());
        } else {
            // An empty text is set explicitly, so a recycled holder does not keep the previous
            // poster's title.
            holder.text_view_item_poster_title.setText("");
        }

        if (deletable) {
            holder.relative_layout_item_poster_delete.setVisibility(View.VISIBLE);

        } else {
            holder.relative_layout_item_poster_delete.setVisibility(View.GONE);

        }

        // A null label and an empty label are handled the same way: both hide the view.
        if (posterList.get(position).getLabel() != null) {

            if (posterList.get(position).getLabel().length() > 0) {
                holder.text_view_item_poster_label.setText(posterList.get(position).getLabel());
                holder.text_view_item_poster_label.setVisibility(View.VISIBLE);

            } else {
                holder.text_view_item_poster_label.setVisibility(View.GONE);
            }
        } else {
            holder.text_view_item_poster_label.setVisibility(View.GONE);
        }

        if (posterList.get(position).getSublabel() != null) {
            if (posterList.get(position).getSublabel().length() > 0) {
                holder.text_view_item_poster_sub_label.setText(posterList.get(position).getSublabel());
                holder.text_view_item_poster_sub_label.setVisibility(View.VISIBLE);


            } else {
                holder.text_view_item_poster_sub_label.setVisibility(View.GONE);

            }
        } else {

            holder.text_view_item_poster_sub_label.setVisibility(View.GONE);
        }

        holder.image_view_item_poster_image.setOnClickListener(view -> {

            // The image is shared under the name "imageMain", which the started activity's view
            // must carry for the transition to link up.
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation (activity,
                            holder.image_view_item_poster_image,
                            "imageMain");


            Intent intent;
            if (posterList.get(position).getType().equals("movie")) {

                intent = new Intent(activity, MovieActivity.class);
            } else {
                intent = new Intent(activity, SerieActivity.class);

            }

            // putExtra with a Poster compiles only if Poster is Parcelable or Serializable, and
            // the started activity reads it back under the key "poster".
            intent.putExtra("poster", posterList.get(holder.getAdapterPosition()));
            activity.startActivity(intent,options.toBundle());


        });

    }

    @Override
    public int getItemCount() {
        return posterList.size();
    }


    /**
     * Inner holder that finds all item views once. The image view and the delete overlay are
     * public and read directly by onBindViewHolder.
     */
    public class TopPosterHolder extends RecyclerView.ViewHolder{


        public ImageView image_view_item_poster_image;
        private final TextView text_view_item_poster_label;
        private final TextView text_view_item_poster_sub_label;
        private final TextView text_view_top_number;
        private final TextView text_view_item_poster_title;
        private final ImageView image_view_item_poster_delete;
        public RelativeLayout relative_layout_item_poster_delete;


        public TopPosterHolder(@NonNull View itemView) {
            super(itemView);

            text_view_item_poster_label = itemView.findViewById(R.id.text_view_item_poster_label);
            text_view_item_poster_sub_label = itemView.findViewById(R.id.text_view_item_poster_sub_label);
            text_view_top_number = itemView.findViewById(R.id.text_view_top_number);
            text_view_item_poster_title = itemView.findViewById(R.id.text_view_item_poster_title);
            image_view_item_poster_delete = itemView.findViewById(R.id.image_view_item_poster_delete);
            image_view_item_poster_image = itemView.findViewById(R.id.image_view_item_poster_image);
            relative_layout_item_poster_delete = itemView.findViewById(R.id.relative_layout_item_poster_delete);




        }

    }

}
