/*
 * Draws and animates a path. startAnimation copies a list of segment arrays and builds paints with
 * one colour per segment index. drawNextSegment then turns one array per tick into a Path and
 * reschedules itself with postDelayed until the list is empty, when the end callback is posted.
 * onDraw paints the segments, an entry circle, a finish cross, a grid outline from
 * GridInformations and a direction line from setNextDir. Orb diameter, divisor, colour mode and
 * total duration must be set before startAnimation, because initPaints and the step delay read
 * them there.
 */
package com.lt.padhelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

import app.draw.PadUtils;

public class DrawView extends View {
    /**
     * Static, so getViewWidth and getViewHeight report the size from the most recent onSizeChanged
     * of any instance.
     */
    private static int viewWidth;
    private static int viewHeight;

    private GridInformations gridInfo;

    /**
     * -1 marks the entry and finish coordinates as unset; onDraw skips the entry circle and the
     * finish cross while either coordinate is -1.
     */
    private int entryX = -1;
    private int entryY = -1;
    private int finishX = -1;
    private int finishY = -1;
    /**
     * Diameter of the entry circle and span of the finish cross, set by initPaints to
     * orbDiameter/5 with a floor of 21.
     */
    private int markerSize = -1;
    private int activeIndex = -1;
    private int orbDiameter = -1;
    /**
     * When not -1, this is the segment drawn at full strength, and onDraw fades the segments
     * before and after it.
     */
    private int highlightIndex = -1;
    /**
     * Cleared by stopAnimation; a drawNextSegment call that sees it false clears the whole path
     * instead of drawing.
     */
    private boolean animating = true;

    /**
     * Values above 0 select hueColor (blue to red); any other value selects gradientColor (blue to
     * green).
     */
    private int pathColorMode = 0;

    private Path nextDirPath;
    private Path entryPath;
    private Path exitPath;
    private Path hoverPath;
    private ArrayList<Path> pathSegments;

    private Paint markerPaint;
    private Paint edgePaint;
    private Paint entryPaint;
    private Paint finishPaint;
    private Paint gridPaint;
    private Paint gridLinePaint;
    private Paint hoverPaint;
    private Paint nextDirPaint;
    private Paint entryPathPaint;
    private Paint exitPathPaint;

    /**
     * One full-alpha paint per segment index. The ByAlpha maps hold the same per-index arrays for
     * alpha keys 50, 75 and so on up to 250, and onDraw falls back to these plain arrays for any
     * other alpha, such as 255.
     */
    private Paint[] strokePaints;
    private Paint[] outlinePaints;
    private SparseArray<Paint[]> strokePaintsByAlpha;
    private SparseArray<Paint[]> outlinePaintsByAlpha;

    /**
     * Kept so that startAnimation and stopAnimation can cancel the next scheduled step.
     */
    private Runnable drawStepRunnable;

    private Runnable pendingRunnable;

    private Path crossPath;

    private float orbScale;
    private float strokeTaper;

    /**
     * Length of the whole animation in ms; startAnimation splits it evenly across segments into
     * strokeDurationMs, the delay between steps.
     */
    private float totalDurationMs = 5f;
    private int strokeDurationMs = 75;
    /**
     * initPaints divides the orb diameter by this to get the stroke width, so a larger divisor
     * gives thinner strokes.
     */
    private float divisor = 15f;

    /**
     * Starts at blue for index 0 and raises green up to cyan at the midpoint, then lowers blue
     * down to pure green. With steps 10, i=2 gives green 102 and blue 255, i=5 gives 255 and 255,
     * and i=8 gives green 255 and blue 102. It also recolours finishPaint green at the given
     * alpha, so the finish cross keeps the alpha of the last call.
     */
    private int gradientColor(int index, int steps, int alpha){
        finishPaint.setColor(Color.argb(alpha, 0, 255, 0));
        int greenColor = index >= (steps/2) ? 255 : (int) Math.round(index*1d/steps*510d);
        int blueColor = index > (steps/2) ? (int) Math.round((steps-index)*1d/steps*510d) : 255;

        return Color.argb(alpha, 0, greenColor, blueColor);
    }

