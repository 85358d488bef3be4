/*
 * Solution is a full candidate route, and parse rebuilds one from '@'-separated text. MaxiSolution
 * pairs a compact MiniSolution (index, path length, weight, matches) with the grid, cursors and
 * path, and toSolution turns it back into a Solution that is complete and indexed. MaxiSolutions
 * and MiniSolutions are Parcelable lists that sit alongside a GridInformations.
 * MaxiSolutions.toMiniSolutions extracts the compact form for passing around. Each Parcelable
 * class must read in exactly the order its writeToParcel writes.
 */
package com.lt.padhelper;

import android.os.Parcel;
import android.os.Parcelable;

import app.draw.PadUtils;

import java.util.ArrayList;

/**
 * Holds one candidate route over a grid: the cells, the current and starting cursor, the path of
 * direction digits, a weight and the list of matches. index stays -1 until a MaxiSolution sets it.
 */
public class Solution {
    protected int[][] grid;
    protected int[] cursor;
    protected int[] initCursor;
    protected ArrayList<Integer> path;
    protected boolean complete = false;
    protected double weight = 0;
    /**
     * Each match is an int array; parse and the parcel code below treat it as four integers from
     * text, or as any int array.
     */
    protected ArrayList<int[]> matches;
    /**
     * Only MaxiSolution.toSolution assigns this, so every constructor and clone leave it at -1.
     */
    protected int index;

    /**
     * Starts with both cursors at 0,0, an empty path, not complete, weight 0 and no matches.
     */
    public Solution(int[][] p_grid){
        this( p_grid, new int[]{0,0}, new int[]{0,0} , new ArrayList<Integer>() , false, 0d , new ArrayList<int[]>() );
    }

    public Solution(int[][] p_grid, int[] p_cursor, int[] p_initCursor , ArrayList<Integer> p_path, boolean p_complete, double p_weight, ArrayList<int[]> p_matches ){
        grid = p_grid;
        cursor = p_cursor;
        initCursor = p_initCursor;
        path = p_path;
        complete = p_complete;
        weight = p_weight;
        matches = p_matches;
        index = -1;
    }

    @Override
    protected Solution clone(){
        // The Boolean and Double wrappers are unboxed back to primitives. Because the constructor
        // resets index, a clone always has index -1, even when the source was indexed.
        return new Solution( PadUtils.copyIntMatrix( grid ) , PadUtils.copyIntArray(cursor), PadUtils.copyIntArray(initCursor) , PadUtils.copyIntegerList( path ) , new Boolean(complete), new Double(weight), PadUtils.deepCopyIntArrayList(matches));
    }

    public static Solution create(int[][] p_grid){
        return new Solution(p_grid);
    }

    // Fields are separated by '@': grid, cursor, initial cursor, path, complete flag, weight, matches
    public static Solution parse(String s){
        // The limit of -1 keeps trailing empty fields, so an empty matches field still counts
        // toward the seven.
        String[] infos = s.split("@",-1);
        // Logging does not stop parsing. With fewer than seven fields, a later infos[...] access
        // throws instead.
        if( infos.length != 7 ) PadUtils.logError( "S1" , "Bad solution : ["+s+"]" );

        // Rows are joined by '%'. Each cell is one digit, optionally preceded by '-'.
        String[] lignes = infos[0].split("%");
        int nbRows = lignes.length;
        // The width comes from the first row with the signs removed. For example, "1-20" becomes
        // "120", which is three columns holding 1, -2 and 0.
        int nbColumns = lignes[0].replace("-","").length();

        int[][] p_grid = new int[nbRows][nbColumns];
        int x;

        for( int i = 0 ; i < lignes.length; i++ ){
            char[] colonnes = lignes[i].toCharArray();
            x = 0;

            for( int j = 0 ; j < colonnes.length ; j++ ){
                if( colonnes[j] == '-' ){
                    // A '-' consumes the following character as the digit, so x advances once per
                    // cell, not once per character.
                    j++;
                    p_grid[i][x] = Integer.parseInt("-"+colonnes[j]);
                } else {
                    p_grid[i][x] = Integer.parseInt(""+colonnes[j]);
                }
                x++;
            }
        }

        String[] scursor = infos[1].split("%");
        // The cursor is two '%'-separated integers, so "3%2" gives {3, 2}; the initial cursor
        // below uses the same form.
        int[] p_cursor = new int[]{ Integer.parseInt(scursor[0]), Integer.parseInt(scursor[1]) };

        String[] sInitCursor = infos[2].split("%");
        int p_initCursor[] = new int[]{ Integer.parseInt(sInitCursor[0]), Integer.parseInt(sInitCursor[1]) };

        ArrayList<Integer> p_path = new ArrayList<Integer>();
        // Each character of the path is one direction digit, so "264" gives [2, 6, 4].
        for( char c : infos[3].toCharArray() ) p_path.add(Integer.parseInt(""+c));

        // Only the exact text "1" counts as complete; anything else gives false.
        boolean p_complete = infos[4].equals("1");
        double p_poids = Double.parseDouble(infos[5]);

        ArrayList<int[]> p_matches = new ArrayList<int[]>();
        // A blank matches field gives an empty list rather than a parse failure.
        if( !infos[6].trim().equals( "" ) ){
            lignes = infos[6].split("%");
            for( String ligne : lignes ){
                // Matches are joined by '%', and each one is four ';'-separated integers.
                String[] ints = ligne.split(";");
                p_matches.add( new int[]{ Integer.parseInt(ints[0]), Integer.parseInt(ints[1]), Integer.parseInt(ints[2]), Integer.parseInt(ints[3]) } );
            }
        }

        return new Solution( p_grid, p_cursor, p_initCursor, p_path, p_complete, p_poids, p_matches );
    }

