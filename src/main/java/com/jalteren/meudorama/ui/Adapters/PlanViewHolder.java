/*
 * Fills one plan row and wires its clicks. bind takes the Plan's title, description, duration and
 * price. It hides the description when that is null or empty, and picks the duration label from
 * keywords in the title, falling back to the numeric duration. Both a tap on the row and a tap on
 * the button reach the same listener with that Plan.
 */
package com.jalteren.meudorama.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Plan;

import java.util.Locale;

public class PlanViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView description;
    private TextView duration;
    private Button selectButton;

    /**
     * The views are looked up once per holder, so bind, which runs each time the holder is reused,
     * only sets their content.
     */
    public PlanViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.text_view_plan_title);
        description = itemView.findViewById(R.id.text_view_plan_description);
        duration = itemView.findViewById(R.id.text_view_plan_duration);
        selectButton = itemView.findViewById(R.id.button_select_plan);
    }

    public void bind(final Plan plan, final OnPlanSelectedListener listener) {

        title.setText(plan.getTitle());

        // Debug information
        android.util.Log.d("PlanViewHolder", "Plan Title: " + plan.getTitle());
        android.util.Log.d("PlanViewHolder", "Plan Description: " + plan.getDescription());
        android.util.Log.d("PlanViewHolder", "Plan Duration: " + plan.getDuration());
        android.util.Log.d("PlanViewHolder", "Plan Price: " + plan.getPrice());

        // Handle description visibility
        if (plan.getDescription() != null && !plan.getDescription().isEmpty()) {
            android.util.Log.d("PlanViewHolder", "Showing description: " + plan.getDescription());
            description.setText(plan.getDescription());
            description.setVisibility(View.VISIBLE);
        } else {
            android.util.Log.d("PlanViewHolder", "Description is null or empty, hiding description view");
            // GONE rather than INVISIBLE, so the row collapses with no blank gap; because holders
            // are reused, the other branch must set VISIBLE again.
            description.setVisibility(View.GONE);
        }

        // Make duration text more user-friendly
        String durationText;
        // The title must not be null here. Keywords are tried in order and the first match wins,
        // ignoring the plan's own duration; e.g. "Plano Mensal" lowercases to "plano mensal" and
        // shows "30 dias de acesso". With no keyword, getDuration is formatted with %d, so it must
        // be an integral value: 45 gives "45 dias de acesso".
        String planTitle = plan.getTitle().toLowerCase();
        
        if (planTitle.contains("7 dias")) {
            durationText = "7 dias de acesso";
        } else if (planTitle.contains("15 dias")) {
            durationText = "15 dias de acesso";
        } else if (planTitle.contains("mensal")) {
            durationText = "30 dias de acesso";
        } else if (planTitle.contains("trimestral")) {
            durationText = "90 dias de acesso";
        } else if (planTitle.contains("semestral")) {
            durationText = "180 dias de acesso";
        } else if (planTitle.contains("anual")) {
            durationText = "365 dias de acesso";
        } else {
            // Fallback to using duration number
            durationText = String.format(Locale.getDefault(), "%d dias de acesso", plan.getDuration());
        }
        
        duration.setText(durationText);
        // Two decimals in the device's default locale, so a price of 9.9 shows as "9,90" under a
        // Portuguese locale and as "9.90" under an English one.
        selectButton.setText(String.format(Locale.getDefault(), "Selecionar por R$ %.2f", plan.getPrice()));

        // setOnClickListener replaces any earlier listener, so a reused holder never reports the
        // Plan it showed before.
        itemView.setOnClickListener(v -> listener.onPlanSelected(plan));
        selectButton.setOnClickListener(v -> listener.onPlanSelected(plan));
    }
}