    /**
     * Hue falls linearly from 240 (blue) through 120 (green) toward 0 (red), at full saturation
     * and value; with steps 4 the indices give 240, 180, 120 and 60. Like gradientColor, it resets
     * finishPaint, here to red.
     */
    private int hueColor(int index, int steps, int alpha){
        finishPaint.setColor(Color.argb(alpha, 255, 0,  0));
        float hue = 240f - 240f*index/steps; //240 for Blue, 120 for Green, 0 for Red, interpolate between these three values
        float sat = 1f; //assume full saturation
        float lum = 1f; //assume full value
        float[] thisColor = {hue, sat, lum};
        return Color.HSVToColor(alpha, thisColor);
    }

    public DrawView(Context context) {
        super(context);
        setFitsSystemWindows(true);

        pathColorMode = 0;

        nextDirPath = new Path();
        entryPath = new Path();
        exitPath = new Path();
        hoverPath = new Path();

        pathSegments = new ArrayList<>();

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setDither(true);
        gridPaint.setColor(Color.argb(164, 33, 133, 255));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStrokeCap(Paint.Cap.ROUND);
        gridPaint.setStrokeWidth(1f);

        entryPaint = new Paint();
        entryPaint.setAntiAlias(true);
        entryPaint.setDither(true);
        entryPaint.setColor(Color.BLUE);
        entryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        entryPaint.setStrokeJoin(Paint.Join.ROUND);
        entryPaint.setStrokeCap(Paint.Cap.ROUND);
        entryPaint.setStrokeWidth(5f);

        finishPaint = new Paint();
        finishPaint.setAntiAlias(true);
        finishPaint.setDither(true);
        finishPaint.setColor(Color.argb(255,0,255, 0));
        finishPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        finishPaint.setStrokeJoin(Paint.Join.ROUND);
        finishPaint.setStrokeCap(Paint.Cap.ROUND);
        finishPaint.setStrokeWidth(5f);

        nextDirPaint = new Paint();
        nextDirPaint.setAntiAlias(true);
        nextDirPaint.setDither(true);
        nextDirPaint.setColor(Color.BLACK);
        nextDirPaint.setStyle(Paint.Style.STROKE);
        nextDirPaint.setStrokeJoin(Paint.Join.ROUND);
        nextDirPaint.setStrokeCap(Paint.Cap.ROUND);

        entryPathPaint = new Paint();
        entryPathPaint.setAntiAlias(true);
        entryPathPaint.setDither(true);
        entryPathPaint.setColor(Color.BLACK);
        entryPathPaint.setStyle(Paint.Style.STROKE);
        entryPathPaint.setStrokeJoin(Paint.Join.ROUND);
        entryPathPaint.setStrokeCap(Paint.Cap.ROUND);

        exitPathPaint = new Paint();
        exitPathPaint.setAntiAlias(true);
        exitPathPaint.setDither(true);
        exitPathPaint.setColor(Color.BLACK);
        exitPathPaint.setStyle(Paint.Style.STROKE);
        exitPathPaint.setStrokeJoin(Paint.Join.ROUND);
        exitPathPaint.setStrokeCap(Paint.Cap.ROUND);

        hoverPaint = new Paint();
        hoverPaint.setAntiAlias(true);
        hoverPaint.setDither(true);
        hoverPaint.setColor(0xaaff0000);
        hoverPaint.setStyle(Paint.Style.STROKE);
        hoverPaint.setStrokeJoin(Paint.Join.ROUND);
        hoverPaint.setStrokeCap(Paint.Cap.ROUND);

        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setDither(true);
        markerPaint.setColor(Color.BLACK);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(9f);

        gridLinePaint = new Paint();
        gridLinePaint.setAntiAlias(true);
        gridLinePaint.setDither(true);
        gridLinePaint.setColor(Color.argb(150, 100, 100, 100));
        gridLinePaint.setStyle(Paint.Style.STROKE);
        gridLinePaint.setStrokeJoin(Paint.Join.ROUND);
        gridLinePaint.setStrokeCap(Paint.Cap.ROUND);
        gridLinePaint.setStrokeWidth(2f);

        edgePaint = new Paint();
        edgePaint.setAntiAlias(true);
        edgePaint.setDither(true);
        edgePaint.setColor(Color.argb(255, 0, 255, 0));
        edgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        edgePaint.setStrokeJoin(Paint.Join.ROUND);
        edgePaint.setStrokeCap(Paint.Cap.ROUND);
        edgePaint.setStrokeWidth(5f);

        crossPath = new Path();

        gridInfo = null;
    }

