package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Request;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.utils.VoteManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows requests as a ranked list. The rank comes only from list order: index 0 is shown as number
 * 01. The list is kept by reference, so outside changes to it need a notify call.
 */
public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.ViewHolder> {

    private Context context;
    private List<Request> requests;
    private OnRequestClickListener listener;
    private VoteManager voteManager;

    public interface OnRequestClickListener {
        void onRequestClick(Request request);
        void onVoteClick(Request request);
    }

    public RequestsAdapter(Context context, List<Request> requests, OnRequestClickListener listener) {
        this.context = context;
        this.requests = requests;
        this.listener = listener;
        // All adapters share one VoteManager instance, so vote state is the same across screens.
        this.voteManager = VoteManager.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Request request = requests.get(position);

        // Posição no ranking com cores variadas
        int actualPosition = position + 1;
        // Pads to two digits: rank 1 shows "01" and rank 9 shows "09". Ranks from 100 up show in
        // full.
        holder.tvPosition.setText(String.format("%02d", actualPosition));
        setPositionColor(holder, actualPosition);

        // Título
        holder.tvTitle.setText(request.getTitle());

        // Tipo
        holder.tvType.setText(request.getTypeText());

// Definir cor baseada no tipo
        String tipo = request.getType();
        // equals is called on the constant, so a null type falls through to the default tag. "tv"
        // and "serie" share one style.
        if ("movie".equals(tipo)) {
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag_movie);
        } else if ("tv".equals(tipo) || "serie".equals(tipo)) {
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag_tv);
        } else {
            holder.tvType.setBackgroundResource(R.drawable.bg_type_tag);
        }


        // Ano
        holder.tvYear.setText(request.getReleaseYear());

        // Sinopse
        if (request.getOverview() != null && !request.getOverview().isEmpty()) {
            holder.tvOverview.setText(request.getOverview());
            holder.tvOverview.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility because holders are recycled. A row without an overview
            // would otherwise keep the previous row's text visible.
            holder.tvOverview.setVisibility(View.GONE);
        }

        // Poster
        String imageUrl = request.getFullPosterUrl();
        loadPoster(holder.ivPoster, imageUrl);

        // Sistema de Votos
        holder.tvVotes.setText(String.valueOf(request.getVotes()));

        // Verificar se já votou usando o VoteManager
        updateVoteButton(holder, request);

        // Clique no botão votar, com verificação de login
        holder.cvVoteButton.setOnClickListener(v -> {
            // With no listener, the vote button does nothing, not even the login prompt.
            if (listener != null) {

                PrefManager prefManager = new PrefManager(context);

                String loggedStatus = prefManager.getString("LOGGED");
                // Only the exact value "TRUE" counts as logged in. Any other stored value opens
                // the login dialog instead of voting.
                if(!loggedStatus.equals("TRUE")){
                    showLoginRequiredMessage();
                    return;
                }

                // Verificar se o pedido está em um estado que permite votação
                if (isVotingDisabled(request.getStatus())) {
                    // Reaching here means the status is one of the six blocked values, so this is
                    // always one of the three plural labels. It is lowercased to fit the sentence.
                    String statusText = getStatusDisplayText(request.getStatus());
                    Toast.makeText(context,
                            "❌ Não é possível votar em pedidos " + statusText.toLowerCase() + "!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Checked again at click time, not taken from bind time, so a vote recorded since
                // the last bind still blocks a repeat.
                if (voteManager.hasVoted(request.getId())) {
                    // Any type other than "movie", including null, gets the series wording.
                    String typeText = "movie".equals(request.getType()) ? "neste filme" : "nesta série";
                    Toast.makeText(context,
                            "✅ Você já votou " + typeText + "!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    listener.onVoteClick(request);
                }
            }
        });

        // Clique no card
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRequestClick(request);
            }
        });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPosition;
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvType;
        TextView tvYear;
        TextView tvOverview;
        TextView tvVotes;
        CardView cvVoteButton;
        ImageView ivVote;
        TextView tvVoteLabel;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPosition = itemView.findViewById(R.id.tv_position);
            ivPoster = itemView.findViewById(R.id.iv_poster);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvType = itemView.findViewById(R.id.tv_type);
            tvYear = itemView.findViewById(R.id.tv_year);
            tvOverview = itemView.findViewById(R.id.tv_overview);
            tvVotes = itemView.findViewById(R.id.tv_votes);
            cvVoteButton = itemView.findViewById(R.id.cv_vote_button);
            ivVote = itemView.findViewById(R.id.iv_vote);
            tvVoteLabel = itemView.findViewById(R.id.tv_vote_label);
        }
    }

    /**
     * Atualizar botão de votar
     */
    private void updateVoteButton(ViewHolder holder, Request request) {
        // Blocked status takes priority over the voted state. A voted request that is later
        // approved or rejected loses its button.
        boolean hasVoted = voteManager.hasVoted(request.getId());
        boolean votingDisabled = isVotingDisabled(request.getStatus());

        // Every branch sets visibility and styling in full, since a recycled holder may still
        // carry another row's state.
        if (votingDisabled) {
            // Ocultar botão de votar completamente para pedidos bloqueados
            holder.cvVoteButton.setVisibility(View.GONE);
            holder.tvVoteLabel.setVisibility(View.GONE);
        } else if (hasVoted) {
            // Mostrar botão verde (já votou)
            holder.cvVoteButton.setVisibility(View.VISIBLE);
            holder.tvVoteLabel.setVisibility(View.VISIBLE);
            holder.ivVote.setImageResource(R.drawable.ic_check); // Ícone de check
            holder.cvVoteButton.setCardBackgroundColor(context.getResources().getColor(R.color.green_500));
            holder.ivVote.setColorFilter(context.getResources().getColor(R.color.white));
            holder.tvVoteLabel.setText("Votado");
            holder.tvVoteLabel.setTextColor(context.getResources().getColor(R.color.green_500));

            // Elevação menor para o estado votado
            holder.cvVoteButton.setCardElevation(2f);
        } else {
            // Mostrar botão amarelo (não votou)
            holder.cvVoteButton.setVisibility(View.VISIBLE);
            holder.tvVoteLabel.setVisibility(View.VISIBLE);
            holder.ivVote.setImageResource(R.drawable.ic_thumb_up); // Ícone de like
            holder.cvVoteButton.setCardBackgroundColor(context.getResources().getColor(R.color.yellow)); // Amarelo
            holder.ivVote.setColorFilter(context.getResources().getColor(R.color.black));
            holder.tvVoteLabel.setText("Votar");
            holder.tvVoteLabel.setTextColor(context.getResources().getColor(R.color.white_text));

            // Elevação padrão
            holder.cvVoteButton.setCardElevation(4f);
        }
    }

    /**
     * Indica se o botão de votar deve ser removido conforme o status do pedido
     */
    private boolean isVotingDisabled(String status) {
        // A request with no status stays votable.
        if (status == null) return false;

        // Matching ignores case, so "Approved" and "APROVADO" both block voting.
        String statusLower = status.toLowerCase();

        // Status que removem o botão de votar
        return "rejected".equals(statusLower) || "rejeitado".equals(statusLower) ||
                "approved".equals(statusLower) || "aprovado".equals(statusLower) ||
                "added".equals(statusLower) || "adicionado".equals(statusLower);
    }

    /**
     * Obter texto legível do status para mensagens
     */
    private String getStatusDisplayText(String status) {
        if (status == null) return "Desconhecido";

        String statusLower = status.toLowerCase();
        switch (statusLower) {
            case "rejected":
            case "rejeitado":
                return "Rejeitados";
            case "approved":
            case "aprovado":
                return "Aprovados";
            case "added":
            case "adicionado":
                return "Adicionados";
            default:
                // Unknown statuses are shown exactly as received.
                return status;
        }
    }

    /**
     * Define a cor de fundo da posição baseada no número, em ciclo de 25 cores
     */
    private void setPositionColor(ViewHolder holder, int position) {
        // Definir conjunto de cores para ciclo
        int[] colors = {
                R.color.tab_01_royal_blue,      // A1 - Azul Principal (número 1) - PADRÃO
                R.color.tab_11_hot_pink,        // A11 - Rosa Choque
                R.color.tab_16_gold,            // A16 - Dourado
                R.color.tab_02_steel_blue,      // A2 - Azul Aço
                R.color.tab_13_magenta,         // A13 - Magenta
                R.color.tab_19_silver,          // A19 - Prateado
                R.color.tab_03_deep_sky_blue,   // A3 - Azul Céu Profundo
                R.color.tab_12_deep_pink,       // A12 - Rosa Profundo
                R.color.tab_17_dark_gold,       // A17 - Dourado Escuro
                R.color.tab_04_dodger_blue,     // A4 - Azul Dodger
                R.color.tab_15_fuchsia,         // A15 - Púrpura
                R.color.tab_20_dark_silver,     // A20 - Prata Escura
                R.color.tab_05_cornflower,      // A5 - Azul Centáurea
                R.color.tab_14_pink_rose,       // A14 - Rosa Pálido
                R.color.tab_18_golden_rod,      // A18 - Dourado Acastanhado
                R.color.tab_06_midnight_blue,   // A6 - Azul Meia-Noite
                R.color.tab_22_bright_yellow,   // A22 - Amarelo Brilhante
                R.color.tab_21_light_gray,      // A21 - Cinza Claro
                R.color.tab_07_navy_blue,       // A7 - Azul Marinho
                R.color.tab_23_lemon_yellow,    // A23 - Amarelo Limão
                R.color.tab_24_aqua,            // A24 - Água
                R.color.tab_08_powder_blue,     // A8 - Azul Pólvora
                R.color.tab_25_light_cyan,      // A25 - Ciano Claro
                R.color.tab_09_light_steel,     // A9 - Aço Claro
                R.color.tab_10_azure_blue       // A10 - Azul Celeste
        };

        // Seleciona a cor baseada na posição
        int colorIndex = (position - 1) % colors.length;
        // Colors cycle every 25 ranks. Rank 1 uses index 0, rank 25 uses index 24, and rank 26
        // wraps back to index 0.
        int selectedColor = colors[colorIndex];

        // Define a cor de fundo no drawable
        GradientDrawable shape = (GradientDrawable) holder.tvPosition.getBackground().mutate();
        // mutate() on the line above gives this row its own drawable state. Without it, setColor
        // would change the shared background and recolor every rank badge at once. The cast
        // assumes the item_request layout gives tv_position a GradientDrawable background.
        shape.setColor(context.getResources().getColor(selectedColor));
    }

    /**
     * Marca um pedido como votado e atualiza a UI
     */
    public void markRequestAsVoted(int requestId) {
        // The vote is recorded before the rebind, so updateVoteButton sees hasVoted as true. If
        // the id is not in the list, the vote is still recorded but no row is refreshed.
        voteManager.markAsVoted(requestId);

        // Encontrar a posição do item na lista atual e atualizar apenas ele
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getId() == requestId) {
                // Rebinds only this row. The vote count shown still comes from request.getVotes(),
                // which this method does not change.
                notifyItemChanged(i); // Atualiza apenas este item específico
                break;
            }
        }
    }

    /**
     * Mostrar mensagem informativa sobre login necessário
     */
    private void showLoginRequiredMessage() {
        Dialog dialogRequest = new Dialog(context); // Dialog
        dialogRequest.setContentView(R.layout.dialog_login_required); // Layout do diálogo de login
        dialogRequest.setCancelable(true); // Pode Fechar Clicando Fora

        // getWindow() can return null, so the transparent background is applied only when a window
        // exists.
        if (dialogRequest.getWindow() != null) {
            dialogRequest.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button btnFechar = dialogRequest.findViewById(R.id.btn_fechar);
        Button btnEfetuarLogin = dialogRequest.findViewById(R.id.btn_efetuar_login);

        btnFechar.setOnClickListener(v -> {
            dialogRequest.dismiss();
        });

        btnEfetuarLogin.setOnClickListener(v -> {
            dialogRequest.dismiss();

            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            // The custom transition is applied only when the context is an Activity. Otherwise the
            // default animation is used.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            }
        });

        dialogRequest.show();
    }

    private void loadPoster(ImageView imageView, String imageUrl) {
        // A null or empty URL cancels the row's pending load, so that it cannot land on the
        // placeholder later, and shows the placeholder directly. The same placeholder is used
        // while loading and when loading fails.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        } else {
            Picasso.get().cancelRequest(imageView);
            imageView.setImageResource(R.drawable.placeholder_profile);
        }
    }
}
