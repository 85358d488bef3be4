/*
 * Holds a grid position and a list of direction digits, and converts them to and from a text code
 * of the form col.row-digits. For example, "3.5-0224" means column 3, row 5 and directions 0, 2,
 * 2, 4. isValid checks a code against grid bounds, parse assumes a valid code, and toCode rebuilds
 * the text. Valid codes without leading zeros therefore come back unchanged.
 */
package app.draw;

import java.util.ArrayList;
import java.util.Iterator;

public class PositionCode {
    private int[] position;
    private ArrayList<Integer> directions;

    public PositionCode(int[] position, ArrayList<Integer> directions) {
        this.position = position;
        this.directions = directions;
    }

    /**
     * Throws on malformed codes, so check them with isValid first. The array and list built here
     * are stored and returned by the getters as they are.
     */
    public static PositionCode parse(String code) {
        String[] comps = code.split("-");
        String[] compsPos = comps[0].split("\\.");
        int[] position = new int[]{Integer.parseInt(compsPos[0]), Integer.parseInt(compsPos[1])};
        ArrayList<Integer> directions = new ArrayList<>();
        for (char c : comps[1].toCharArray()) {
            directions.add(Integer.parseInt("" + c));
        }
        return new PositionCode(position, directions);
    }

    public static boolean isValid(String code, int maxCol, int maxRow) {
        // A code with no direction digits, such as "3.5-", splits into one part because split
        // drops the trailing empty string, so it is rejected. Each digit must be between 0 and 7,
        // the range of getDir's codes.
        String[] comps = code.split("-");
        if (comps.length != 2) {
            return false;
        }
        String[] compsPos = comps[0].split("\\.");
        if (compsPos.length != 2) {
            return false;
        }
        try {
            int col = Integer.parseInt(compsPos[0]);
            if (col < 0 || col >= maxCol) {
                return false;
            }
            int row = Integer.parseInt(compsPos[1]);
            if (row < 0 || row >= maxRow) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            for (char c : comps[1].toCharArray()) {
                int d = Integer.parseInt("" + c);
                if (d < 0 || d > 7) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int[] getPosition() {
        return this.position;
    }

    public ArrayList<Integer> getDirections() {
        return this.directions;
    }

    public String toCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.position[0]).append(".").append(this.position[1]);
        sb.append("-");
        Iterator<Integer> it = this.directions.iterator();
        while (it.hasNext()) {
            sb.append(it.next().intValue());
        }
        return sb.toString();
    }
}
