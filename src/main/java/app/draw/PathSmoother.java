/*
 * Turns a path, given as parallel lists of points and grid cells, into shifted points so that
 * straight runs sharing a row or column are drawn side by side instead of on top of each other.
 * smoothPath splits the cells into runs with one direction code each, using getDir. assignOffsets
 * then gives each horizontal or vertical run a fraction of a cell across its axis. buildPath moves
 * the points by those fractions times the scale. The steps must run in this order, because
 * buildPath reads the offsets that assignOffsets writes into each Segment.
 */
package app.draw;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 셀 경로를 매끄럽게 보정하여 PointF 목록으로 반환한다.
 *
 * <p>알고리즘 개요:</p>
 * <ol>
 *   <li>셀 경로를 방향별 {@link Segment}로 분할한다.</li>
 *   <li>같은 행/열에서 겹치는 수평·수직 Segment끼리 서로 다른 오프셋을 부여한다.</li>
 *   <li>각 포인트에 Segment의 오프셋을 적용하고, Segment 시작점에는 이전 오프셋을 더한다.</li>
 * </ol>
 */
public final class PathSmoother {
    /**
     * Maps the step between two cells to a code from 0 to 7 using only the signs of dx and dy, so
     * a jump of several cells gets the same code as a single step. Codes that are equal mod 4 lie
     * on the same axis, which isVertical, isHorizontal and sharesCellWith rely on. Equal cells are
     * logged and give -1.
     */
    private static int getDir(Point p1, Point p2) {
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;

        if (dx > 0) {
            if (dy > 0) {
                return 1; // DR
            }
            if (dy < 0) {
                return 3; // UR
            }
            return 2; // R
        }
        if (dx < 0) {
            if (dy > 0) {
                return 7; // DL
            }
            if (dy < 0) {
                return 5; // UL
            }
            return 6; // L
        }
        if (dy > 0) {
            return 0; // D
        }
        if (dy < 0) {
            return 4; // U
        }
        PadUtils.logError("PH1", "getDir Problem : [" + p1.x + ", " + p1.y + "] / [" + p2.x + ", " + p2.y + "]");
        return -1;
    }

    /**
     * 방향별 {@link Segment} 목록으로 분할한 뒤 오프셋을 보정하고
     * 매끄럽게 보정된 포인트 목록을 반환한다.
     *
     * @param pts   각 셀에 대응하는 포인트 목록
     * @param cells 각 포인트에 대응하는 셀 좌표 목록
     * @param scale 오프셋에 곱할 배율
     * @return 보정된 PointF 목록
     */
    public static ArrayList<PointF> smoothPath(
            ArrayList<PointF> pts, ArrayList<Point> cells, double scale) {
        ArrayList<Segment> segments = new ArrayList<>();
        Segment seg = null;

        // 방향이 바뀔 때마다 새 Segment를 시작한다
        for (int i = 0; i < pts.size(); i++) {
            PointF p = pts.get(i);
            Point cell = cells.get(i);

            // Every point except the last picks its run from the step to the next cell, so pts and
            // cells must be aligned and cells needs at least as many entries as pts.
            if (i < pts.size() - 1) {
                int dir = getDir(cell, cells.get(i + 1));
                if (seg == null || dir != seg.getDirection()) {
                    if (seg == null) {
                        seg = new Segment(p, cell, dir, -1, 0);
                    } else {
                        // On a turn, the corner point closes the finished run and also starts the
                        // new one, so neighbouring runs share one point; buildPath depends on
                        // this. Example: cells (0,0),(1,0),(2,0),(2,1) give a right run of three
                        // points and a down run of two, and both runs hold (2,0).
                        seg.append(p, cell);
                        // The new run records the old run's direction as prevDirection and its own
                        // position in the list as index, which assignOffsets uses to break ties.
                        seg = new Segment(p, cell, dir, seg.getDirection(), segments.size());
                    }
                    segments.add(seg);
                } else {
                    seg.append(p, cell);
                }
            } else if (i > 0) {
                // The last point has no next cell, so it only closes the current run.
                segments.get(segments.size() - 1).append(p, cell);
            } else {
                // A single-point input becomes one run with code -1, which is neither horizontal
                // nor vertical and so keeps a zero offset.
                seg = new Segment(p, cell, -1, -1, segments.size());
                segments.add(seg);
            }
        }

        // An empty pts list gives no runs and an empty result.
        assignOffsets(segments);
        return buildPath(segments, scale);
    }

