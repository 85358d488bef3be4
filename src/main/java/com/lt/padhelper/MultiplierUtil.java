package com.lt.padhelper;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import app.draw.PadUtils;

/**
 * The leaders (the toggles of CustomProfiles and the presets of ProfilesFragment, by index), their
 * damage factors, and the text forms of weight tables and custom profiles.
 */
public class MultiplierUtil {

    // Condition kinds: ATTR always holds; COMBOS counts all matches and COLOURS the distinct
    // colours 0-5 matched; LINKED takes the largest match, SHAPE counts matches of the match kind
    // given as count, TPA matches of four, ENHANCED the enhanced orbs and ERASED the orbs of the
    // row's colours (count given for 30 cells).
    static final int ATTR = 0, COMBOS = 1, COLOURS = 2, LINKED = 3, SHAPE = 4, TPA = 5, ENHANCED = 6, ERASED = 7;
    // Colour bits: fire, water, wood, light, dark, heal (the orb letters, F for fire).
    static final int F = 1, B = 2, G = 4, L = 8, D = 16, H = 32, ALL = 31;

    // One row per leader index: {kind, colours, count, factor[, heal rule for applyRule[, least
    // orbs per match]]}. The factor goes to the row's colours once the count is reached.
    private static final double[][] LEADERS = {
            /*   0 */ {COMBOS, D, 6, 4}, {COLOURS, ALL, 3, 3.5}, {LINKED, F, 5, 3.5}, {COLOURS, ALL, 4, 4.5},
            /*   4 */ {COLOURS, ALL, 4, 4.5}, {ATTR, F, 0, 3}, {COLOURS, F | L, 2, 3.5}, {SHAPE, L, 1, 3},
            /*   8 */ {SHAPE, F, 1, 3}, {COLOURS, ALL, 3, 4}, {SHAPE, B, 1, 3}, {COMBOS, F, 4, 3},
            /*  12 */ {TPA, L, 1, 2.5}, {ATTR, G | H, 0, 2.5}, {COLOURS, ALL, 5, 6}, {COMBOS, B, 5, 4},
            /*  16 */ {LINKED, D, 5, 3}, {SHAPE, G, 1, 3.5}, {TPA, B, 1, 3}, {SHAPE, L, 2, 3},
            /*  20 */ {COMBOS, ALL, 7, 5}, {COMBOS, F | D, 5, 4}, {TPA, D, 1, 3.5}, {ENHANCED, L, 1, 3},
            /*  24 */ {ATTR, G | H, 0, 2.5, 0}, {COLOURS, ALL, 5, 5}, {LINKED, F, 6, 4}, {ENHANCED, F, 3, 3},
            /*  28 */ {COLOURS, L | D, 2, 3}, {SHAPE, B, 1, 3}, {SHAPE, F, 7, 3}, {LINKED, G, 6, 3.5},
            /*  32 */ {COLOURS, ALL, 4, 5}, {SHAPE, F | L, 7, 3.5}, {SHAPE, B, 7, 3}, {TPA, G, 1, 3},
            /*  36 */ {COMBOS, ALL, 8, 6}, {COMBOS, ALL, 6, 4}, {TPA, D, 1, 4, -1, 4}, {ATTR, D, 0, 3},
            /*  40 */ {COMBOS, L, 6, 4}, {SHAPE, B, 2, 3.5}, {SHAPE, G, 7, 3.5}, {SHAPE, F, 1, 3.5},
            /*  44 */ {SHAPE, B, 7, 3.5}, {SHAPE, D, 7, 3.5}, {SHAPE, G, 6, 4}, {LINKED, G, 5, 3},
            /*  48 */ {SHAPE, L | D, 1, 3.5}, {COMBOS, D, 7, 5}, {COLOURS, ALL, 4, 4}, {SHAPE, B | L, 2, 4},
            /*  52 */ {COLOURS, ALL, 3, 3}, {COMBOS, D, 8, 6}, {SHAPE, G | H, 2, 3.5, 2}, {ERASED, L | H, 12, 3},
            /*  56 */ {LINKED, D, 6, 4}, {COMBOS, F, 6, 4}, {LINKED, L, 6, 4}, {SHAPE, D, 1, 4},
            /*  60 */ {TPA, L | H, 1, 3, 5}, {TPA, D, 2, 4}, {COMBOS, F | L, 7, 5}, {SHAPE, D, 2, 4},
            /*  64 */ {COMBOS, L, 7, 5}, {SHAPE, L, 7, 3}, {COLOURS, ALL, 5, 6}, {ENHANCED, D, 1, 4},
            /*  68 */ {LINKED, G, 7, 4}, {SHAPE, L | D, 7, 4}, {COMBOS, G, 6, 4}, {ENHANCED, B, 2, 3.5},
            /*  72 */ {COMBOS, ALL, 7, 5, -1, 4}, {COMBOS, L, 6, 5}, {ERASED, ALL, 20, 4}, {TPA, L, 1, 3.5},
            /*  76 */ {LINKED, G, 6, 4}, {SHAPE, B, 6, 4}, {TPA, L, 1, 4}, {LINKED, F, 7, 5},
            /*  80 */ {ENHANCED, G, 3, 4}, {COMBOS, ALL, 7, 6}, {COLOURS, ALL, 5, 6}, {COMBOS, ALL, 6, 4},
            /*  84 */ {SHAPE, L, 1, 4}, {ENHANCED, F, 4, 4}, {COLOURS, ALL, 4, 5}, {SHAPE, G, 7, 5},
            /*  88 */ {LINKED, F | D, 6, 5}, {TPA, F, 1, 4}, {COMBOS, D, 7, 5}, {ERASED, B | G, 15, 4},
            /*  92 */ {SHAPE, B, 1, 5}, {COMBOS, B, 6, 5}, {COMBOS, F, 7, 6}, {COLOURS, ALL, 5, 6},
            /*  96 */ {SHAPE, D, 6, 5}, {ERASED, L | H, 10, 3, 0}, {SHAPE, L, 2, 5}, {COMBOS, F, 8, 6},
            /* 100 */ {TPA, D, 2, 5}, {LINKED, B, 7, 5}, {SHAPE, B, 7, 5}, {COMBOS, L | D, 7, 5}
    };

