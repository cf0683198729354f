/*
 * Binds a list of Episode objects to RecyclerView rows inflated from a layout that has a progress
 * bar. Each row shows the title and description, an image, and any saved watch progress. The image
 * is the episode's own, else the poster's, else a placeholder. Progress is looked up in
 * WatchProgressManager by poster id, current season number and episode id. Tapping the row or its
 * play button runs UniversalAdHelper's interstitial-then-rewarded flow when an activity is set,
 * then forwards to the registered OnItemClickListener. Without an activity the tap goes straight
 * to the listener. Poster and season number come from the constructor or later from setSerieInfo.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.UniversalAdHelper;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.entity.Episode;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Season;
import com.jalteren.meudorama.ui.activities.SubscriptionActivity;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {
private static final String TAG = "EpisodeAdapter";
    private List<Episode> episodeList;
    private OnItemClickListener mItemClickListener;
    private Activity activity;
    private Poster poster;
    private Season season;
    /**
     * Defaults to 1 for the constructors that take no season number; it is the season key passed
     * to the progress lookup.
     */
    private int currentSeasonNumber = 1;

    public interface OnItemClickListener {
        /**
         * Receives the tapped view, the episode and the adapter position captured when the row was
         * last bound.
         */
        void onItemClick(View view, Episode episode, int position);
    }
    /**
     * Leaves activity and poster null, so rows get no poster image fallback, no progress display
     * and no ad flow on tap.
     */
    public EpisodeAdapter(List<Episode> episodeList) {
        this.episodeList = episodeList;
    }

    public EpisodeAdapter(List<Episode> episodeList, Activity activity) {
        this.episodeList = episodeList;
        this.activity = activity;
    }

    /**
     * Supplies everything needed for the poster image fallback and the per-season progress lookup
     * at construction time.
     */
    public EpisodeAdapter(List<Episode> episodeList, Activity activity, Poster poster, Season season, int seasonNumber) {
        this.episodeList = episodeList;
        this.activity = activity;
        this.poster = poster;
        this.season = season;
        this.currentSeasonNumber = seasonNumber;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Usar o layout com progresso
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_with_progress, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        // There is no bounds check; this relies on RecyclerView only passing positions below
        // getItemCount.
        final Episode episode = episodeList.get(position);
        
        holder.episodeTitleTextView.setText(episode.getTitle());
        holder.episodeDescriptionTextView.setText(episode.getDescription());

        String episodeImage = episode.getImage();

        // Carregar imagem
        boolean imageLoaded = false;
        // The episode image wins over the poster image; both go through fixDuplicatedUrl first and
        // fall back to the placeholder if Picasso fails to load.
        if (episodeImage != null && !episodeImage.isEmpty()) {
            // Corrigir URL antes de carregar
            String correctedUrl = fixDuplicatedUrl(episodeImage);
            Picasso.get()
                    .load(correctedUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.episodeImageView);
            imageLoaded = true;
        } else if (poster != null && poster.getImage() != null && !poster.getImage().isEmpty()) {
            // Corrigir URL antes de carregar
            String correctedUrl = fixDuplicatedUrl(poster.getImage());
            Picasso.get()
                    .load(correctedUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.episodeImageView);
            imageLoaded = true;
        }
        
        // Set explicitly, with the pending load cancelled, so a recycled holder does not keep a previous episode's image.
        if (!imageLoaded) {
            // Definir uma imagem padrão quando não houver imagem
            Picasso.get().cancelRequest(holder.episodeImageView);
            holder.episodeImageView.setImageResource(R.drawable.placeholder);
        }

        // Exibir progresso, se existir
        if (activity != null && poster != null && poster.getId() != null) {
            // Progress views are only touched when an activity and a poster id are both present,
            // since the lookup is keyed on the poster id and needs a context.
            try {
                WatchProgressManager progressManager = WatchProgressManager.getInstance(activity);
                Map<String, Long> progressData = progressManager.getEpisodeProgress(
                        poster.getId(),
                        currentSeasonNumber,
                        episode.getId());

                if (progressData != null) {
                    // The Long values are unboxed here, so a map without the "position" or
                    // "duration" key throws a NullPointerException; the catch below then hides the
                    // bar and the remaining-time text.
                    long watchedPosition = progressData.get("position");
                    long duration = progressData.get("duration");
                    int progressPercentage = WatchProgressManager.calculateProgressPercentage(watchedPosition, duration);

                    // Configurar barra de progresso
                    holder.episodeProgressBar.setProgress(progressPercentage);
                    holder.episodeProgressBar.setVisibility(View.VISIBLE);

                    // Exibir tempo restante
                    String timeRemaining = WatchProgressManager.formatRemainingTime(watchedPosition, duration);
                    holder.episodeTimeRemainingTextView.setText(timeRemaining);
                    holder.episodeTimeRemainingTextView.setVisibility(View.VISIBLE);

                    Log.d(TAG, "Episódio ID=" + episode.getId() + ", Progresso carregado: " + progressPercentage + "%, Posição=" + watchedPosition + ", Duração=" + duration);
                } else {
                    // Não há progresso salvo
                    holder.episodeProgressBar.setVisibility(View.GONE);
                    holder.episodeTimeRemainingTextView.setVisibility(View.GONE);
                    Log.d(TAG, "Episódio ID=" + episode.getId() + ", Sem progresso salvo");
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao exibir progresso: " + e.getMessage());
                holder.episodeProgressBar.setVisibility(View.GONE);
                holder.episodeTimeRemainingTextView.setVisibility(View.GONE);
            }
        }

        // The episode and position are captured at bind time, and the activity field is read only
        // when the tap happens.
        View.OnClickListener clickListener = v -> {
            if (activity != null) {
                UniversalAdHelper.showInterstitialThenRewardedFlow(activity,
                        new UniversalAdHelper.RewardedAdFlowCallback() {
                            @Override
                            public void onFlowCompleted() {
                                // Both a completed and a failed ad flow forward the tap, so a
                                // failed ad still opens the episode.
                                if (mItemClickListener != null) {
                                    mItemClickListener.onItemClick(v, episode, position);
                                }
                            }
                            @Override
                            public void onFlowFailed(String errorMessage) {
                                if (mItemClickListener != null) {
                                    mItemClickListener.onItemClick(v, episode, position);
                                }
                            }
                            @Override
                            public void onPremiumClicked() {
                                // Opens the subscription screen instead of the episode; cancelling
                                // the flow does nothing at all.
                                try {
                                    Intent intent = new Intent(activity, SubscriptionActivity.class);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Erro ao abrir tela de assinatura: " + e.getMessage());
                                }
                            }
                            @Override
                            public void onFlowCancelled() {}
                        });
            } else {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, episode, position);
                }
            }
        };

        holder.itemView.setOnClickListener(clickListener);
        // The play view may be missing from the layout, in which case findViewById returned null;
        // only the whole row then handles taps.
        if (holder.episodePlayButton != null) {
            holder.episodePlayButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Método para corrigir URLs que estão com domínio repetido
     */
    private String fixDuplicatedUrl(String url) {
        // Only an absolute http(s) URL whose path starts with another http(s) URL is rewritten.
        // Everything else, including null, empty, relative URLs and a bare host with no slash
        // after it, is returned unchanged.
        if (url == null || url.isEmpty()) {
            return url;
        }
        
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // Verificar se a URL contém a mesma URL base repetida
                // Procurar padrões como https://site.example/https://site.example/xyz.jpg
                int firstProtocol = url.indexOf("//");
                int firstDomain = url.indexOf("/", firstProtocol + 2);
                
                if (firstDomain > 0) {
                    // Obter a base URL (ex: https://site.example/)
                    String baseUrl = url.substring(0, firstDomain + 1);
                    
                    // Tentar encontrar uma parte com "http" ou "https" após o domínio base
                    String remainder = url.substring(firstDomain + 1);
                    
                    if (remainder.startsWith("http://") || remainder.startsWith("https://")) {
                        // Encontrou URL repetida, extrair apenas o path da segunda URL
                        int secondProtocol = remainder.indexOf("//");
                        int secondDomain = remainder.indexOf("/", secondProtocol + 2);
                        
                        if (secondDomain > 0) {
                            String corrected = baseUrl + remainder.substring(secondDomain + 1);
                            Log.d(TAG, "URL corrigida: " + url + " -> " + corrected);
                            return corrected;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao tentar corrigir URL: " + e.getMessage());
            }
        }
        
        return url;
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }

    /**
     * Returns the same list instance the adapter reads from, so changes made through it need a
     * notify call to show up.
     */
    public List<Episode> getEpisodes() {
        return episodeList;
    }

    /**
     * Obtém o episódio na posição especificada
     * @param position Posição do episódio na lista
     * @return Objeto Episode ou null se a posição for inválida
     */
    public Episode getEpisodeAt(int position) {
        if (position >= 0 && position < episodeList.size()) {
            return episodeList.get(position);
        }
        return null;
    }

    /**
     * Rebinds every row, so the image fallback and the progress lookup pick up the new poster and
     * season number.
     */
    public void setSerieInfo(Poster poster, Season season, int currentSeasonNumber) {
        this.poster = poster;
        this.season = season;
        this.currentSeasonNumber = currentSeasonNumber;
        notifyDataSetChanged();
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }
    
    /**
     * Tap behaviour changes at once because the listener reads this field at tap time. Progress
     * display only changes when rows are next bound, since there is no notify here.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks up each child view once per inflated row so binding does not repeat the findViewById
     * calls.
     */
    public class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView episodeTitleTextView;
        TextView episodeDescriptionTextView;
        TextView episodeTimeRemainingTextView;
        ImageView episodeImageView;
        ImageView episodePlayButton;
        ProgressBar episodeProgressBar;

        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            episodeTitleTextView = itemView.findViewById(R.id.text_view_item_episode_title);
            episodeDescriptionTextView = itemView.findViewById(R.id.text_view_item_episode_description);
            episodeTimeRemainingTextView = itemView.findViewById(R.id.text_view_item_episode_time_remaining);
            episodeImageView = itemView.findViewById(R.id.image_view_item_episode_image);
            episodePlayButton = itemView.findViewById(R.id.image_view_item_episode_play);
            episodeProgressBar = itemView.findViewById(R.id.progress_bar_item_episode);
        }
    }
}
