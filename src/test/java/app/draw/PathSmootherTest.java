/*
 * Checks that smoothPath keeps a path that runs along row 0 and straight back over the same cells
 * apart from itself. The path starts and ends at x 0, but the end point must lie at a different
 * height than the start.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathSmootherTest {

    @Test
    public void aRunBackAlongTheSameRowIsDrawnBesideTheFirst() {
        // Right along row 0, then straight back left over the same cells.
        int[] columns = {0, 1, 2, 1, 0};
        ArrayList<PointF> points = new ArrayList<>();
        ArrayList<Point> cells = new ArrayList<>();
        for (int x : columns) {
            points.add(new PointF(100 * x, 0));
            cells.add(new Point(x, 0));
        }

        ArrayList<PointF> path = PathSmoother.smoothPath(points, cells, 30);

        assertEquals(0, path.get(0).x, 0.01);
        assertEquals(0, path.get(path.size() - 1).x, 0.01);
        // The delta of 1 means the two y values must differ by more than one pixel.
        assertNotEquals(path.get(0).y, path.get(path.size() - 1).y, 1);
    }
}