    //region Getters&Setters

    public float getDivisor() {
        return divisor;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    //endregion

    //region Settings

    public void setDivisor(float divisor){
        this.divisor = divisor;
    }

    public void setEntryPoint(int x,int y){
        entryX = x;
        entryY = y;
    }

    public void setFinishPoint(int x, int y){
        this.finishX = x;
        this.finishY = y;
    }

    public void setGridInfos(GridInformations info){
        this.gridInfo = info;
    }

    /**
     * dir 0 to 7 picks one of eight 100-pixel lines from (x, y), clockwise from the right in
     * screen coordinates where y grows downward: 0 right, 2 down, 4 left, 6 up, and the odd values
     * the diagonals between them. Any other dir leaves the line cleared.
     */
    public void setNextDir(float x,float y,int dir){
        nextDirPath.reset();
        if(dir > -1 && dir < 8) {
            nextDirPath.moveTo(x, y);
            float nextX = x;
            float nextY = y;
            switch (dir) {
                case 0:
                    nextY += 0;
                    nextX += 100;
                    break;
                case 1:
                    nextY += 100;
                    nextX += 100;
                    break;
                case 2:
                    nextY += 100;
                    nextX += 0;
                    break;
                case 3:
                    nextY += 100;
                    nextX += -100;
                    break;
                case 4:
                    nextY += 0;
                    nextX += -100;
                    break;
                case 5:
                    nextY += -100;
                    nextX += -100;
                    break;
                case 6:
                    nextY += -100;
                    nextX += 0;
                    break;
                case 7:
                    nextY += -100;
                    nextX += 100;
                    break;
            }
            nextDirPath.lineTo(nextX, nextY);
        }
        invalidate();
    }

    public void setOrbDiameter(int orbDiameter){
        this.orbDiameter = orbDiameter;

    }

    public void setPathColor(int pathColorMode){
        this.pathColorMode = pathColorMode;
    }

    /**
     * The float overload rounds, so startAnimation's total/size quotient is stored to the nearest
     * millisecond.
     */
    public void setStrokeDurationMs(float strokeDuration){
        this.strokeDurationMs = Math.round(strokeDuration);
    }

    public void setStrokeDurationMs(int strokeDuration){
        this.strokeDurationMs = strokeDuration;
    }

    public void setTotalDurationMs(float totalDuration){
        PadUtils.logDebug("Setting total duration to : " + totalDuration);
        this.totalDurationMs = totalDuration;
    }
    //endregion

    public void resetPath(){
        // Clears every path and marker, so afterwards onDraw paints only the edge marks. This is
        // also where drawNextSegment ends up after stopAnimation.
        activeIndex = -1;
        highlightIndex = -1;
        nextDirPath.reset();
        entryPath.reset();
        exitPath.reset();
        hoverPath.reset();
        for(int i = 0; i < pathSegments.size(); i++){
            pathSegments.get(i).reset();
        }
        pathSegments.clear();
        setEntryPoint(-1, -1);
        setFinishPoint(-1, -1);
        invalidate();
    }

    /**
     * Restarts from scratch; cancelling the pending step first keeps an earlier animation from
     * adding segments to this one.
     */
    public void startAnimation(ArrayList<int[]> points, Runnable onAnimationEnd){
        animating = true;
        removeCallbacks(drawStepRunnable);
        setFinishPoint(-1, -1);
        for(int i = 0; i < pathSegments.size(); i++){
            pathSegments.get(i).reset();
        }
        pathSegments.clear();
        invalidate();

        // pollFirst consumes this copy, so the caller's list is left intact.
        final LinkedList<int[]> segments = new LinkedList<>();
        for(int i = 0; i < points.size(); i++){
            segments.add(points.get(i));
        }
        // Paints are rebuilt on every run so that each segment index gets its own colour for this
        // list size.
        initPaints(points.size());

        // For example, totalDurationMs 3000 with 20 arrays gives a 150 ms delay between segments.
        setStrokeDurationMs(totalDurationMs/(float)points.size());

        final Runnable onDone = onAnimationEnd;

        int[] point = segments.peekFirst();

        // With an empty list onAnimationEnd is posted at once and nothing is drawn.
        if(point == null){
            post(onDone);
            return;
        }
        // The start coordinates of the first array become the entry circle.
        setEntryPoint(point[0], point[1]);

        drawNextSegment(segments, onDone);
    }

    /**
     * Each array is laid out as [0],[1] start and [2] kind. Kind 1 is a quadratic curve with
     * control [3],[4] ending at [5],[6]. Kind 2 is a line to [3],[4] followed by a curve with
     * control [5],[6] ending at [7],[8]. Kind 3 is a line to [3],[4] that also sets the finish
     * point. Any other kind is a line to [3],[4]. Each call draws one array and schedules the
     * next, and an empty list posts onDone.
     */
    public void drawNextSegment(final LinkedList<int[]> segments,final Runnable onDone){
        if (animating) {
            int[] point = segments.pollFirst();

            if (point != null) {
                final Path path = new Path();
                path.moveTo(point[0], point[1]);
                if (point[2] == 1) {
                    path.quadTo(point[3], point[4], point[5], point[6]);
                } else if (point[2] == 2) {
                    path.lineTo(point[3], point[4]);
                    path.quadTo(point[5], point[6], point[7], point[8]);
                } else if (point[2] == 3) {
                    //Last segment: its end is the finish point
                    path.lineTo(point[3], point[4]);
                    setFinishPoint(point[3], point[4]);
                } else {
                    path.lineTo(point[3], point[4]);
                }
                pathSegments.add(path);
                invalidate();
                drawStepRunnable = new Runnable() {
                    @Override
                    public void run() {
                        drawNextSegment(segments, onDone);
                    }
                };
                // The delay paces the animation; the runnable is kept in a field so stopAnimation
                // can remove it.
                postDelayed(drawStepRunnable, strokeDurationMs);
            } else {
                post(onDone);
                invalidate();
            }

        }else{
            // Reached when stopAnimation ran before this call, which wipes the partly drawn path.
            resetPath();
        }
    }

    /**
     * Rebuilds the per-index paints for size segments. With orbDiameter 150 and divisor 15,
     * orbScale is 10 and markerSize is 30. The floor 100/15, about 6.67, applies when the diameter
     * is small or unset. strokeTaper is 0, so every stroke is orbScale wide and every outline is 4
     * px wider, leaving a 2 px black rim on each side.
     */
    public void initPaints(int size) {
        strokePaints = new Paint[size];
        strokePaintsByAlpha = new SparseArray<>();
        outlinePaints = new Paint[size];
        outlinePaintsByAlpha = new SparseArray<>();
        // Keys 50, 75 and so on up to 250 match exactly the alpha values onDraw can compute
        // besides 255.
        for(int j = 50; j < 255; j += 25){
            strokePaintsByAlpha.put(j,  new Paint[size]);
            outlinePaintsByAlpha.put(j,  new Paint[size]);
        }
        markerSize = orbDiameter / 5;
        if(markerSize < 21){
            markerSize = 21;
        }
        orbScale = (float)orbDiameter/divisor;
        if(orbScale < (100f/divisor)) {
            orbScale = (100f / divisor);
        }
        strokeTaper = 0f;

        for(int i = 0; i < size; i++){
            Paint strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setColor(pathColorMode > 0 ? hueColor(i, size, 255) : gradientColor(i, size, 255));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(orbScale*(1+strokeTaper*(size-i)));
            strokePaints[i] = strokePaint;

            Paint outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setDither(true);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.MITER);
            outlinePaint.setStrokeCap(Paint.Cap.BUTT);
            outlinePaint.setStrokeWidth(4+orbScale * (1 + strokeTaper * (size - i)));
            outlinePaints[i] = outlinePaint;

            for(int j = 50; j < 255; j += 25){
                Paint alphaStrokePaint = new Paint();
                alphaStrokePaint.setAntiAlias(true);
                alphaStrokePaint.setDither(true);
                alphaStrokePaint.setColor(pathColorMode > 0 ? hueColor(i, size, j) : gradientColor(i, size, j));
                alphaStrokePaint.setStyle(Paint.Style.STROKE);
                alphaStrokePaint.setStrokeJoin(Paint.Join.MITER);
                alphaStrokePaint.setStrokeCap(Paint.Cap.ROUND);
                // Alphas above 125 widen the stroke: key 250 draws at twice orbScale, while keys
                // up to 125 draw at orbScale.
                alphaStrokePaint.setStrokeWidth(orbScale*(Math.max(j*1f/125f, 1)+strokeTaper*(size-i)));
                strokePaintsByAlpha.get(j)[i] = alphaStrokePaint;


                Paint alphaOutlinePaint = new Paint();
                alphaOutlinePaint.setAntiAlias(true);
                alphaOutlinePaint.setDither(true);
                alphaOutlinePaint.setColor(Color.argb(j, 0, 0, 0));
                alphaOutlinePaint.setStyle(Paint.Style.STROKE);
                alphaOutlinePaint.setStrokeJoin(Paint.Join.MITER);
                alphaOutlinePaint.setStrokeCap(Paint.Cap.BUTT);
                alphaOutlinePaint.setStrokeWidth(4 + orbScale * (Math.max(j * 1f / 125f, 1) + strokeTaper * (size - i)));
                outlinePaintsByAlpha.get(j)[i] = alphaOutlinePaint;
            }
        }
    }

