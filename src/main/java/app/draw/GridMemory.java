/*
 * Keeps a process-wide, newest-first list of at most 10 recognized grids. addObject rejects an
 * object without informations or with a non-empty tag. It then drops stored entries that are
 * invalid, share the new name, or whose name length differs once every lowercase e is removed. For
 * example, a new name of RBeG has length 3 once stripped, so it evicts a stored RR but keeps RRR.
 */
package app.draw;

import com.lt.padhelper.GridObject;

import java.util.ArrayList;
import java.util.Iterator;

public class GridMemory {
    private static final GridMemory ourInstance = new GridMemory();
    private ArrayList<GridObject> objects;

    public static synchronized GridMemory getInstance() {
        return ourInstance;
    }

    private GridMemory() {
        objects = new ArrayList<>();
    }

    public void addObject(GridObject object) {
        PadUtils.logDebug("Adding a GridObject to the memory store...");
        if(!object.isHasInformations()) {
            PadUtils.logDebug("The GridObject is not valid !");
            return;
        }

        if(object.getGridInformations() == null || !object.getGridInformations().getTag().equals(""))  {
            PadUtils.logDebug("The GridInfos is not valid !");
            return;
        }

        Iterator<GridObject> i = objects.iterator();
        while (i.hasNext()) {
            GridObject old = i.next();
            if (!old.isHasInformations() || old.getGridInformations() == null || !old.getGridInformations().getTag().equals("") || old.getName().replace("e", "").length() != object.getName().replace("e", "").length() || old.getName().equals(object.getName() )) {
                PadUtils.logDebug("Removing obsolete GridObject... ["+old.isHasInformations()+", "+(old.getGridInformations() == null)+", "+old.getGridInformations().getTag()+", "+old.getName().length()+"]");
                i.remove();
            }
        }

        // The newest object goes first, and entries beyond index 9 are discarded.
        objects.add(0, object);
        while (objects.size() > 10) objects.remove(10);
    }

    /**
     * Index 0 is the newest; an out-of-range index gives null.
     */
    public GridObject getObject(int n) {
        if(!isValidIndex(n)) return null;
        return objects.get(n);
    }

    public boolean isValidIndex(int n) {
        return 0 <= n && n < objects.size();
    }

}
