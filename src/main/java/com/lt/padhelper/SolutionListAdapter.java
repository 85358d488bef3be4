/*
 * Builds the list rows of candidate solutions. Each row shows the solution's combo count and path
 * length, how many orbs would remain after it, and its matches split into one HTML line group per
 * orb type. A tap on a row is forwarded to the listener given at construction as the row's
 * position. The remaining count is one value shared by every row. Callers set it directly or
 * derive it from grid data, and getView reads it each time a row is bound, so the list must be
 * redrawn for a new value to appear.
 */
package com.lt.padhelper;

import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.draw.PadUtils;

import java.util.HashMap;
import java.util.List;

public class SolutionListAdapter extends ArrayAdapter<Solution.MiniSolution> {
    private OverlayShowingService.OnSolutionClickListener listener;
    private int remainingCount;

    public SolutionListAdapter(Context context, int resource, List<Solution.MiniSolution> miniSolutions, OverlayShowingService.OnSolutionClickListener listener){
        super(context, resource, miniSolutions);
        this.listener = listener;
        remainingCount = 0;
    }

    /**
     * Every row is reported as enabled so the list lets each row receive taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int value) {
        this.remainingCount = value;
    }

    /**
     * A count is set only for a non-null grid whose tag equals the empty string, as orbCount ×
     * (orbCount + 1). For example, 30 orbs give 30 × 31 = 930. A null grid or any other tag resets
     * it to 0, and 0 hides the remaining text in all rows.
     */
    public void updateRemainingFromGrid(GridInformations gridInfo){
        if (gridInfo != null && gridInfo.getTag().equals("")) {
            remainingCount = gridInfo.getOrbCount() * (gridInfo.getOrbCount() + 1);
        } else {
            remainingCount = 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The list hands back a recycled row when it has one, so inflation happens only for new
        // rows, and every field below is overwritten on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.solution_list_row_expanded, null);
        }
        // The click listener is replaced on every bind because a recycled view may have shown
        // another position before. Each listener captures this call's final position. The listener
        // given at construction must be non-null by the time a row is tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PadUtils.logDebug("Solution " + position + " clicked in SolutionListAdapter");
                listener.onIndexSelected(position);
            }
        });

        Solution.MiniSolution sol = getItem(position);
        if(sol != null){
            TextView row_combos = convertView.findViewById(R.id.solutionListItem_combos);
            TextView row_length = convertView.findViewById(R.id.solutionListItem_length);
            TextView row_nbOrbs = convertView.findViewById(R.id.solutionListItem_nbOrbs);

            // The combo count shown is the number of matches in the solution.
            if(row_combos != null) row_combos.setText(getContext().getString(R.string.solutionList_combos, "" + sol.matches.size()));
            if(row_length != null) row_length.setText(getContext().getString(R.string.solutionList_length, "" + sol.pathLength));
            // buildFormattedRows returns per-type text keyed by short codes, with "<br/>" between
            // entries so Html.fromHtml renders them as line breaks, and the number of orbs the
            // matches use.
            Pair<HashMap<String, String>, Integer> formattedRows = PadUtils.buildFormattedRows(sol.matches, "", "<br/>");
            HashMap<String, String> rows = formattedRows.first;
            int nbOrbs = formattedRows.second;
            // The row shows remainingCount minus the orbs this solution uses: 930 remaining and 12
            // used display 918. When the count is 0 or below, the text is set to empty rather than
            // left alone, so a recycled row does not keep another solution's number.
            if(row_nbOrbs != null) row_nbOrbs.setText(remainingCount > 0 ? getContext().getString(R.string.solutionList_remaining, "" + (remainingCount - nbOrbs)) : "");

            TextView row_fire = convertView.findViewById(R.id.solutionListItem_fire_combos);
            // Each per-type view is filled from the map entry under its code. The layout may lack
            // any of these views, which is why each one is null-checked before use.
            if(row_fire != null) row_fire.setText(Html.fromHtml(rows.get("fr")));
            TextView row_water = convertView.findViewById(R.id.solutionListItem_water_combos);
            if(row_water != null) row_water.setText(Html.fromHtml(rows.get("wt")));
            TextView row_wood = convertView.findViewById(R.id.solutionListItem_wood_combos);
            if(row_wood != null) row_wood.setText(Html.fromHtml(rows.get("wd")));
            TextView row_light = convertView.findViewById(R.id.solutionListItem_light_combos);
            if(row_light != null) row_light.setText(Html.fromHtml(rows.get("lt")));
            TextView row_dark = convertView.findViewById(R.id.solutionListItem_dark_combos);
            if(row_dark != null) row_dark.setText(Html.fromHtml(rows.get("dk")));
            TextView row_heal = convertView.findViewById(R.id.solutionListItem_recovery_combos);
            if(row_heal != null) row_heal.setText(Html.fromHtml(rows.get("rcv")));
            TextView row_jammer = convertView.findViewById(R.id.solutionListItem_block_combos);
            if(row_jammer != null) row_jammer.setText(Html.fromHtml(rows.get("jm")));
            TextView row_poison = convertView.findViewById(R.id.solutionListItem_poison_combos);
            if(row_poison != null) row_poison.setText(Html.fromHtml(rows.get("psn")));
            TextView row_mp = convertView.findViewById(R.id.solutionListItem_mortal_combos);
            if(row_mp != null) row_mp.setText(Html.fromHtml(rows.get("mrt")));
            TextView row_bomb = convertView.findViewById(R.id.solutionListItem_bomb_combos);
            if(row_bomb != null) row_bomb.setText(Html.fromHtml(rows.get("bmb")));
        }

        return convertView;
    }
}