    /**
     * pathLength is the size of path. The matches list is passed on as is, not copied.
     */
    public MiniSolution toMiniSolution(){
        return new MiniSolution( index, path.size(), weight, matches);
    }

    public String toString(){
        return "Cursor("+cursor[0]+","+cursor[1]+"), InitCursor("+initCursor[0]+","+initCursor[1]+"), PathSize("+path.size()+"), Weight("+weight+")";
    }

    /**
     * A Parcelable bundle of MaxiSolution entries. label is not written to the parcel, so an
     * unparceled instance has label "".
     */
    public static class MaxiSolutions implements Parcelable {

        private GridInformations gridInformations;
        private ArrayList<MaxiSolution> solutions;
        public String label = "";

        private MaxiSolutions(Parcel in){
            // Reads in the same order writeToParcel writes: the GridInformations first, then the
            // typed list.
            gridInformations = in.readParcelable(GridInformations.class.getClassLoader());

            solutions = new ArrayList<>();
            in.readTypedList( solutions , MaxiSolution.CREATOR );
        }

        static public final Parcelable.Creator<MaxiSolutions> CREATOR = new Parcelable.Creator<MaxiSolutions>()
        {
            public MaxiSolutions createFromParcel(Parcel in)
            {
                return new MaxiSolutions(in);
            }

            public MaxiSolutions[] newArray(int size)
            {
                return new MaxiSolutions[size];
            }
        };

        public MaxiSolutions(GridInformations p_gridInformations, ArrayList<MaxiSolution> p_solutions){
            this.gridInformations = p_gridInformations;
            solutions = p_solutions;
        }

        public GridInformations getGridInformations(){return gridInformations;}

        /**
         * The MiniSolution objects are shared, not copied. The result also does not take this
         * label, so it keeps "".
         */
        public MiniSolutions toMiniSolutions(){
            ArrayList<MiniSolution> miniSolutions = new ArrayList<MiniSolution>();

            for( MaxiSolution s : solutions ){
                miniSolutions.add( s.getMiniSolution() );
            }

            return new MiniSolutions( getGridInformations(), miniSolutions );
        }

        /**
         * Each entry becomes a complete Solution carrying its MiniSolution's index, weight and
         * matches.
         */
        public ArrayList<Solution> toSolutions(){

            ArrayList<Solution> retour = new ArrayList<>();
            for( MaxiSolution s : solutions ){
                retour.add( s.toSolution() );
            }
            return retour;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable( gridInformations, flags );
            dest.writeTypedList( solutions );
        }
    }


    /**
     * A Parcelable list of MiniSolution sharing one GridInformations. As with MaxiSolutions, label
     * is lost across a parcel round trip.
     */
    public static class MiniSolutions implements Parcelable {
        private GridInformations gridInformations;
        private ArrayList<MiniSolution> miniSolutions;

        public String label = "";

        public boolean isEmpty(){
            return miniSolutions.isEmpty();
        }

        private MiniSolutions(Parcel in){
            gridInformations = in.readParcelable(GridInformations.class.getClassLoader());
            miniSolutions = new ArrayList<>();
            in.readTypedList(miniSolutions, MiniSolution.CREATOR);
        }