    static int colours(int leader) {
        return (int) LEADERS[leader][1];
    }

    private static int[] colourList(int colours) {
        int[] list = new int[Integer.bitCount(colours)];
        for (int c = 0, n = 0; c < 6; c++) {
            if ((colours >> c & 1) == 1) {
                list[n++] = c;
            }
        }
        return list;
    }

    /**
     * Position 0 is the leading "none" entry. With a preset chosen the colours are greyed, since
     * the preset's own table replaces them.
     */
    public static ArrayAdapter<CharSequence> createColorAdapterForPreset(Context context, int itemLayout, boolean presetChosen) {
        ArrayList<CharSequence> items = new ArrayList<>();
        items.add(context.getString(R.string.target_none));
        for (String name : context.getResources().getStringArray(R.array.target_colours)) {
            SpannableString item = new SpannableString(name);
            if (presetChosen) {
                item.setSpan(new ForegroundColorSpan(Color.GRAY), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            items.add(item);
        }
        return new ArrayAdapter<>(context, itemLayout, items);
    }

    public static ArrayAdapter<CharSequence> createColorAdapter(Context context, int itemLayout) {
        return createColorAdapterForPreset(context, itemLayout, false);
    }

    public static ArrayAdapter<CharSequence> createPresetAdapter(Context context, int itemLayout) {
        ArrayList<CharSequence> items = new ArrayList<>();
        items.add(context.getString(R.string.target_none));
        items.addAll(Arrays.asList(context.getResources().getStringArray(R.array.leader_names)));
        return new ArrayAdapter<>(context, itemLayout, items);
    }

    public static Spanned getLeaderLabel(Context context, int leader) {
        return new SpannedString(context.getResources().getStringArray(R.array.leader_names)[leader]);
    }

    /**
     * Sets what the leader changes in the solver's current table: the bonus of its shape or of
     * matches of four, its heal rule, and the least orbs a match needs.
     */
    public static void applyMultiplier(int leader, PadSolver solver) {
        double[] row = LEADERS[leader];
        int[] own = colourList((int) row[1]);
        if (row[0] == TPA) {
            solver.boostSlot1(own);
        } else if (row[0] == SHAPE && row[2] == 1) {
            solver.boostSlot2(own);
        } else if (row[0] == SHAPE && row[2] == 6) {
            solver.boostSlot5(own);
        } else if (row[0] == SHAPE && row[2] == 7) {
            solver.boostSlot6(own);
        }
        if (row.length > 4) {
            solver.applyRule((int) row[4]);
        }
        if (row.length > 5) {
            solver.setPenalty((int) row[5]);
        }
    }

    /**
     * Ten per-colour factors, 1 for colours the leader leaves alone. onlyForTriples is set while
     * the search runs: a condition not met yet then gives part of the factor, up to half of it in
     * proportion to what is reached, so paths that get closer rank higher.
     */
    public static double[] multiplierFactors(int leader, ArrayList<int[]> matches, int cellCount, boolean onlyForTriples) {
        double[] row = LEADERS[leader];
        int kind = (int) row[0], colours = (int) row[1];
        double need = kind == SHAPE ? 1 : kind == ERASED ? row[2] * cellCount / 30d : row[2];
        double have = 0;
        boolean[] seen = new boolean[10];
        for (int[] m : matches) {
            boolean own = (colours >> m[0] & 1) == 1;
            if (kind == COMBOS || (kind == COLOURS && m[0] < 6 && !seen[m[0]])) {
                have++;
            } else if (kind == LINKED && own) {
                have = Math.max(have, m[1]);
            } else if ((kind == SHAPE && own && m[2] == row[2]) || (kind == TPA && own && m[1] == 4)) {
                have++;
            } else if (kind == ENHANCED && own) {
                have += m[3];
            } else if (kind == ERASED && own) {
                have += m[1];
            }
            seen[m[0]] = true;
        }
        double factor = have >= need ? row[3] : onlyForTriples ? 1 + (row[3] - 1) * have / need / 2 : 1;
        double[] factors = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        for (int c : colourList(colours)) {
            factors[c] = factor;
        }
        return factors;
    }

    /**
     * "key:v,v,..." per colour, joined with "_": plain text for a URL query and for the stored
     * profiles.
     */
    public static String weightsToString(SparseArray<double[]> weights) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < weights.size(); i++) {
            text.append(i > 0 ? "_" : "").append(weights.keyAt(i)).append(':');
            double[] values = weights.valueAt(i);
            for (int j = 0; j < values.length; j++) {
                text.append(j > 0 ? "," : "").append(values[j]);
            }
        }
        return text.toString();
    }

