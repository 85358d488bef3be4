/*
 * Tests how PadSolver scores leader skills. Each test builds a solver whose weights and single
 * multiplier come from one leader index, then scores hand-made lists of three-orb matches. The
 * ratios compare full scores with and without the leader's colour condition met, and the search
 * score is checked for giving partial credit. The penalty checks read the least-orb count a leader
 * sets, and the last test feeds MultiplierUtil input it cannot parse.
 */
package com.lt.padhelper;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The leaders' rules as the solver applies them. */
@RunWith(RobolectricTestRunner.class)
public class LeaderRulesTest {

    private static final int LIGHT_KALI = 3, YOMI_DRAGON = 38; // 4 colours; dark matches of four, 4 orbs least

    /**
     * The same leader index feeds both SpinnerAdapters.singleWeights and the one-entry multiplier
     * array.
     */
    private static PadSolver solverWith(int leader) {
        PadSolver solver = new PadSolver(new Handler(Looper.getMainLooper()));
        solver.setWeights(SpinnerAdapters.singleWeights(leader));
        solver.setMultipliers(new int[]{leader});
        return solver;
    }

    /**
     * Each argument becomes one match of size 3, so repeated colours give repeated matches. For
     * example, triples(0, 1, 2, 2) gives four matches in three colours.
     */
    private static ArrayList<int[]> triples(int... colours) {
        ArrayList<int[]> matches = new ArrayList<>();
        for (int colour : colours) {
            matches.add(PadSolver.makeMatch(colour, 3, 0, 0, 0));
        }
        return matches;
    }

    @Test
    public void metConditionRaisesTheScore() {
        PadSolver solver = solverWith(LIGHT_KALI);
        double fourColours = solver.scoreMatches(triples(0, 1, 2, 3), solver.getWeights(), true);
        double threeColours = solver.scoreMatches(triples(0, 1, 2, 2), solver.getWeights(), true);
        // Four colours meet the condition and three do not, so the full scores differ by 4.5
        // squared, which is 20.25.
        assertEquals(4.5 * 4.5, fourColours / threeColours, 1e-9);
    }

    @Test
    public void searchGivesPartOfTheFactorOnTheWay() {
        PadSolver solver = solverWith(LIGHT_KALI);
        // Called with 0 as the second argument. The search score must rank three colours above
        // two, even though neither meets the four-colour condition.
        double threeColours = solver.scoreSolution(triples(0, 1, 2, 2), 0, solver.getWeights());
        double twoColours = solver.scoreSolution(triples(0, 1, 1, 1), 0, solver.getWeights());
        assertTrue(threeColours > twoColours);
        // The final scores of the two lists are equal, because neither meets the condition. The
        // extra credit therefore exists only during the search.
        assertEquals(1, solver.scoreMatches(triples(0, 1, 2, 2), solver.getWeights(), true)
                / solver.scoreMatches(triples(0, 1, 1, 1), solver.getWeights(), true), 1e-9);
    }

    @Test
    public void leaderSetsItsBoostAndLeastOrbs() {
        PadSolver solver = solverWith(YOMI_DRAGON);
        // This leader raises the least-orb count to 4 and sets index 1 of the entry at key 4 to 2.
        // With no multipliers the count falls back to 3.
        assertEquals(4, solver.getPenalty());
        assertEquals(2, solver.getWeights().get(4)[1], 0);
        solver.setMultipliers(new int[0]);
        assertEquals(3, solver.getPenalty());
    }

    @Test
    public void unreadableProfileGivesTheDefaults() {
        // With unreadable text, the multiplier at key 5 falls back to 1 and no leader indices are
        // returned.
        assertEquals(1, MultiplierUtil.parseMultipliers("cps_x", "junk").get(5)[0], 0);
        assertEquals(0, MultiplierUtil.parseLeaderIndices("cps_x", "junk").length);
    }
}