        static public final Parcelable.Creator<MiniSolutions> CREATOR = new Parcelable.Creator<MiniSolutions>()
        {
            public MiniSolutions createFromParcel(Parcel in)
            {
                return new MiniSolutions(in);
            }

            public MiniSolutions[] newArray(int size)
            {
                return new MiniSolutions[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable( gridInformations, flags );
            dest.writeTypedList(miniSolutions);
        }

        public MiniSolutions(GridInformations p_gridInformations){
            this(p_gridInformations,new ArrayList<MiniSolution>());
        }

        public MiniSolutions(GridInformations p_gridInformations, String p_label){
            this(p_gridInformations,new ArrayList<MiniSolution>(),p_label);
        }

        /**
         * The given list is kept as is, so later changes to it by the caller show up here.
         */
        public MiniSolutions(GridInformations p_gridInformations, ArrayList<MiniSolution> p_miniSolutions){
            this.gridInformations = p_gridInformations;
            miniSolutions = p_miniSolutions;
        }

        public MiniSolutions(GridInformations p_gridInformations, ArrayList<MiniSolution> p_miniSolutions, String p_label){
            this.gridInformations = p_gridInformations;
            miniSolutions = p_miniSolutions;
            label = p_label;
        }

        /**
         * Appends without checking for duplicates.
         */
        public void add( MiniSolution ms ){
            miniSolutions.add( ms );
        }

        public void clear(){
            miniSolutions.clear();
        }

        public GridInformations getGridInformations(){return gridInformations;}
        /**
         * Returns the live list, so changes made through it affect isEmpty and what gets parceled.
         */
        public ArrayList<MiniSolution> getMiniSolutions(){return miniSolutions;}
    }

    public static class MaxiSolution implements Parcelable {

        /**
         * Carries the index, weight and matches; the fields below hold what a MiniSolution leaves
         * out.
         */
        private MiniSolution miniSolution;
        private int[][] grid;
        protected int[] initCursor;
        protected int[] cursor;
        private ArrayList<Integer> path;

        private MaxiSolution(Parcel in){
            miniSolution = in.readParcelable(MiniSolution.class.getClassLoader());
            int size = in.readInt();
            // Each row is read as its own array, so rows of different lengths come back as
            // written.
            grid = new int[size][];
            for( int i = 0; i < size; i++ ) {
                grid[i] = in.createIntArray();
            }
            initCursor = in.createIntArray();
            cursor = in.createIntArray();
            path = new ArrayList<Integer>();
            // The path is read back as a generic list whose element class loader is that of
            // Integer.
            in.readList ( path , Integer.class.getClassLoader() );
        }

        static public final Parcelable.Creator<MaxiSolution> CREATOR = new Parcelable.Creator<MaxiSolution>()
        {
            public MaxiSolution createFromParcel(Parcel in)
            {
                return new MaxiSolution(in);
            }

            public MaxiSolution[] newArray(int size)
            {
                return new MaxiSolution[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeParcelable( miniSolution , flags );

            // The row count goes first so the reader knows how many row arrays to read.
            int size = grid.length;
            dest.writeInt(size);
            for( int[] g : grid ){
                dest.writeIntArray( g );
            }
            dest.writeIntArray( initCursor );
            dest.writeIntArray( cursor );
            // Written last because the Parcel constructor reads it last.
            dest.writeList(path);
        }

        public MaxiSolution(MiniSolution p_miniSolution, int[][] p_grid, int[] p_initCursor, int[] p_cursor, ArrayList<Integer> p_path ){
            miniSolution = p_miniSolution;
            grid = p_grid;
            initCursor = p_initCursor;
            cursor = p_cursor;
            path = p_path;
        }

        public MiniSolution getMiniSolution(){
            return miniSolution;
        }

        /**
         * The result is marked complete and takes its weight, matches and index from the
         * MiniSolution.
         */
        public Solution toSolution(){
            // grid, cursor, initCursor, path and matches are passed by reference, so changes to
            // the resulting Solution also affect this MaxiSolution.
            Solution sol = new Solution( grid, cursor, initCursor, path, true, miniSolution.weight, miniSolution.matches );
            sol.index = miniSolution.index;
            return sol;
        }
    }

    /**
     * Compact summary of a solution: index, path length, weight and matches.
     */
    public static class MiniSolution implements Parcelable {
        protected int index;
        protected int pathLength;
        /**
         * Set only at construction or from a parcel; it is not updated if the matches list changes
         * later.
         */
        protected int matchCount;
        protected double weight = 0;
        protected ArrayList<int[]> matches;

        /**
         * Order must match writeToParcel: index, pathLength, weight, then the match count and
         * one int array per match.
         */
        private MiniSolution(Parcel in){
            index = in.readInt();
            pathLength = in.readInt();
            weight = in.readDouble();
            matchCount = in.readInt();
            matches = new ArrayList<int[]>( matchCount );
            for( int i = 0 ; i < matchCount; i++ ){
                matches.add( in.createIntArray() );
            }
        }

        static public final Parcelable.Creator<MiniSolution> CREATOR = new Parcelable.Creator<MiniSolution>()
        {
            public MiniSolution createFromParcel(Parcel in)
            {
                return new MiniSolution(in);
            }

            public MiniSolution[] newArray(int size)
            {
                return new MiniSolution[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(index);
            dest.writeInt(pathLength);
            dest.writeDouble(weight);
            // The count is taken from the list's current size rather than matchCount, so the
            // parcel always agrees with the arrays actually written.
            int size = matches.size();
            dest.writeInt(size);
            for( int[] m : matches ){
                dest.writeIntArray( m );
            }
        }

        /**
         * Copies the scalars and passes the matches through PadUtils.deepCopyIntArrayList.
         */
        public MiniSolution(MiniSolution solution){
            this( solution.index, solution.pathLength, solution.weight, PadUtils.deepCopyIntArrayList(solution.matches) );
        }

        public MiniSolution(int p_index, int p_pathLength, double p_weight, ArrayList<int[]> p_matches){
            index = p_index;
            pathLength = p_pathLength;
            weight = p_weight;
            // matchCount is taken from the list's size, so p_matches must not be null.
            matchCount = p_matches.size();
            matches = p_matches;
        }

        public String toString(){
            // The order here (index, pathLength, matchCount, weight) differs from the parcel
            // order.
            return "["+index+","+pathLength+","+matchCount+","+weight+"]";
        }
    }
}
