/*
 * Shows recent episodes in a RecyclerView and opens SerieActivity when a row is tapped. Each row
 * gets a title, an "EP n" label and a cover image loaded by Picasso. Binding takes the title from
 * the series or poster title and derives the number from the episode title or its number field. It
 * also rewrites an image URL where a second absolute URL follows the first host. A tap with a
 * positive series id first asks UniversalAdManager, which is handed the navigation action, and a
 * one-shot flag lets that action start SerieActivity at most once per tap. setData replaces the
 * rows and addData appends them, each with its matching change notice.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class LatestEpisodesAdapter extends RecyclerView.Adapter<LatestEpisodesAdapter.EpisodeViewHolder> {
    private static final String TAG = "LatestEpisodesAdapter";
    /**
     * The adapter's own list of rows. The constructor copies into it, setData and addData change
     * it in place, and getItemCount reads its size.
     */
    private List<LatestEpisode> episodes = new ArrayList<>();
    /**
     * Serves as the Context for the error toast and the Intent, as the host passed to the ad
     * manager, and as the caller of startActivity.
     */
    private Activity activity;

    /**
     * Copies the given rows, so later changes to the caller's list do not reach the adapter. A
     * null list gives an empty adapter.
     */
    public LatestEpisodesAdapter(List<LatestEpisode> episodes, Activity activity) {
        if (episodes != null) {
            this.episodes.addAll(episodes);
        }
        this.activity = activity;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_latest_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        LatestEpisode episode = episodes.get(position);

        // The heading falls back from series title to poster title to a fixed "Série
        // Desconhecida", and empty strings count as missing. For example, seriesTitle "" with
        // posterTitle "Foo" shows "Foo".
        String displayTitle;
        String seriesTitle = episode.getSeriesTitle();
        if (seriesTitle != null && !seriesTitle.isEmpty()) {
            displayTitle = seriesTitle;
        } else {
            String posterTitle = episode.getPosterTitle();
            if (posterTitle != null && !posterTitle.isEmpty()) {
                displayTitle = posterTitle;
            } else {
                Log.w(TAG, "Tanto seriesTitle quanto posterTitle são nulos para o episódio ID=" + episode.getId());
                displayTitle = "Série Desconhecida";
            }
        }

        holder.titleTextView.setText(displayTitle);
        // Visibility is set on every bind because holders are recycled. The separate series line
        // is always hidden by this adapter.
        holder.titleTextView.setVisibility(View.VISIBLE);
        holder.seriesTextView.setVisibility(View.GONE);

        // Always yields a number string, so the label is never just "EP ". For example, a title
        // with no digits and no number field gives "EP 1".
        String episodeNumber = "EP " + extractDisplayEpisodeNumber(episode);
        holder.episodeNumberTextView.setText(episodeNumber);

        if (episode.getImage() != null && !episode.getImage().isEmpty()) {
            String imageUrl = fixDuplicatedUrl(episode.getImage());

            // Picasso shows the placeholder while loading and the same drawable on failure. The
            // callback only logs, except for its error branch.
            Picasso.get().load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Imagem carregada com sucesso");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Erro ao carregar imagem: " + e.getMessage());
                        holder.imageView.setImageResource(R.drawable.placeholder);
                    }
                });
        } else {
            Log.e(TAG, "URL de imagem nula ou vazia");
            holder.imageView.setImageResource(R.drawable.placeholder);
        }

        // The listener captures the episode bound at this moment, so a later rebind of the holder
        // installs a new listener with the new episode.
        holder.itemView.setOnClickListener(v -> {
            Integer serieId = episode.getSerieId();
            Log.d(TAG, "Clicou no episódio: ID=" + episode.getId() +
                  ", Título=" + episode.getTitle() +
                  ", Tentando usar Serie/Poster ID: " + serieId);

            // A null, zero or negative series id never starts navigation. The user sees an error
            // toast instead.
            if (serieId != null && serieId > 0) {
                Log.d(TAG, "ID da série válido encontrado: " + serieId + ". Preparando para mostrar anúncio.");

                // Guards against the ad callback and the direct path both navigating
                final boolean[] navigationExecuted = {false};
                // A one-element array is used because a lambda may only capture effectively final
                // locals. The array reference stays final while its single slot flips to true on
                // the first run.
                Runnable onAdsFinishedActionSerie = () -> {
                    if (!navigationExecuted[0]) {
                        navigationExecuted[0] = true;
                        Log.d(TAG, "✅ Executando navegação UMA ÚNICA VEZ para SerieActivity.");
                        navigateToSerie(episode, serieId);
                    } else {
                        Log.d(TAG, "⚠️ Navegação já executada, ignorando chamada duplicada.");
                    }
                };

                UniversalAdManager adManager = UniversalAdManager.getInstance();

                // Starts as false, so an exception from the ad check leaves it false and the tap
                // goes straight to SerieActivity.
                boolean hasAds = false;
                try {
                    hasAds = adManager.hasInterstitialAdsConfigured();
                    Log.d(TAG, "🔍 Verificação Ads (Últimos Episódios): Interstitial=" + hasAds);
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao verificar configuração de anúncios (Últimos Episódios): " + e.getMessage());
                }

                Log.d(TAG, "🎯 PONTO DE ANÚNCIO: Últimos Episódios - Interstitial: " + hasAds);

                if (hasAds) {
                    Log.d(TAG, "📺 FLUXO TRADICIONAL: Apenas Interstitial para Últimos Episódios");

                    // The runnable is handed to the manager here. The adapter runs it itself only
                    // when this returns false, and the flag in the runnable stops a second
                    // navigation if both paths fire.
                    boolean adShown = adManager.registerClickAndShowInterstitialIfNeeded(activity, onAdsFinishedActionSerie);
                    if (adShown) {
                        Log.d(TAG, "🎬 ANÚNCIO DETECTADO: Sistema irá exibir anúncio interstitial e depois abrir SerieActivity");
                    } else {
                        Log.d(TAG, "⏭️ SEM ANÚNCIO: SerieActivity será aberta diretamente (clicks insuficientes)");
                        onAdsFinishedActionSerie.run();
                    }
                } else {
                    Log.d(TAG, "🚫 NENHUM ANÚNCIO CONFIGURADO: Redirecionamento direto para Série");
                    onAdsFinishedActionSerie.run();
                }
            } else {
                Log.e(TAG, "ID da série inválido (nulo ou <= 0): " + serieId + " para o episódio ID=" + episode.getId());
                Toasty.error(activity, "Não foi possível abrir a série. Informação do episódio incompleta.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * A null or empty argument clears the rows. Both branches call notifyDataSetChanged, which
     * makes the RecyclerView rebind every visible row.
     */
    public void setData(List<LatestEpisode> newEpisodes) {
        if (episodes == null) {
            episodes = new ArrayList<>();
        }
        if (newEpisodes != null && !newEpisodes.isEmpty()) {
            episodes.clear();
            episodes.addAll(newEpisodes);
            notifyDataSetChanged();
        } else {
            episodes.clear();
            notifyDataSetChanged();
        }
    }

    public void addData(List<LatestEpisode> newEpisodes) {
        if (episodes == null) {
            episodes = new ArrayList<>();
        }
        if (newEpisodes != null && !newEpisodes.isEmpty()) {
            // The old size is the start of the inserted range. With 10 rows and 5 new ones,
            // positions 10 to 14 are announced as inserted.
            int currentSize = episodes.size();
            episodes.addAll(newEpisodes);
            notifyItemRangeInserted(currentSize, newEpisodes.size());
        }
    }

    /**
     * Searches the lower-cased title for "episódio", skips any non-digits after it and collects
     * the first digit run. "Drama Episódio: 12 final" gives "12". Without a match it falls back to
     * the digits of the episode number field, and then to "1".
     */
    private String extractDisplayEpisodeNumber(LatestEpisode episode) {
        String title = episode.getTitle();
        if (title != null && !title.isEmpty()) {
            try {
                int episodeIndex = title.toLowerCase().indexOf("episódio");
                if (episodeIndex >= 0) {
                    String remaining = title.substring(episodeIndex + "episódio".length());
                    int i = 0;
                    // Skips separators such as " " or ": " between the keyword and the number. If
                    // no digit follows at all, the title is ignored.
                    while (i < remaining.length() && !Character.isDigit(remaining.charAt(i))) {
                        i++;
                    }
                    if (i < remaining.length()) {
                        StringBuilder epNum = new StringBuilder();
                        while (i < remaining.length() && Character.isDigit(remaining.charAt(i))) {
                            epNum.append(remaining.charAt(i));
                            i++;
                        }
                        if (epNum.length() > 0) return epNum.toString();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "[extractDisplayEpisodeNumber] Erro ao extrair número do episódio: " + e.getMessage());
            }
        }

        String epNum = episode.getEpisodeNumber();
        if (epNum != null && !epNum.isEmpty()) {
            try {
                // Keeps only the digits, so "E05" becomes "05", which parses to 5 and is returned
                // as "5" without the leading zero.
                String digitsOnly = epNum.replaceAll("[^0-9]", "");
                if (!digitsOnly.isEmpty()) {
                    // A digit run too long for an int throws NumberFormatException and is
                    // swallowed. That case, like a value of 0, falls through to "1".
                    int number = Integer.parseInt(digitsOnly);
                    if (number > 0) {
                        return String.valueOf(number);
                    }
                }
            } catch (NumberFormatException e) {
            }
        }

        return "1";
    }

    private String getEpisodeNumberFromOriginalField(LatestEpisode episode) {
        String episodeNumberText = "EP ";

        if (episode.getEpisodeNumber() != null && !episode.getEpisodeNumber().isEmpty()) {
            try {
                int epNum = Integer.parseInt(episode.getEpisodeNumber().replaceAll("[^0-9]", ""));
                if (epNum <= 0) epNum = 1;

                episodeNumberText += epNum;
                Log.d(TAG, "Episódio " + episode.getId() + " usando número " + epNum +
                      " (original: " + episode.getEpisodeNumber() + ")");
            } catch (NumberFormatException e) {
                Log.w(TAG, "EpisodeNumber inválido: " + episode.getEpisodeNumber() +
                      " para o episódio " + episode.getId());
                episodeNumberText += episode.getEpisodeNumber();
            }
        } else {
            Log.w(TAG, "EpisodeNumber NULO ou VAZIO para o episódio " + episode.getId() +
                  " (título: " + episode.getTitle() + ")");
            episodeNumberText = "EP ?";
        }

        return episodeNumberText;
    }

    /**
     * Builds the Intent extras for SerieActivity: the series id, a flag naming this list as the
     * source, season and episode numbers, the episode id and two ad-related extras.
     */
    private void navigateToSerie(LatestEpisode episode, Integer serieIdValue) {
        Log.d(TAG, "Navegando para SerieActivity com ID: " + serieIdValue);

        Intent intent = new Intent(activity, SerieActivity.class);

        intent.putExtra("id", serieIdValue);

        intent.putExtra("from_latest_episodes", true);
        try {
            // Both numbers are parsed inside one try. For season "2" and episode "E05", the second
            // parse throws, and both extras fall back to 1, the season included.
            int seasonToPass = 1;
            if (episode.getSeasonNumber() != null && !episode.getSeasonNumber().isEmpty()) {
                seasonToPass = Integer.parseInt(episode.getSeasonNumber());
            }

            int episodeToPass = 1;
            if (episode.getEpisodeNumber() != null && !episode.getEpisodeNumber().isEmpty()) {
                episodeToPass = Integer.parseInt(episode.getEpisodeNumber());
            }

            intent.putExtra("season_number", seasonToPass);
            intent.putExtra("episode_number", episodeToPass);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Não foi possível converter número da temporada/episódio: " + e.getMessage() + ". Usando padrão 1.");
            intent.putExtra("season_number", 1);
            intent.putExtra("episode_number", 1);
        }
        intent.putExtra("episode_id", episode.getId());

        // These two extras are set on every navigation from this list, whether or not an ad was
        // actually shown.
        intent.putExtra("AD_SHOWN_RECENTLY", true);
        intent.putExtra("REWARDED_SOURCE", "latest_episodes");
        Log.d(TAG, "🔒 FLAGS ADDED: AD_SHOWN_RECENTLY=true");

        activity.startActivity(intent);
    }

    /**
     * Static holder that looks up the row's views once, so binding does not repeat findViewById.
     */
    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView episodeNumberTextView;
        TextView titleTextView;
        TextView seriesTextView;

        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_item_latest_episode);
            episodeNumberTextView = itemView.findViewById(R.id.text_view_item_latest_episode_number);
            titleTextView = itemView.findViewById(R.id.text_view_item_latest_episode_title);
            seriesTextView = itemView.findViewById(R.id.text_view_item_latest_episode_series);
        }
    }

    // Drops a second absolute URL that got appended after the host of the first one
    private String fixDuplicatedUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return imageUrl;
        }

        // Only absolute http or https URLs are examined. Any other value is returned unchanged.
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            try {
                int protocolEndIndex = imageUrl.indexOf("/", imageUrl.indexOf("//") + 2);

                // The index is -1 when the URL has no path after the host. In that case nothing is
                // cut.
                if (protocolEndIndex > 0) {
                    String afterProtocol = imageUrl.substring(protocolEndIndex + 1);

                    // Only a path that itself starts with a scheme is rewritten. The first host is
                    // kept and the second URL's path is joined onto it.
                    if (afterProtocol.startsWith("http://") || afterProtocol.startsWith("https://")) {
                        int secondProtocolIndex = afterProtocol.indexOf("/", afterProtocol.indexOf("//") + 2);

                        if (secondProtocolIndex > 0) {
                            String firstPart = imageUrl.substring(0, protocolEndIndex + 1);
                            String secondPathPart = afterProtocol.substring(secondProtocolIndex + 1);

                            String fixedUrl = firstPart + secondPathPart;
                            Log.d(TAG, "URL corrigida: " + imageUrl + " -> " + fixedUrl);
                            return fixedUrl;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during slicing returns the input unchanged, so image loading still
                // proceeds.
                Log.e(TAG, "Erro ao tentar corrigir URL: " + e.getMessage());
                return imageUrl;
            }
        }

        return imageUrl;
    }
}
