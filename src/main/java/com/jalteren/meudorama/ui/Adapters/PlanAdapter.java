/*
 * Feeds a list of Plan objects to a RecyclerView. Each row is inflated from item_plan into a
 * PlanViewHolder. Binding hands that row's Plan and the one shared OnPlanSelectedListener to the
 * holder, so every row reports its clicks to the same receiver.
 */
package com.jalteren.meudorama.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.entity.Plan;

import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<PlanViewHolder> {

    private List<Plan> planList;
    private OnPlanSelectedListener listener;

    /**
     * The list is kept by reference, so later changes to it reach the screen only after the usual
     * RecyclerView notify calls.
     */
    public PlanAdapter(List<Plan> planList, OnPlanSelectedListener listener) {
        this.planList = planList;
        this.listener = listener;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are built from it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        Plan plan = planList.get(position);
        holder.bind(plan, listener);
    }

    @Override
    public int getItemCount() {
        return planList.size();
    }
}