    /**
     * 오프셋이 적용된 포인트 목록을 생성한다.
     */
    public static ArrayList<PointF> buildPath(ArrayList<Segment> segments, double scale) {
        // Each run contributes all its points except the last. A run's first point gets both its
        // own offset and the previous run's offset carried in fillOx/fillOy, so a corner lands
        // where the two shifted lines meet. For two or more input points the output has as many
        // points as the input, since each shared corner is emitted once.
        ArrayList<PointF> path = new ArrayList<>();
        double fillOx = 0.0;
        double fillOy = 0.0;
        double ox = 0.0;
        double oy = 0.0;

        for (int segIdx = 0; segIdx < segments.size(); segIdx++) {
            Segment curr = segments.get(segIdx);
            for (int j = 0; j < curr.getPoints().size(); j++) {
                PointF p0 = curr.getPoints().get(j);
                PointF adjusted;

                if (j == 0) {
                    // The offset goes across the run: on y for codes 2/6 and on x for codes 0/4.
                    // Other segments are not shifted.
                    ox = curr.isVertical() ? curr.getOffset() : 0.0;
                    oy = curr.isHorizontal() ? curr.getOffset() : 0.0;
                    // Example with scale 40: a horizontal run with offset 0.25 is followed by a
                    // vertical run with offset -0.25. The vertical run's corner point moves by -10
                    // on x and +10 on y.
                    adjusted = new PointF(
                            (float) (p0.x + (ox + fillOx) * scale),
                            (float) (p0.y + (oy + fillOy) * scale));
                } else if (j >= curr.getPoints().size() - 1) {
                    // The last point is the next run's first point, so it is skipped here and only
                    // this run's offsets are carried forward. After the final run, the block below
                    // adds it instead.
                    fillOy = oy;
                    fillOx = ox;
                    continue;
                } else {
                    adjusted = new PointF(
                            (float) (p0.x + ox * scale),
                            (float) (p0.y + oy * scale));
                }

                path.add(adjusted);
            }

            // The end point gets only the final run's own offset. A one-point input passes through
            // both the first-point branch and this block, so it comes out as two equal points.
            if (segIdx == segments.size() - 1) {
                PointF last = curr.getPoints().get(curr.getPoints().size() - 1);
                path.add(new PointF(
                        (float) (last.x + fillOx * scale),
                        (float) (last.y + fillOy * scale)));
            }
        }

        return path;
    }

