/*
 * Callback that PlanViewHolder calls with the Plan the user chose.
 */
package com.jalteren.meudorama.ui.adapters;

import com.jalteren.meudorama.entity.Plan;

public interface OnPlanSelectedListener {
    void onPlanSelected(Plan plan);
}