    public static String multipliersToString(int[] multipliers) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < multipliers.length; i++) {
            text.append(i > 0 ? "," : "").append(multipliers[i]);
        }
        return text.toString();
    }

    public static SparseArray<double[]> createMultipliers() {
        return SpinnerAdapters.weightsFor(ALL | H);
    }

    /**
     * The weight table, ";", then the checked leaders' indices: never empty, and free of the
     * export file's "###" and "@@@" separators.
     */
    public static String serializeProfile(SparseArray<double[]> weights, ToggleButton[] leaders) {
        int[] checked = new int[leaders.length];
        int n = 0;
        for (int i = 0; i < leaders.length; i++) {
            if (leaders[i].isChecked()) {
                checked[n++] = i;
            }
        }
        return weightsToString(weights) + ";" + multipliersToString(Arrays.copyOf(checked, n));
    }

    /**
     * Data that does not parse (an imported file can hold anything) gives the default table.
     */
    public static SparseArray<double[]> parseMultipliers(String key, String data) {
        try {
            SparseArray<double[]> weights = new SparseArray<>();
            for (String colour : data.split(";")[0].split("_")) {
                String[] parts = colour.split(":");
                String[] values = parts[1].split(",");
                double[] row = new double[values.length];
                for (int j = 0; j < values.length; j++) {
                    row[j] = Double.parseDouble(values[j]);
                }
                weights.put(Integer.parseInt(parts[0]), row);
            }
            return weights;
        } catch (RuntimeException e) {
            PadUtils.logError("MU1", "Unreadable custom profile " + key);
            return createMultipliers();
        }
    }

    public static int[] parseLeaderIndices(String key, String data) {
        try {
            String list = data.split(";", -1)[1];
            if (list.isEmpty()) {
                return new int[0];
            }
            String[] parts = list.split(",");
            int[] leaders = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                leaders[i] = Integer.parseInt(parts[i]);
            }
            return leaders;
        } catch (RuntimeException e) {
            PadUtils.logError("MU2", "Unreadable leaders of custom profile " + key);
            return new int[0];
        }
    }
}