    /**
     * 수평/수직 Segment에 겹치지 않는 오프셋(-0.5 ~ +0.5)을 할당한다.
     */
    public static void assignOffsets(ArrayList<Segment> segments) {
        // Vertical runs are grouped by the column of their first cell and horizontal runs by its
        // row; every cell of such a run shares that column or row. Diagonal runs and runs with
        // code -1 join no group and keep offset 0.
        SparseArray<ArrayList<Segment>> colMap = new SparseArray<>();
        SparseArray<ArrayList<Segment>> rowMap = new SparseArray<>();

        for (Segment seg : segments) {
            if (seg.isVertical()) {
                int col = seg.getCells().get(0).x;
                ArrayList<Segment> group = colMap.get(col);
                if (group == null) {
                    group = new ArrayList<>();
                    colMap.append(col, group);
                }
                group.add(seg);
            } else if (seg.isHorizontal()) {
                int row = seg.getCells().get(0).y;
                ArrayList<Segment> group = rowMap.get(row);
                if (group == null) {
                    group = new ArrayList<>();
                    rowMap.append(row, group);
                }
                group.add(seg);
            }
        }

        // 각 행에 대해 Segment 오프셋을 계산
        for (int idx = 0; idx < rowMap.size(); idx++) {
            ArrayList<Segment> rowSegments = rowMap.valueAt(idx);
            // Longer runs are placed first, so the longest run takes lane 0. Runs of equal length
            // keep path order through index.
            Collections.sort(rowSegments, new Comparator<Segment>() {
                @Override
                public int compare(Segment a, Segment b) {
                    if (a.cellCount() > b.cellCount()) {
                        return -1;
                    } else if (a.cellCount() < b.cellCount()) {
                        return 1;
                    } else {
                        return a.getIndex() - b.getIndex();
                    }
                }
            });
            SparseArray<ArrayList<Segment>> offsetGroups = new SparseArray<>();
            int minOffset = 0;
            int maxOffset = 0;
            for (Segment seg : rowSegments) {
                int offset = 0;
                if (offsetGroups.size() > 0) {
                    // The first run always takes lane 0. Each later run walks from lane 0 one lane
                    // at a time until it finds a lane where it shares fewer than two cells with
                    // every run; an empty lane always ends the walk. It walks toward negative
                    // lanes if it was entered moving down (code 0) and toward positive lanes
                    // otherwise.
                    int step = (seg.prevDirection == 0) ? -1 : 1;
                    // Every lane passed over holds at least one run, so the used lane numbers
                    // always form one unbroken range that includes 0.
                    while (seg.overlapsAny(offsetGroups.get(offset, new ArrayList<Segment>()))) {
                        offset = offset + step;
                    }
                }
                ArrayList<Segment> bucket = offsetGroups.get(offset);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    offsetGroups.append(offset, bucket);
                }
                bucket.add(seg);
                if (offset > maxOffset) {
                    maxOffset = offset;
                }
                if (offset < minOffset) {
                    minOffset = offset;
                }
            }
            // Lanes are spread evenly inside the cell. With L lanes, a lane maps to (lane -
            // minOffset + 1) / (L + 1) - 0.5, which lies strictly between -0.5 and 0.5. Example:
            // lanes -1 and 0 give -1/6 and +1/6, and a lone lane gives 0, so a run with no overlap
            // is not shifted.
            for (int j = 0; j < offsetGroups.size(); j++) {
                int offset = offsetGroups.keyAt(j);
                ArrayList<Segment> bucket = offsetGroups.valueAt(j);
                if (bucket != null) {
                    for (Segment seg : bucket) {
                        double adjusted = offset + 1 - minOffset;
                        seg.setOffset((adjusted / (double) (offsetGroups.size() + 1)) - 0.5);
                    }
                }
            }
        }