    /**
     * Cancels the scheduled step so no further segments are added; segments already drawn stay on
     * screen until resetPath.
     */
    public void stopAnimation(){
        animating = false;
        removeCallbacks(drawStepRunnable);
        removeCallbacks(pendingRunnable);
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Two small green marks at the top-left and bottom-left corners of the view.
        canvas.drawRect(0, 0, 5, 2, edgePaint);
        canvas.drawRect(0, getHeight()-2, 5, getHeight(), edgePaint);
        canvas.drawPath(nextDirPath, nextDirPaint);
        canvas.drawPath(entryPath,entryPathPaint);
        canvas.drawPath(exitPath, exitPathPaint);

        if(entryX != -1 && entryY != -1) {
            canvas.drawCircle(entryX, entryY, markerSize/2, markerPaint);

            // The grid overlay needs the entry point to be set and a GridInformations whose tag
            // equals the empty tag that the full constructor assigns.
            if(gridInfo != null && gridInfo.getTag().equals("")) {
                //draw the outer rectangle
                canvas.drawRect(gridInfo.getScreenMinX(), gridInfo.getScreenMinY(), gridInfo.getScreenMaxX(), gridInfo.getScreenMaxY(), gridPaint);

                //draw the TL square
                canvas.drawRect(gridInfo.getScreenMinX(),
                        gridInfo.getScreenMinY(),
                        gridInfo.getScreenMinX() + (float) gridInfo.getScreenStep(),
                        gridInfo.getScreenMinY() + (float) gridInfo.getScreenStep(), gridPaint);

                //draw the BR square
                float left = gridInfo.getScreenMinX() + ((float) gridInfo.getOrbCount() * (float) gridInfo.getScreenStep());
                // The bottom-right square starts orbCount steps right and orbCount-1 steps down
                // from the minimum. With min (0,0), step 100 and orbCount 5, it spans from
                // (500,400) to the maximum corner.
                float top = gridInfo.getScreenMinY() + (((float) gridInfo.getOrbCount() - 1) * (float) gridInfo.getScreenStep());

                canvas.drawRect(left, top, gridInfo.getScreenMaxX(), gridInfo.getScreenMaxY(), gridPaint);
            }
        }

        if(entryX != -1 && entryY != -1) {
            // Drawn over the black markerPaint circle above; markerPaint's wider 9 px stroke
            // leaves a black rim around the blue fill.
            canvas.drawCircle(entryX, entryY, markerSize/2, entryPaint);
        }

        // A single segment is drawn with the full-alpha paints: 255 is not a key, so get returns
        // the plain arrays.
        if(pathSegments.size() == 1){
            if(finishX != -1 && finishY != -1) {
                crossPath.reset();
                crossPath.moveTo(finishX - (markerSize / 2), finishY - (markerSize / 2));
                crossPath.lineTo(finishX + (markerSize / 2), finishY + (markerSize / 2));

                crossPath.moveTo(finishX + (markerSize / 2), finishY - (markerSize / 2));
                crossPath.lineTo(finishX - (markerSize / 2), finishY + (markerSize / 2));
                canvas.drawPath(crossPath, markerPaint);
            }
            canvas.drawPath(pathSegments.get(0), outlinePaintsByAlpha.get(255, outlinePaints)[0]);
            canvas.drawPath(pathSegments.get(0), strokePaintsByAlpha.get(255, strokePaints)[0]);
        }else if(pathSegments.size() > 0) {
            for (int i = 0; i < pathSegments.size(); i++) {
                // Fading works around highlightIndex. With highlightIndex 3, later segment 5 gets
                // 200, segment 8 gets 125, and segment 10 would get 75, so it is hidden. Earlier
                // segment 2 gets 100, and segment 0 gets the floor of 50. With no highlight, every
                // segment uses 255.
                int alpha = 250;
                if (highlightIndex != -1) {
                    if (i != highlightIndex) {
                        if (i > highlightIndex) {
                            alpha = Math.max(0, 250 - 25 * (i - highlightIndex));
                            if(alpha < 100){
                                alpha = 0;
                            }
                        } else {
                            alpha = Math.max(50, 150 - 50 * (highlightIndex - i));
                        }
                    }
                } else {
                    alpha = 255;
                }

                if (alpha > 0) {
                    canvas.drawPath(pathSegments.get(i), outlinePaintsByAlpha.get(alpha, outlinePaints)[i]);
                    canvas.drawPath(pathSegments.get(i), strokePaintsByAlpha.get(alpha, strokePaints)[i]);
                }


                // The black cross is drawn before the last segment, so that segment passes over
                // it.
                if (i == pathSegments.size() - 2) {
                    if(finishX != -1 && finishY != -1) {
                        crossPath.reset();
                        crossPath.moveTo(finishX - (markerSize / 2), finishY - (markerSize / 2));
                        crossPath.lineTo(finishX + (markerSize / 2), finishY + (markerSize / 2));

                        crossPath.moveTo(finishX + (markerSize / 2), finishY - (markerSize / 2));
                        crossPath.lineTo(finishX - (markerSize / 2), finishY + (markerSize / 2));
                        canvas.drawPath(crossPath, markerPaint);
                    }
                }
            }
        }

        // The cross is then drawn again on top with finishPaint, in the colour set by the last
        // gradientColor or hueColor call.
        if(finishX != -1 && finishY != -1) {
            canvas.drawPath(crossPath, finishPaint);
        }

        canvas.drawPath(hoverPath, hoverPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        PadUtils.logDebug("DrawView new size : ["+w+"x"+h+"], before that : ["+oldw+"x"+oldh+"]");
        // Written to the static fields shared by all instances.
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
