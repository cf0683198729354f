package com.jalteren.meudorama.ui.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.utils.PedidosTMDBLogger;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter para resultados de busca do TMDB
 */
public class TmdbSearchAdapter extends RecyclerView.Adapter<TmdbSearchAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied. Callers that change this list must notify the adapter,
     * because getItemCount and binding read it live.
     */
    private List<TmdbSearchResult> searchResults;
    private OnTmdbItemClickListener listener;
    /**
     * Null when built with the three-argument constructor. Then every row keeps the default
     * "SOLICITAR" button, and its clicks go to onVoteClick.
     */
    private ContentExistenceChecker existenceChecker;

    /**
     * Interface para clicks nos itens
     */
    public interface OnTmdbItemClickListener {
        void onItemClick(TmdbSearchResult item);
        void onVoteClick(TmdbSearchResult item);
        void onAlreadyRequestedClick(TmdbSearchResult item); // Para o botão "JÁ SOLICITADO"
        void onAvailableContentClick(TmdbSearchResult item); // Para conteúdo já disponível no app
    }

    /**
     * Interface para verificar se conteúdo já existe
     */
    public interface ContentExistenceChecker {
        String checkIfContentExists(TmdbSearchResult item); // Retorna o status do conteúdo (status desconhecido = botão padrão "SOLICITAR")
        Poster getFoundPoster(TmdbSearchResult item); // Retorna o conteúdo encontrado para navegação
    }

    /**
     * Construtor sem verificador de conteúdo
     */
    public TmdbSearchAdapter(Context context, List<TmdbSearchResult> searchResults, OnTmdbItemClickListener listener) {
        this.context = context;
        this.searchResults = searchResults;
        this.listener = listener;
    }

    /**
     * Construtor com verificador de conteúdo
     */
    public TmdbSearchAdapter(Context context, List<TmdbSearchResult> searchResults, OnTmdbItemClickListener listener,
                              ContentExistenceChecker existenceChecker) {
        this.context = context;
        this.searchResults = searchResults;
        this.listener = listener;
        this.existenceChecker = existenceChecker;
    }

    /**
     * ViewHolder para cada item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvType;
        TextView tvYear;
        TextView tvOverview;
        TextView tvRating;
        TextView btnRequest;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.iv_poster);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvType = itemView.findViewById(R.id.tv_type);
            tvYear = itemView.findViewById(R.id.tv_year);
            tvOverview = itemView.findViewById(R.id.tv_overview);
            tvRating = itemView.findViewById(R.id.tv_rating);
            btnRequest = itemView.findViewById(R.id.btn_request);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself. Passing parent
        // still lets the layout params from the item layout apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tmdb_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TmdbSearchResult item = searchResults.get(position);

        // Bind data
        holder.tvTitle.setText(item.getDisplayTitle());
        holder.tvType.setText(item.getTypeText());

        // Define o fundo das etiquetas baseado no tipo
        String tipo = item.getType();
        // "tv" and "serie" share the series tag. Any other value, including null, gets the
        // fallback tag.
        if ("movie".equals(tipo)) {
            // Etiqueta para filmes
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag_movie);
        } else if ("tv".equals(tipo) || "serie".equals(tipo)) {
            // Etiqueta para séries
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag_tv);
        } else {
            // Etiqueta padrão (fallback)
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag);
        }

        holder.tvYear.setText(item.getReleaseYear());

        // Sinopse (pode ser vazia)
        if (item.getOverview() != null && !item.getOverview().isEmpty()) {
            holder.tvOverview.setText(item.getOverview());
            holder.tvOverview.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility, so a recycled row never keeps the overview or the
            // visibility of a previous item.
            holder.tvOverview.setVisibility(View.GONE);
        }

        // Rating
        holder.tvRating.setText(String.format("%.1f", item.getVote_average()));

        // Load poster com Picasso
        loadPoster(holder.ivPoster, item.getFullPosterUrl());

        // Define o texto, cor e comportamento do botão baseado se o conteúdo já existe
        String btnText = "SOLICITAR"; // texto padrão
        // Holds either a drawable selector or a plain color resource id. setBackgroundResource
        // accepts both.
        int backgroundRes = R.drawable.bg_button_solicitar_selector; // selector padrão
        int textColor = context.getResources().getColor(android.R.color.black); // Texto preto por padrão
        boolean btnEnabled = true;

        if (existenceChecker != null) {
            // Called on every bind, including rebinds while scrolling, so the checker runs and
            // logs once per bind rather than once per item. Only the three exact strings below
            // change the button. Any other value, null included, falls back to "SOLICITAR".
            String existenceCheck = existenceChecker.checkIfContentExists(item);
            PedidosTMDBLogger.logDebug("TmdbSearchAdapter",
                "Verificação de conteúdo - Título: " + item.getDisplayTitle() + 
                " | TMDB ID: " + item.getId() + " | Status: " + existenceCheck);

            // Se já foi solicitado, usar cinza (clique avisa o listener)
            if ("JÁ SOLICITADO".equals(existenceCheck)) {
                btnText = existenceCheck;
                backgroundRes = R.color.gray_600; // Cor cinza
                textColor = context.getResources().getColor(android.R.color.white); // Texto branco para destaque
            }
            // Se conteúdo foi rejeitado, usar vermelho (ainda permite clique para informação)
            else if ("REJEITADO".equals(existenceCheck)) {
                btnText = existenceCheck;
                backgroundRes = R.color.red; // Cor vermelha
                textColor = context.getResources().getColor(android.R.color.white); // Texto branco
            }
            // Se conteúdo está disponível no app, usar verde
            else if ("JÁ DISPONÍVEL NO APP".equals(existenceCheck)) {
                btnText = existenceCheck;
                backgroundRes = R.color.green_500; // Cor verde
                textColor = context.getResources().getColor(android.R.color.white); // Texto branco
            } 
            // Qualquer outro status mantém o botão padrão "SOLICITAR"
        }

        // Colors and text are reset on every bind, so a recycled button never keeps the state of a
        // previous row.
        holder.btnRequest.setText(btnText);
        holder.btnRequest.setBackgroundResource(backgroundRes);
        holder.btnRequest.setTextColor(textColor);
        holder.btnRequest.setEnabled(btnEnabled);

        // Click listener do botão baseado no tipo de ação
        final String finalBtnText = btnText;
        // The action is chosen by comparing the label with the same literals used above. Changing
        // a label in one place without the other sends the click to onVoteClick.
        holder.btnRequest.setOnClickListener(v -> {
            if (listener != null && btnEnabled) {
                // Verifica o tipo de ação baseado no texto do botão
                if ("JÁ DISPONÍVEL NO APP".equals(finalBtnText)) {
                    // Conteúdo já disponível
                    listener.onAvailableContentClick(item);
                } else if ("REJEITADO".equals(finalBtnText)) {
                    // Conteúdo rejeitado - mostra dialog explicativo
                    showRejectedInfoDialog();
                } else if ("JÁ SOLICITADO".equals(finalBtnText)) {
                    // Conteúdo já solicitado
                    listener.onAlreadyRequestedClick(item);
                } else {
                    // Ação normal de solicitar
                    listener.onVoteClick(item);
                }
            }
        });

        // Click listener do item
        holder.itemView.setOnClickListener(v -> {
            // Without a listener, taps on the row and on the button do nothing.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    /**
     * Carrega poster usando Picasso
     */
    private void loadPoster(ImageView imageView, String posterUrl) {
        // An empty or null URL cancels the row's pending load and sets the placeholder
        // explicitly. Otherwise a recycled ImageView would keep, or later receive, the previous
        // poster.
        if (posterUrl != null && !posterUrl.isEmpty()) {
            // fit() defers loading until the ImageView has been measured, then resizes to its
            // bounds. centerCrop() needs that size.
            Picasso.get()
                    .load(posterUrl)
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        } else {
            // No poster available
            Picasso.get().cancelRequest(imageView);
            imageView.setImageResource(R.drawable.placeholder_profile);
        }
    }

    /**
     * Mostra dialog explicativo para conteúdo rejeitado
     */
    private void showRejectedInfoDialog() {
        // Needs an Activity context. A dialog's window cannot be shown from an application
        // context.
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_rejected_info);
        dialog.setCancelable(true);
        
        // The transparent window background leaves only the layout's own background visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Configura o botão "EU ENTENDI"
        Button btnEuEntendi = dialog.findViewById(R.id.btn_eu_entendi);
        // The dialog is also cancelable by back or by tapping outside. This button is not the only
        // way to close it.
        btnEuEntendi.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        dialog.show();
    }
}