        // 각 열에 대해 Segment 오프셋을 계산
        for (int idx = 0; idx < colMap.size(); idx++) {
            ArrayList<Segment> colSegments = colMap.valueAt(idx);
            Collections.sort(colSegments, new Comparator<Segment>() {
                @Override
                public int compare(Segment a, Segment b) {
                    if (a.cellCount() > b.cellCount()) {
                        return -1;
                    } else if (a.cellCount() < b.cellCount()) {
                        return 1;
                    } else {
                        return a.getIndex() - b.getIndex();
                    }
                }
            });
            SparseArray<ArrayList<Segment>> offsetGroups = new SparseArray<>();
            int minOffset = 0;
            int maxOffset = 0;
            for (Segment seg : colSegments) {
                int offset = 0;
                if (offsetGroups.size() > 0) {
                    // Same lane rules as for rows, except that runs entered moving right (code 2)
                    // walk toward negative lanes.
                    int step = (seg.prevDirection == 2) ? -1 : 1;
                    while (seg.overlapsAny(offsetGroups.get(offset, new ArrayList<Segment>()))) {
                        offset = offset + step;
                    }
                }
                ArrayList<Segment> bucket = offsetGroups.get(offset);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    offsetGroups.append(offset, bucket);
                }
                bucket.add(seg);
                if (offset > maxOffset) {
                    maxOffset = offset;
                }
                if (offset < minOffset) {
                    minOffset = offset;
                }
            }
            for (int j = 0; j < offsetGroups.size(); j++) {
                int offset = offsetGroups.keyAt(j);
                ArrayList<Segment> bucket = offsetGroups.valueAt(j);
                if (bucket != null) {
                    for (Segment seg : bucket) {
                        double adjusted = offset + 1 - minOffset;
                        seg.setOffset((adjusted / (double) (offsetGroups.size() + 1)) - 0.5);
                    }
                }
            }
        }
    }

    /** 동일 방향 구간을 담는 내부 Segment 클래스. */
    private static class Segment {
        /**
         * Points and cells are parallel lists of equal length, since the constructor and append
         * each add one of both.
         */
        private ArrayList<PointF> points;
        private int direction;
        /**
         * Fraction of a cell across the run's axis, written by assignOffsets; it stays 0 when the
         * run is not assigned an offset.
         */
        private double offset;
        private ArrayList<Point> cells;
        /**
         * Position of the run in the list built by smoothPath, used as the sort tie-breaker.
         */
        private int index;
        /**
         * Direction of the previous run, or -1 for the first run; it picks the direction of the
         * lane walk in assignOffsets.
         */
        private int prevDirection;

        Segment(PointF firstPoint, Point firstCell, int direction, int prevDirection, int index) {
            this.points = new ArrayList<>();
            this.points.add(firstPoint);
            this.cells = new ArrayList<>();
            this.cells.add(firstCell);
            this.direction = direction;
            this.prevDirection = prevDirection;
            this.index = index;
            this.offset = 0.0;
        }

        public void append(PointF point, Point cell) {
            this.points.add(point);
            this.cells.add(cell);
        }

        public ArrayList<PointF> getPoints() {
            return this.points;
        }

        public int getDirection() {
            return this.direction;
        }

        public double getOffset() {
            return this.offset;
        }

        public ArrayList<Point> getCells() {
            return this.cells;
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * True for codes 0 and 4. Because -1 % 4 is -1 in Java, code -1 is neither vertical nor
         * horizontal.
         */
        public boolean isVertical() {
            return this.direction % 4 == 0;
        }

        /**
         * True for codes 2 and 6.
         */
        public boolean isHorizontal() {
            return this.direction % 4 == 2;
        }

        /** 해당 Segment가 기존 Segments들과 평행하게 겹치는지 확인 */
        public boolean overlapsAny(ArrayList<Segment> otherSegments) {
            for (Segment other : otherSegments) {
                if (sharesCellWith(other)) {
                    return true;
                }
            }
            return false;
        }

        /** 같은 방향의 두 Segment가 셀 두 개 이상을 공유하면 true */
        public boolean sharesCellWith(Segment other) {
            // Runs on the same axis are compared whatever their travel direction. Sharing a single
            // cell, as at a touching end or a crossing, is not an overlap.
            if (direction % 4 != other.getDirection() % 4) {
                return false;
            }
            int overlapCount = 0;
            for (Point myCell : this.cells) {
                for (Point otherCell : other.getCells()) {
                    if (myCell.equals(otherCell)) {
                        if (++overlapCount > 1) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public void setOffset(double newOffset) {
            this.offset = newOffset;
        }

        public int cellCount() {
            return this.cells.size();
        }

        @Override
        public String toString() {
            // Produces text such as S1(2->0)[2,0]->[2,1]{0.0}. The constructor always adds a first
            // cell, so cells is never empty.
            Point first = cells.get(0);
            Point last = cells.get(cells.size() - 1);
            return "S" + index + "(" + prevDirection + "->" + direction + ")["
                    + first.x + "," + first.y + "]->[" + last.x + "," + last.y + "]{"
                    + this.offset + "}";
        }
    }
}
