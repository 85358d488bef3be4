/*
 * Bundles a list of int-array matches, a board grid and an unexploded-bomb count; toString reports
 * only the match count and bomb count.
 */
package com.lt.padhelper;

import java.util.ArrayList;

public class MatchSummary {

    protected int[][] board;
    protected ArrayList<int[]> matches;
    protected int unexplodedBombs;

    /**
     * Keeps the given list and array by reference.
     */
    public MatchSummary(ArrayList<int[]> matches, int[][] board, int unexplodedBombs) {
        this.matches = matches;
        this.board = board;
        this.unexplodedBombs = unexplodedBombs;
    }

    public int getUnexplodedBombs(){
        return this.unexplodedBombs;
    }


    @Override
    public String toString() {
        return matches.size() + " matches, (unexploded bombs :"+ unexplodedBombs +")";
    }

}
