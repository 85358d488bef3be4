/*
 * Draws a puzzle board of colored orbs as a full-screen overlay window and turns touches into
 * board edits or a traced move path. setup (or setupWithListener) lays the grid out from a
 * GridObject and builds one Orb per cell. It must run before drawing or touch handling, since it
 * sets the mode, view size and geometry they read. In FIXED_MODE a press on an orb opens an
 * OrbRing below the grid to pick a new type, or, under an alternative mode, toggles marks or
 * cycles badges; in UNFIXED_MODE dragging an orb swaps it with each cell it crosses, orbsAlongLine
 * fills in skipped cells, and a PathTrail records the moves. swapOrbs keeps the orbs array, each
 * Orb's cell and orbCenters in step, and buildResultGrid and buildDisplayGrid encode that state
 * back into GridObject values for the listener and callers.
 */
package com.lt.padhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.draw.PadUtils;
import app.draw.PathSmoother;
import app.draw.PositionCode;

/**
 * One instance owns a single overlay window: the constructor adds it to the WindowManager, and
 * setLayoutTouchable switches that same window between the touchable and the non-touchable layout
 * parameters.
 */
public class BoardView extends View {

    /* 0:RED 1:BLUE 2:GREEN 3:LIGHT 4:DARK 5:HEAL 6:JAMMER 7:POISON 8:MORTAL 9:BOMB */

    public static String FIXED_MODE = "FIXED";
    public static String UNFIXED_MODE = "UNFIXED";

    //alternate mode item types
    public static String STARTING_ORBS = "STARTING_ORBS_MODE";
    public static String AVOID_ORBS = "AVOID_ORBS_MODE";

    private String mode;    //allow or forbid editing of orbs. see FIXED_MODE and UNFIXED_MODE above
    /**
     * Row and column counts; setup sets them from the grid, and buildGrid may replace them from
     * the length of the orb string.
     */
    private int rows;
    private int cols;
    /**
     * Edge length of one square cell in pixels, set by layoutGrid.
     */
    private float cellSize;
    private int viewWidth;
    private int viewHeight;

    /**
     * Indexed [row][column]; after a swap each slot holds the Orb whose cell field names that
     * slot.
     */
    private Orb[][] orbs;
    /**
     * Fixed center of each cell; Orb.snapToCell points an orb's center at one of these PointF
     * objects.
     */
    private PointF[][] orbCenters;
    private RectF[][] cellRects;
    /**
     * Null until layoutGrid runs, which makes onDraw skip the tiles and the border.
     */
    private float[] gridGeometry; // rows, left, right, top, bottom, cell size

    private Paint linePaint;
    private Paint roundLinePaint;
    private Paint pathPaint;
    private Paint shadowPaint;
    private Paint textPaint;
    private Paint[] orbFills;
    private Paint[] orbGlows;
    private Paint blackFill;
    private Paint blackStroke;
    private Paint grayStroke;
    private Paint blueStroke;
    /**
     * Stroke paints per hue step for trail segments; segment i uses index i modulo HUE_STEPS, at
     * full alpha for a finished trail and half alpha while dragging.
     */
    private Paint[] hueStrokes;
    private Paint[] hueFadedStrokes;
    private final int HUE_STEPS = 36;

    private Paint[] tileFills;
    private Paint tilePaint;

    private Paint glowPaintA;
    private Paint glowPaintB;

    /**
     * Path of the current drag in UNFIXED_MODE; null until a drag starts on an orb, and reset by
     * setup and hide.
     */
    private PathTrail trail;
    /**
     * Type picker shown while a FIXED_MODE press is held; rebuilt by each setup.
     */
    private OrbRing orbRing;
    /**
     * Y of the grid's top edge in pixels as returned by setup; OrbRing lays itself out in the area
     * below it.
     */
    private int gridTop;
    /**
     * When true in UNFIXED_MODE, touches are ignored and onDraw dims the whole view.
     */
    private boolean unfixedLocked;

    /**
     * Emoji code points indexed by orb type; the array length also sets how many choices the
     * OrbRing shows.
     */
    private int[] orbCodePoints;
    private int[] highlightColors;

    /**
     * Orb under the finger during a press; null otherwise.
     */
    private Orb draggedOrb;
    /**
     * Grid passed to the last setup, or a generated all-J grid when that was null; reload and the
     * build methods read it.
     */
    private GridObject initialGrid;
    private WindowManager windowManager;
    /**
     * Touchable parameters accept touches; blocked parameters make the window ignore touches and
     * draw at 0.3 alpha.
     */
    private WindowManager.LayoutParams touchableParams;
    private WindowManager.LayoutParams blockedParams;
    private boolean layoutTouchable;
    /**
     * One of STARTING_ORBS, AVOID_ORBS or empty; reset to empty by setup.
     */
    private String alternativeMode = "";
    /**
     * Receives path events in UNFIXED_MODE; hide clears it, so after a hide only setupWithListener
     * brings it back.
     */
    private GridListener listener = null;

    /**
     * Builds every paint once, then hides the view and adds it to the window manager, so the
     * overlay exists but stays GONE until setup calls show.
     */
    public BoardView(Context c, int layoutLeft, int layoutRight, int layoutTopMargin, int layoutBottom, WindowManager wm){
        super(c);

        this.layoutLeft = layoutLeft;
        this.layoutRight = layoutRight;
        this.layoutTopMargin = layoutTopMargin;
        this.layoutBottom = layoutBottom;

        // FLAG_NOT_TOUCH_MODAL passes touches outside this window to windows behind it, and
        // FLAG_NOT_FOCUSABLE keeps key input away from it.
        touchableParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                PadUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT );
        touchableParams.gravity = Gravity.START | Gravity.TOP;
        touchableParams.alpha = 1.0f;

        // FLAG_NOT_TOUCHABLE lets every touch fall through to what lies behind, and alpha 0.3
        // makes the board faint while blocked.
        blockedParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                PadUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT );
        blockedParams.gravity = Gravity.START | Gravity.TOP;
        blockedParams.alpha = 0.3f;

        // Indexed by orb type in the order listed at the top of the class; used for fills, glow
        // tints and glow colors.
        int[] orbColors = new int[] {
                ContextCompat.getColor(getContext(),android.R.color.holo_red_light), //0
                ContextCompat.getColor(getContext(),android.R.color.holo_blue_dark), //1
                ContextCompat.getColor(getContext(),android.R.color.holo_green_light), //2
                ContextCompat.getColor(getContext(),R.color.LightColor), //3
                ContextCompat.getColor(getContext(),android.R.color.holo_purple), //4
                ContextCompat.getColor(getContext(),R.color.RcvColor), //5
                ContextCompat.getColor(getContext(),R.color.BlockColor), //6
                ContextCompat.getColor(getContext(),R.color.PoisonColor), //7
                ContextCompat.getColor(getContext(),R.color.MortalColor), //8
                ContextCompat.getColor(getContext(),R.color.BombColor) //9
        };

        // Code points above 0xFFFF need a surrogate pair, which drawOrb gets from
        // Character.toChars.
        orbCodePoints = new int[]{
                0x1F525, /*fire*/ 0x1F30A,/*wave*/ 0x1F332,/*evergreen tree*/
                0x1F31E,/*sun*/ 0x1F319,/*moon*/ 0x1F497,/*heart*/
                0x1F47E,/*alien monster*/ 0x2623,/*biohazard*/ 0x2620,/*skull*/
                0x1F4A3,/* bomb */
        };

        // Two tile colors alternated by (r + c) % 2 in onDraw to form a checkerboard.
        highlightColors = new int[]{0xDD3C2422, 0xDD664333};
        tileFills = new Paint[2];
        for (int i = 0; i < 2; i++) {
            tileFills[i] = new Paint();
            tileFills[i].setAntiAlias(true);
            tileFills[i].setDither(true);
            tileFills[i].setColor(highlightColors[i]);
            tileFills[i].setStyle(Paint.Style.FILL_AND_STROKE);
            tileFills[i].setStrokeJoin(Paint.Join.ROUND);
            tileFills[i].setStrokeCap(Paint.Cap.ROUND);
            tileFills[i].setStrokeWidth(0);
        }

        blueStroke = new Paint();
        blueStroke.setAntiAlias(true);
        blueStroke.setDither(true);
        blueStroke.setColor(Color.BLUE);
        blueStroke.setStyle(Paint.Style.STROKE);
        blueStroke.setStrokeJoin(Paint.Join.ROUND);
        blueStroke.setStrokeCap(Paint.Cap.ROUND);
        blueStroke.setStrokeWidth(0);

        // Used for orb outlines, the grid border lines and the badge marks drawn in AVOID_ORBS
        // mode.
        blackStroke = new Paint();
        blackStroke.setAntiAlias(true);
        blackStroke.setDither(true);
        blackStroke.setColor(Color.BLACK);
        blackStroke.setStyle(Paint.Style.STROKE);
        blackStroke.setStrokeJoin(Paint.Join.ROUND);
        blackStroke.setStrokeCap(Paint.Cap.ROUND);
        blackStroke.setTextAlign(Paint.Align.CENTER);
        blackStroke.setTextSize(40);
        blackStroke.setStrokeWidth(5);

        grayStroke = new Paint();
        grayStroke.setAntiAlias(true);
        grayStroke.setDither(true);
        grayStroke.setColor(Color.GRAY);
        grayStroke.setStyle(Paint.Style.STROKE);
        grayStroke.setStrokeJoin(Paint.Join.ROUND);
        grayStroke.setStrokeCap(Paint.Cap.ROUND);
        grayStroke.setTextAlign(Paint.Align.CENTER);
        grayStroke.setTextSize(40);
        grayStroke.setStrokeWidth(7);

        blackFill = new Paint();
        blackFill.setAntiAlias(true);
        blackFill.setDither(true);
        blackFill.setColor(Color.BLACK);
        blackFill.setStyle(Paint.Style.FILL_AND_STROKE);
        blackFill.setStrokeJoin(Paint.Join.ROUND);
        blackFill.setStrokeCap(Paint.Cap.ROUND);
        blackFill.setTextAlign(Paint.Align.CENTER);
        blackFill.setTextSize(40);
        blackFill.setStrokeWidth(5);

        // Translucent black used by drawOrb for badge marks, so the emoji stays visible
        // underneath.
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setDither(true);
        shadowPaint.setColor(Color.argb(64,0,0,0));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setTextSize(44);
        shadowPaint.setStrokeWidth(9);

        // Draws the orb emoji centered on the x passed to drawText, with a white glow from the
        // shadow layer.
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);
        textPaint.setStrokeWidth(1);
        textPaint.setShadowLayer(10, 0f, 0f, Color.WHITE);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snow1);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        tilePaint = new Paint();
        tilePaint.setShader(bitmapShader);

        // Both glow paints share this repeating bitmap shader; LightingColorFilter multiplies its
        // colors, tinting it bluish for marked orbs (glowPaintA) and reddish for badged orbs
        // (glowPaintB).
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snow1);
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        glowPaintA = new Paint();
        glowPaintA.setShader(bitmapShader);
        glowPaintA.setStyle(Style.FILL);
        glowPaintA.setAntiAlias(true);
        glowPaintA.setColorFilter(new LightingColorFilter(0x993399FF, 0x00000000));

        glowPaintB = new Paint();
        glowPaintB.setShader(bitmapShader);
        glowPaintB.setStyle(Style.FILL);
        glowPaintB.setAntiAlias(true);
        glowPaintB.setColorFilter(new LightingColorFilter(0x99FF3333, 0x00000000));

        orbFills = new Paint[10];
        orbGlows = new Paint[10];
        for(int i = 0; i < orbFills.length; i++){
            orbFills[i] = new Paint();
            orbFills[i].setAntiAlias(true);
            orbFills[i].setDither(true);
            orbFills[i].setColor(orbColors[i]);
            orbFills[i].setStyle(Paint.Style.FILL_AND_STROKE);
            orbFills[i].setStrokeJoin(Paint.Join.ROUND);
            orbFills[i].setStrokeCap(Paint.Cap.ROUND);
            orbFills[i].setStrokeWidth(5);

            // The gradient is built at the origin with a 50 px radius; drawOrb moves it with a
            // local matrix for each orb, and the color filter multiplies its white tones by the
            // type's color.
            Shader radialGradient = new RadialGradient(0f, 0f, 50f, new int[]{0x66FFFFFF, Color.WHITE}, null,
                    Shader.TileMode.MIRROR);
            orbGlows[i] = new Paint();
            orbGlows[i].setStyle(Style.FILL);
            orbGlows[i].setColor(orbColors[i]);
            orbGlows[i].setAntiAlias(true);
            orbGlows[i].setColorFilter(new LightingColorFilter(orbColors[i], 0x00000000));
            orbGlows[i].setShader(radialGradient);
        }

        // Placeholder line width taken from layoutLeft; layoutGrid replaces it with one based on
        // the cell size.
        updateLinePaint((float)layoutLeft/8.0f);

        gridGeometry = null;    //no defaults
        // hide runs before addView, so the window is added already GONE and with no listener.
        hide();

        windowManager = wm;
        windowManager.addView(this, touchableParams);
        layoutTouchable = true;
        alternativeMode = "";
        unfixedLocked = false;
    }

    /**
     * Assumes rows and cols already hold the new counts, because cellRects is sized from those
     * fields, not from givenRows. cellSize = width / (givenRows + 1) makes the rows + 1 columns
     * span the width, and the grid hangs up from givenBottom. Example: left 1, right 1079 and 5
     * rows give cellSize 1078 / 6 = 179.67, a top of givenBottom - 898.3, and a trail stroke of
     * max(4, round(80.85 / 16)) = 5 px.
     */
    private float layoutGrid(int givenRows, int givenLeft, int givenRight, int givenBottom) {
        int availWidth = givenRight - givenLeft;

        cellSize = (availWidth) * 1f / (givenRows + 1);
        updateLinePaint(0.45f * cellSize);
        float y = givenBottom - (cellSize*givenRows);
        gridGeometry = new float[]{(float)givenRows, givenLeft, givenRight, y , givenBottom, cellSize};

        cellRects = new RectF[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Cell (i, j) is offset right by j cells and down by i cells, so index i is the
                // row.
                cellRects[i][j] = new RectF(gridGeometry[1] + (cellSize * j), gridGeometry[3] + (cellSize * i),
                        gridGeometry[1] + (cellSize * j) + cellSize, gridGeometry[3] + (cellSize * i) + cellSize);
            }
        }
        return y; // top of the grid
    }

    private void buildGrid(String positions) {
        // The 'e' characters are removed before indexing, so they never become cells.
        String stripped = positions.replace("e","");

        // A string of 30, 42 or 20 orb letters forces a 5x6, 6x7 or 4x5 board; any other length
        // keeps the current counts and must still hold at least rows * cols letters, or charAt
        // throws.
        if (stripped.length() == 5 * 6 && (rows != 5 || cols != 6)) {
            rows = 5; cols = 6;
        } else if (stripped.length() == 6 * 7 && (rows != 6 || cols != 7)){
            rows = 6; cols = 7;
        } else if (stripped.length() == 4 * 5 && (rows != 4 || cols != 5)){
            rows = 4; cols = 5;
        }

        orbs = new Orb[rows][cols];
        orbCenters = new PointF[rows][cols];
        int type;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Row-major index: on a 6-column board, row 1 column 2 reads letter 8.
                type = orbTypeFromChar(stripped.charAt((r * cols) + c));
                orbCenters[r][c] = new PointF(cellRects[r][c].centerX(),cellRects[r][c].centerY());
                // The orb radius is 45% of the cell size, which leaves a gap between neighbouring
                // orbs.
                orbs[r][c] = new Orb(cellRects[r][c].centerX(), cellRects[r][c].centerY(), gridGeometry[5]*0.45f, type, r, c);
            }
        }
    }

    /**
     * Badges are read only when the second string has exactly one letter per cell; otherwise every
     * orb keeps badge 0.
     */
    private void loadOrbs(String positions, String altPositions) {
        buildGrid(positions);
        if (altPositions != null && altPositions.length() == rows * cols) {
            char badgeChar;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    badgeChar = altPositions.charAt((r * cols) + c);
                    // Letters go through orbTypeFromChar, so R, B, G and L give badges 0 to 3,
                    // matching what encodeBadges writes; other letters give other numbers.
                    orbs[r][c].setBadge(orbTypeFromChar(badgeChar));
                }
            }
        }
    }

    /**
     * Rebuilds all stroke paints for a new width. The black outline paints are 4 px wider than the
     * colored strokes, so drawing the outline first leaves a border around each trail segment.
     */
    private void updateLinePaint(float width){
        linePaint = new Paint();
        // Example: width 80 gives round(5.0) = 5; any width under 56 rounds to 3 or less and is
        // raised to 4.
        float lineWidth = (float)Math.max(4, Math.round(width/16));
        PadUtils.logDebug("updateLinePaint : " + width + " => " + lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setStrokeWidth(lineWidth + 4);

        roundLinePaint = new Paint(linePaint);
        roundLinePaint.setStrokeCap(Paint.Cap.ROUND);
        roundLinePaint.setStrokeWidth(lineWidth + 4);

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        pathPaint.setColor(Color.argb(255, 33, 133, 233));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(lineWidth);

        hueStrokes = new Paint[HUE_STEPS];
        hueFadedStrokes = new Paint[HUE_STEPS];
        for (int i = 0; i < HUE_STEPS; i++) {
            Paint currHue = new Paint();
            currHue.setAntiAlias(true);
            currHue.setDither(true);
            // Hue starts at 360 and falls by 10 degrees per step (360 / 36), so consecutive
            // segments step around the color wheel.
            float hue = 360 - ((360f / HUE_STEPS) * i);
            currHue.setColor(Color.HSVToColor(255, new float[]{hue, 1, 1}));
            currHue.setStyle(Paint.Style.STROKE);
            currHue.setStrokeJoin(Paint.Join.ROUND);
            currHue.setStrokeCap(Paint.Cap.ROUND);
            currHue.setStrokeWidth(lineWidth);
            hueStrokes[i] = currHue;

            Paint fadedCurrHue = new Paint(currHue);
            fadedCurrHue.setColor(Color.HSVToColor(128, new float[]{hue, 1, 1}));
            hueFadedStrokes[i] = fadedCurrHue;
        }
    }

    /**
     * Maps an orb letter to a type index, the inverse of the letters in Orb.setType. 'u' logs and
     * then falls through to the 'J' case, so both give 6, and any other unknown letter also gives
     * 6.
     */
    private int orbTypeFromChar(char orbChar) {
        switch (orbChar) {
            case 'u':
                PadUtils.logDebug("Unknown orb char [u]");
            case 'J':
                return 6;
            case 'R':
                return 0;
            case 'B':
                return 1;
            case 'G':
                return 2;
            case 'L':
                return 3;
            case 'D':
                return 4;
            case 'H':
                return 5;
            case 'P':
                return 7;
            case 'M':
                return 8;
            case 'O':
                return 9;
            default:
                PadUtils.logError("BV3", "unknown orb char type : " + orbChar);
                return 6; //fail with blocker
        }
    }

    /**
     * Writes one letter per cell in row-major order for badges 1 to 3, and R for badge 0 or any
     * other value. Returns an empty string when no cell had badge 1 to 3, so a board without
     * badges encodes to nothing.
     */
    private String encodeBadges() {
        StringBuilder wordBuilder = new StringBuilder();
        boolean anyBadge = false;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                switch(orbs[r][c].badge){
                    case 1: //BLUE
                        wordBuilder.append("B");
                        anyBadge = true;
                        break;
                    case 2: //GREEN
                        wordBuilder.append("G");
                        anyBadge = true;
                        break;
                    case 3: //LIGHT
                        wordBuilder.append("L");
                        anyBadge = true;
                        break;
                    case 0: //RED
                    default:
                        wordBuilder.append("R");
                        break;
                }
            }
        }
        if (!anyBadge) {
            return "";
        }
        return wordBuilder.toString();
    }

    /**
     * Concatenates each orb's typeCode in row-major order; reading it back through orbTypeFromChar
     * gives the same types.
     */
    private String encodeOrbChars() {
        StringBuilder positionBuilder = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                positionBuilder.append(orbs[r][c].typeCode);
            }
        }
        return positionBuilder.toString();
    }

    /**
     * Encodes the current trail through PositionCode, or returns an empty string when no drag has
     * started.
     */
    private String getTrailState() {
        if( trail != null ) {
            return trail.toState().toCode();
        } else {
            return "";
        }
    }

    // marked orbs as B, all others as R; empty when nothing is marked
    private String encodeMarkedMask() {
        StringBuilder wordBuilder = new StringBuilder();
        boolean anyMarked = false;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (orbs[r][c].isMarked()) {
                    wordBuilder.append("B");
                    if (!anyMarked ){
                        anyMarked = true;
                    }
                } else {
                    wordBuilder.append("R");
                }
            }
        }
        if (!anyMarked) {
            return "";
        }
        return wordBuilder.toString();
    }

    /**
     * Scans the fixed cell rectangles, so the result is whichever orb occupies that cell now.
     * RectF.contains includes the left and top edges but not the right and bottom ones, so a point
     * exactly on the grid's right or bottom edge returns null.
     */
    public Orb findOrbAt(float x, float y) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (cellRects[r][c].contains(x, y)) {
                    return orbs[r][c];
                }
            }
        }
        return null;
    }

    /**
     * Resets touchability, drag, trail, lock and alternative mode before laying out a new board,
     * then shows it. Without grid information a 5x6 board of J orbs spans the view width above
     * layoutBottom; with it, rows and cols come from the orb count (cols = count + 1) and the
     * given screen bounds. Returns the grid top minus 0.5, truncated to int: a top of 700.3 gives
     * 699.
     */
    public int setup(GridObject grid, String mode) {
        windowManager.updateViewLayout(this, touchableParams);
        layoutTouchable = true;
        draggedOrb = null;
        trail = null;
        unfixedLocked = false;
        alternativeMode = "";
        this.mode = mode;

        // The size is read here rather than in onSizeChanged; layoutGrid and OrbRing depend on it.
        viewWidth=getWidth();
        viewHeight=getHeight();

        initialGrid = grid;
        int givenTop;
        if( grid == null || !grid.isHasInformations() ) { //draw default 5*6 filled with jammers
            cols = 6;
            rows = 5;
            givenTop = (int) (layoutGrid(rows, 1, viewWidth-1, layoutBottom) - 0.5f);
            String gridString = "";
            for (int i = 0; i < 30; i++) {
                gridString += "J";
            }
            buildGrid(gridString);
            // Only a null grid is replaced; a grid without information is kept as the initial
            // grid.
            if (grid == null) {
                initialGrid = new GridObject(gridString);
            }
        } else {
            GridInformations gridInformations = grid.getGridInformations();
            rows = gridInformations.getOrbCount();
            cols = gridInformations.getOrbCount() + 1;
            givenTop = (int) (layoutGrid(gridInformations.getOrbCount(), gridInformations.getScreenMinX(),gridInformations.getScreenMaxX(),gridInformations.getScreenMaxY()) - 0.5f);
            // The grid name serves as the orb letter string and the alt sequence as the badge
            // string.
            loadOrbs(grid.getName(), grid.getAltSequence());
        }

        invalidate();
        show();
        // gridTop must be set before the OrbRing is built, because layoutRing reads it.
        gridTop = givenTop;
        orbRing = new OrbRing(orbCodePoints.length);
        return givenTop;
    }

    /**
     * The listener is set before setup, which does not clear it, so path events from the new board
     * reach it.
     */
    public int setupWithListener(GridObject grid, String mode, GridListener gridListener) {
        listener = gridListener;
        return setup(grid,mode);
    }


    /**
     * Counts row plus column steps between two cells; 1 means orthogonal neighbours and a diagonal
     * neighbour gives 2. Both orbs must be non-null.
     */
    public int manhattanDistance(Orb firstOrb, Orb secondOrb) {
        return Math.abs(firstOrb.cell.x - secondOrb.cell.x) + Math.abs(firstOrb.cell.y - secondOrb.cell.y);
    }

    /**
     * Re-running setup rebuilds the orbs from the stored grid, dropping type changes, marks and
     * swaps made since, along with the trail.
     */
    public void reload() {
    	setup(initialGrid, mode);
    }

    /**
     * Exchanges two orbs in the array and in their cell fields, then moves both centers to their
     * new cells. Adjacency is not checked here; callers pass neighbours. Returns false for a null
     * orb or when both name the same cell, leaving the board unchanged.
     */
    public boolean swapOrbs(Orb firstOrb, Orb secondOrb) {
        if (firstOrb != null && secondOrb != null) {
            int firstX = firstOrb.cell.x;
            int firstY = firstOrb.cell.y;
            int secondX = secondOrb.cell.x;
            int secondY = secondOrb.cell.y;

            if ((firstX != secondX) || (firstY != secondY)) {
                // cell.x is the row index and cell.y the column, matching orbs[row][column].
                orbs[firstX][firstY] = secondOrb;
                orbs[secondX][secondY] = firstOrb;

                firstOrb.cell.x = secondX;
                firstOrb.cell.y = secondY;
                secondOrb.cell.x = firstX;
                secondOrb.cell.y = firstY;

                firstOrb.snapToCell();
                secondOrb.snapToCell();

                return true;
            }
        }
        return false;
    }

    /**
     * Drops drag state and the listener and hides the view; setup must run again to show a board.
     */
    public void hide() {
        draggedOrb = null;
        trail = null;

        invalidate();
        forceLayout();
        clearListener();
        setVisibility(View.GONE);

    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public GridObject getInitialGridObject() {
        return initialGrid;
    }

    /**
     * Layers are painted in order, each over the last: checkerboard tiles and border, orbs in the
     * style of the alternative mode, the dragged orb's glow, the type ring, the trail and finally
     * the lock dimming.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( gridGeometry != null && gridGeometry.length == 6 ) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int i = (r + c) % 2;
                    canvas.drawRect(cellRects[r][c], tileFills[i]);
                }
            }
            // Left, right and top border lines; no line is drawn along the bottom edge.
            canvas.drawLine(gridGeometry[1], gridGeometry[3], gridGeometry[1], gridGeometry[4], blackStroke);
            canvas.drawLine(gridGeometry[2], gridGeometry[3], gridGeometry[2], gridGeometry[4], blackStroke);
            canvas.drawLine(gridGeometry[1], gridGeometry[3], gridGeometry[2], gridGeometry[3], blackStroke);
        }

        if (orbs != null && orbs.length > 0 && orbs[0].length > 0) {
            int numRows = orbs.length;
            for (int r = 0; r < numRows; r++) {
                for (Orb orb : orbs[r]) {
                    if(alternativeMode.equals(STARTING_ORBS)) {
                        orb.drawHighlight(canvas);
                    } else if(alternativeMode.equals(AVOID_ORBS)) {
                        orb.drawBadgedOrb(canvas);
                    } else {
                        orb.drawOrb(canvas);
                    }
                }
            }
        }

        if (draggedOrb != null) {
            draggedOrb.drawDraggedOrb(canvas);
        }

        if (orbRing != null && orbRing.dragging) {
            orbRing.drawRing(canvas);
        }

        // A finished trail draws each segment twice, a black outline and then its hue on top;
        // while dragging, only the half-alpha hue is drawn.
        if (trail != null && trail.getPath() != null) {
            ArrayList<Path> segs = trail.getSegments();
            for (int i = 0; i < segs.size(); i++) {
                if (trail.isFinished()) {
                    canvas.drawPath(segs.get(i), linePaint);
                    canvas.drawPath(segs.get(i), hueStrokes[i % HUE_STEPS]);
                } else {
                    canvas.drawPath(segs.get(i), hueFadedStrokes[i % (HUE_STEPS)]);
                }

            }
        }

        // Dims the whole view with a translucent black layer while the drag path is locked.
        if (mode.equals(UNFIXED_MODE) && unfixedLocked){
        	canvas.drawARGB(125, 0, 0, 0);
        }
    }

    /**
     * Only logs; layout values are taken from getWidth and getHeight when setup runs.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PadUtils.logDebug("BoardView Size changed => w : " + getWidth() + " h " + getHeight());
    }

    /**
     * Returning true from ACTION_DOWN keeps the MOVE and UP events coming to this view. In
     * FIXED_MODE a press edits one orb; in UNFIXED_MODE without the lock it drags an orb and
     * records a path; otherwise false is returned and the touch is not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode.equals(FIXED_MODE)) {
            boolean bad = false;
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Marking is allowed only on orbs with badge 0, and badging below only on
                    // unmarked orbs, so touch edits never leave one orb both marked and badged.
                    if( alternativeMode.equals(STARTING_ORBS) ) {
                        Orb currOrb = findOrbAt(event.getX(), event.getY());
                        if( currOrb == null ) {
                            bad = true;
                        } else if ( currOrb.badge == 0 ){
                            currOrb.setMarked(!currOrb.isMarked());
                        } else {
						    Toast.makeText(getContext(),R.string.boardview_forbidden_1, Toast.LENGTH_SHORT).show();	
                            bad = true;
                        }
                    } else if( alternativeMode.equals(AVOID_ORBS) ) {
                        Orb currOrb = findOrbAt(event.getX(), event.getY());
                        if( currOrb == null ) {
                            bad = true;
                        } else if ( currOrb.isMarked() ) {
						    Toast.makeText(getContext(),R.string.boardview_forbidden_2, Toast.LENGTH_SHORT).show();	
                            bad = true;
                        } else {
                        	currOrb.cycleBadge();
                        }
                    } else {
                        draggedOrb = findOrbAt(event.getX(), event.getY());
                        if (draggedOrb != null) {
                            draggedOrb.startDrag(true, event.getX(), event.getY());
                        }
                        // The ring opens even when the press misses every orb, but MOVE updates
                        // the selection only while an orb is held.
                        orbRing.beginDrag();
                    }

                    if (bad) { return true; }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_UP:
                    // releaseSelection gives -1 when no move ended over a ring orb, and then the
                    // orb keeps its type. Ring index i equals type i, because each ring orb is
                    // created with its index as its type.
                    int currType = orbRing.releaseSelection();
                    if (draggedOrb != null) {
                        if( currType != -1) {
                            draggedOrb.setType(currType);
                        }
                        draggedOrb.startDrag(false, -1f, -1f);
                        draggedOrb = null;
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (draggedOrb != null) {
                        orbRing.updateSelection(event.getX(), event.getY());
                    }
                    return true;
                default:
            }
            return false;
        } else if ( mode.equals(UNFIXED_MODE) && !unfixedLocked) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    draggedOrb = findOrbAt(event.getX(), event.getY());
                    if (draggedOrb != null) {
                        draggedOrb.startDrag(true, event.getX(), event.getY());
                        // A new trail starts at the pressed orb, and the listener gets the board
                        // as it stands before any swap.
                        trail = new PathTrail(draggedOrb);
                        if( listener != null ) {
                            listener.onPathStarted(buildResultGrid());
                        }
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_UP:
                    if (draggedOrb != null) {
                        draggedOrb.startDrag(false, -1f, -1f);
                        draggedOrb = null;
                        // trail is non-null here because it was created by the same press that set
                        // draggedOrb.
                        trail.markFinished();
                        if( listener != null ) {
                            listener.onPathFinished(trail,buildResultGrid());
                        }
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (draggedOrb != null) {
                        // The point is clamped inside the grid, 2 px short of the right and bottom
                        // edges, so findOrbAt finds a cell even when the finger leaves the board.
                        float y = Math.max(gridGeometry[3], Math.min(gridGeometry[4] - 2, event.getY()));
                        float x = Math.max(gridGeometry[1], Math.min(gridGeometry[2] - 2, event.getX()));

                        Orb endpointOrb = findOrbAt(x, y);
                        // Distance 0 only moves the drawn orb, 1 swaps it with that neighbour, and
                        // more than 1 means the finger skipped cells within one event.
                        int distance = manhattanDistance(draggedOrb, endpointOrb);
                        
                        if (distance == 1) {
                            boolean swapped = swapOrbs(draggedOrb, endpointOrb);
                            if( swapped ) {
                                trail.addOrb(draggedOrb);
                                if( listener != null ) {
                                    listener.onPathChanged(trail,buildResultGrid());
                                }
                            }
                        } else if (distance > 1) {
                            // Walks the cells on the line from the last drag point to the new one
                            // and swaps the orb through each in turn, so the orb travels through
                            // every crossed cell and the listener sees each intermediate board.
                            ArrayList<Orb> neighbors = orbsAlongLine(draggedOrb, endpointOrb, draggedOrb.dragPosition.x, draggedOrb.dragPosition.y, x, y);
                            for (int i = 0; i < neighbors.size(); i++) {
                                if( swapOrbs(draggedOrb, neighbors.get(i)) ) {
                                    trail.addOrb(draggedOrb);
                                    if( listener != null ) {
                                        listener.onPathChanged(trail,buildResultGrid());
                                    }
                                }
                            }
                        }
                        // Saved after the swaps, so the next move measures its line from here.
                        draggedOrb.setDragPosition(x, y);
                    }
                    invalidate();
                    return true;

                default:
            }
            return false;
        }
        return false;

    }

    public void clearAlternativeMode() {
        setAlternativeMode("");
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setAlternativeMode(String newAltMode) {
        if(!alternativeMode.equals(newAltMode)) {
            alternativeMode = newAltMode;
            invalidate();
        }
    }

    /**
     * Swaps the window's layout parameters; the blocked set lets touches pass through and fades
     * the board.
     */
    public void setLayoutTouchable(boolean touchability)  {
        if(touchability) {
            layoutTouchable = true;
            windowManager.updateViewLayout(this, touchableParams);
        } else {
            layoutTouchable = false;
            windowManager.updateViewLayout(this, blockedParams);
        }
    }

    /**
     * Takes effect on the next touch; the dimming appears on the next redraw, since this does not
     * invalidate.
     */
    public void setUnfixedLocked(boolean isLocked) {
    	unfixedLocked=isLocked;
    }

    /**
     * With grid information the result holds the current orb letters, the original screen
     * information, the marked mask and the badge letters; without it, only the initial name is
     * copied, so board edits are not reflected.
     */
    public GridObject buildResultGrid() {
        if (initialGrid.isHasInformations()) {
            return new GridObject(encodeOrbChars(), initialGrid.getGridInformations(), encodeMarkedMask(), "", encodeBadges());
        } else {
            return new GridObject(initialGrid.getName());
        }
    }

    /**
     * Pairs the initial orb letters with the encoded trail, so the starting board and the move
     * path can be replayed together.
     */
    public GridObject buildDisplayGrid() {
        if (initialGrid.isHasInformations()) {
            return new GridObject(initialGrid.getName(), initialGrid.getGridInformations(), "", getTrailState());
        } else {
            return new GridObject(initialGrid.getName());
        }
    }


    // collects the orbs crossed by the line from the drag position to (x, y), stepping one cell at a time
    public ArrayList<Orb> orbsAlongLine(Orb start, Orb end, float startX, float startY, float x, float y) {
        // Screen x runs along columns (cell.y) and y along rows (cell.x), hence the crossed
        // assignments below. n counts the cells to visit including the start, and each loop pass
        // changes only the row or only the column.
        ArrayList<Orb> result = new ArrayList<Orb>();
        double dx = Math.abs(x - startX);
        double dy = Math.abs(y - startY);
        int sx = start.cell.y;
        int sy = start.cell.x;
        int currX = start.cell.y;
        int currY = start.cell.x;
        int endX = end.cell.y;
        int endY = end.cell.x;
        int stepX;
        int stepY;
        int n = 1;
        // error compares how far the line must travel to the next column boundary with how far to
        // the next row boundary, each scaled by the other axis's extent: a positive value means
        // the row boundary comes first, so the walk steps a row.
        double error = 0;

        // Purely vertical or horizontal lines push every step onto the one moving axis through a
        // huge error bias.
        if( dx == 0 ) {
            stepX = 0;
            error = Float.MAX_VALUE;
        } else if (x > startX) {
            stepX = 1;
            n += endX - sx;
            // portion is the fraction of the current cell left before the next column boundary:
            // startX 1.25 cells from the left edge in column 1 gives 2 - 1.25 = 0.75.
            double portion = (sx+1) - (((startX - gridGeometry[1])) / cellSize);
            error += portion * dy;
        } else {
            stepX = -1;
            n += sx - endX;
            double portion = (((startX - gridGeometry[1])) / cellSize) - sx;
            error += portion * dy;
        }
        if( dy == 0 ) {
            stepY = 0;
            error -= Float.MAX_VALUE;
        } else if (y > startY) {
            stepY = 1;
            n += endY - sy;
            double portion = (sy+1) - (((startY - gridGeometry[3])) / cellSize);
            error -= portion * dx;
        } else {
            stepY = -1;
            n += sy - endY;
            double portion = (((startY - gridGeometry[3])) / cellSize) - sy;
            error -= portion * dx;
        }

        // Example: a horizontal drag from column 1 to column 4 in row 2 gives n = 4 and yields row
        // 2, columns 2, 3 and 4.
        for (; n > 1; --n) {
            if (error > 0) {
                currY += stepY;
                error -= dx;
            } else {
                currX += stepX;
                error += dy;
            }
            // Cells outside the board are skipped.
            if( currX >= 0 && currX < cols && currY >= 0 && currY < rows ) {
                result.add(orbs[currY][currX]);
            }

        }

        return result;
    }

    /**
     * Keeps points and cells with one more entry than directions: the start plus one per step.
     * Each addOrb updates them and rebuilds both the single path and the colored segments that
     * onDraw paints.
     */
    public class PathTrail {

        private float radius;
        private boolean finished;
        private Path path;
        private ArrayList<Path> segments;
        private ArrayList<PointF> points;
        private ArrayList<Point> cells;
        private int[] startCell;
        private ArrayList<Integer> directions;

        /**
         * Cells are copied because swapOrbs changes the Orb's cell fields in place.
         */
        public PathTrail(Orb orb) {
            radius = orb.radius;
            startCell = new int[]{orb.cell.x, orb.cell.y};
            directions = new ArrayList<Integer>();
            points = new ArrayList<PointF>();
            points.add(new PointF(orb.getCenter().x, orb.getCenter().y));
            cells = new ArrayList<Point>();
            cells.add(new Point(orb.getCell()));
            path = new Path();
            segments = new ArrayList<Path>(32);

            finished = false;

        }

        /* 7 0 1
         * 6 X 2
         * 5 4 3
         */
        private int directionBetween(Point first, Point second) {
            // Point.x holds the row and y the column. Opposite moves differ by 4 (0/4, 1/5, 2/6,
            // 3/7), which addOrb uses to spot a step back; the same cell gives -1.
            int changeX = second.x - first.x;
            int changeY = second.y - first.y;
            if (changeX > 0) {
                if (changeY > 0) {
                    return 1;
                } else if (changeY < 0) {
                    return 3;
                } else {
                    return 2;
                }
            } else if (changeX < 0) {
                if (changeY > 0) {
                    return 7;
                } else if (changeY < 0) {
                    return 5;
                } else {
                    return 6;
                }
            } else {
                if (changeY > 0) {
                    return 0;
                } else if (changeY < 0) {
                    return 4;
                } else {
                    PadUtils.logError("BV2", "getDir Problem : [" + first.x + ", " + first.y + "] / [" + second.x + ", " + second.y + "]");
                    return -1;
                }
            }
        }

        public void markFinished() {
            finished = true;
        }

        public Path getPath() {
            return path;
        }

        public ArrayList<Path> getSegments() {
            return segments;
        }

        /**
         * Returns a new array, so the caller cannot alter the stored cell.
         */
        public int[] getLastCell() {
            Point last = cells.get(cells.size() - 1);
            return new int[]{last.x, last.y};
        }

        /**
         * Returns the stored array itself.
         */
        public int[] getStartCell() {
            return startCell;
        }

        public ArrayList<Integer> getDirections() {
            return directions;
        }

        public boolean isFinished() {
            return finished;
        }

        public PositionCode toState() {
            return new PositionCode(startCell, directions);
        }

        /**
         * Called after each successful swap, with the dragged orb already in its new cell.
         */
        public void addOrb(Orb orb) {
            if (cells.size() < 1) {
                PadUtils.logError("BW1", "circlePositions is empty");
                points.add(new PointF(orb.getCenter().x, orb.getCenter().y));
                cells.add(new Point(orb.getCell()));
                return;
            } else {

                Point newCell = new Point(orb.getCell());
                Point oldCell = cells.get(cells.size() - 1);

                int dir = directionBetween(oldCell, newCell);
                if (dir > -1 && dir < 8) {
                    int pos = directions.size() - 1;
                    // A step opposite to the last one undoes it. Example: directions [2], points
                    // [p0, p1]; moving back gives 6, and (6 + 4) % 8 = 2, so index 0 of directions
                    // and index 1 of points and cells are removed, leaving only the start.
                    if (pos >= 0 && directions.get(pos) == ((dir + 4) % 8)) {
                        directions.remove(pos);
                        if (points.size() >= pos + 1) {
                            points.remove(pos + 1);
                        }
                        if (cells.size() >= pos + 1) {
                            cells.remove(pos + 1);
                        }
                    } else {
                        directions.add(dir);
                        points.add(new PointF(orb.getCenter().x, orb.getCenter().y));
                        cells.add(newCell);
                    }
                }
            }

            // Curves through each point as a control toward the midpoint of the next pair, then
            // draws a straight line to the last point; with one point the path is only a moveTo.
            path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            // curve through the midpoints, then a straight line to the last point
            for(int i = 0; i < points.size()-1; i++) {
                PointF a = points.get(i);
                PointF b = points.get(i+1);
                path.quadTo(a.x, a.y, (b.x+a.x)/2.0f, (b.y+a.y)/2.0f);
                if( i == points.size() - 2) {
                    path.lineTo(b.x, b.y);
                }
            }
            // The segments are built from PathSmoother's result, which must hold at least one
            // point, since get(0) is read.
            ArrayList<PointF> smoothedPoints = PathSmoother.smoothPath(points,cells,this.radius);
            // rebuild the drawn segments from the smoothed points
            segments.clear();
            Path p = new Path();
            // A small circle of radius/5 marks the start; it belongs to the first segment, which
            // is added only when there are at least two points.
            p.addCircle(smoothedPoints.get(0).x, smoothedPoints.get(0).y, radius/5, Path.Direction.CW);
            p.moveTo(smoothedPoints.get(0).x, smoothedPoints.get(0).y);
            if(smoothedPoints.size() == 2) {
                p.lineTo(smoothedPoints.get(1).x, smoothedPoints.get(1).y);
                segments.add(p);
            } else if (smoothedPoints.size() > 2) {
                p.lineTo((smoothedPoints.get(0).x+smoothedPoints.get(1).x)/2, (smoothedPoints.get(0).y+smoothedPoints.get(1).y)/2);
                segments.add(p);
            }
            // Each inner point becomes its own curve from the midpoint before it to the midpoint
            // after it, so each segment can take its own hue.
            for(int i = 1; i < smoothedPoints.size()-1; i++) {
                PointF a = smoothedPoints.get(i);
                PointF p1 = smoothedPoints.get(i-1);
                PointF p2 = smoothedPoints.get(i+1);
                Path seg = new Path();
                seg.moveTo((a.x+p1.x)/2,(a.y+p1.y)/2);
                seg.quadTo(a.x, a.y, (p2.x+a.x)/2.0f, (p2.y+a.y)/2.0f);
                segments.add(seg);
                // The segment for the second-to-last point also draws a straight line to the last
                // point and an X with arms of radius/8 and dots at its tips, marking the end.
                if( i == smoothedPoints.size() - 2) {
						seg.moveTo((a.x + p2.x) / 2, (a.y + p2.y) / 2);
						seg.lineTo(p2.x, p2.y);
                        seg.moveTo(p2.x-radius/8, p2.y-radius/8);
                        seg.lineTo(p2.x+radius/8, p2.y+radius/8);
                        seg.moveTo(p2.x+radius/8, p2.y-radius/8);
                        seg.lineTo(p2.x-radius/8, p2.y+radius/8);
                        seg.addCircle(p2.x-radius/8, p2.y-radius/8, 1, Path.Direction.CW);
                        seg.addCircle(p2.x+radius/8, p2.y+radius/8, 1, Path.Direction.CW);
                        seg.addCircle(p2.x+radius/8, p2.y-radius/8, 1, Path.Direction.CW);
                        seg.addCircle(p2.x-radius/8, p2.y+radius/8, 1, Path.Direction.CW);
                    segments.add(seg);
                }
            }
    
        }

    }


    /**
     * Holds the position, type and marks of one orb. center is where it is drawn, cell its (row,
     * column), dragPosition the finger point while held, and badge a value 0 to 3 cycled in
     * AVOID_ORBS mode.
     */
    private class Orb {

        private int type;
        private char typeCode;
        private PointF center;
        private float radius;
        private float hoverRadius;
        private boolean moving;
        private PointF dragPosition;
        private Point cell;
        private boolean marked;
        private int badge;

        public Orb(float x, float y, float radius, int type, int row, int col) {


            // setType runs first and also sets typeCode.
            this.setType(type);
            center = new PointF(x, y);
            this.radius = radius;
            hoverRadius = 1.15f * radius; //magic number
            moving = false;
            dragPosition = new PointF(-1, -1);
            // Stored as (row, column) in Point's x and y; OrbRing passes (-1, -1) for orbs that
            // are not on the board.
            cell = new Point(row, col);
            marked = false;
            badge = 0;


        }

        /**
         * Tests the square around the orb, so points in its corners outside the circle also count.
         */
        public boolean containsPoint(float x, float y) {
            return ((x >= center.x - radius && x <= center.x + radius) &&
                    (y >= center.y - radius && y <= center.y + radius));
        }

        /**
         * While held, a plain fill 10 px smaller is drawn; otherwise an outline, tinted glow,
         * emoji and translucent badge mark. The glow shader is shared by all orbs of a type, so
         * its matrix is reset before each draw.
         */
        public void drawOrb(Canvas canvas) {
            if (isMoving()) {
                canvas.drawCircle(center.x, center.y, radius - 10, orbFills[type]);
            } else {
            	Matrix radialGradientMatrix = new Matrix();
            	// Moves the gradient origin to the top-left corner of the orb's bounding square.
            	radialGradientMatrix.postTranslate(center.x - radius, center.y - radius);
            	orbGlows[type].getShader().setLocalMatrix(radialGradientMatrix);
                canvas.drawCircle(center.x, center.y, radius, blackStroke);
                canvas.drawCircle(center.x, center.y, radius, orbGlows[type]);
                String glyph = new String(Character.toChars(orbCodePoints[type]));
                // drawText's y is the baseline, so the glyph sits 10 px below the center line.
                canvas.drawText(glyph, center.x, center.y + 10, textPaint);
                if( this.badge == 1 ) { //draw a darkened bar on top of the orb
                	canvas.drawRect(center.x - 2f * radius / 3f, center.y - radius / 5f, center.x + 2f * radius / 3f, center.y + radius / 5f, shadowPaint);
                } else if ( this.badge == 2 ) { //draw an X on the orb with noticable shadow
		        	canvas.drawLine(center.x - radius / 2f, center.y - radius / 2f, center.x + radius / 2f, center.y + radius / 2f, shadowPaint);
		        	canvas.drawLine(center.x + radius / 2f, center.y - radius / 2f, center.x - radius / 2f, center.y + radius / 2f, shadowPaint);
                } else if ( this.badge == 3 ) {
                    canvas.drawCircle(center.x, center.y, 2f * radius/3f, shadowPaint);
                }
            }
        }
        /**
         * Used in AVOID_ORBS mode: a red tint when any badge is set, then a solid mark, a bar for
         * 1, an X for 2 and a ring for 3.
         */
        public void drawBadgedOrb(Canvas canvas) {
        	canvas.drawCircle(center.x, center.y, radius, blackStroke);
            if( badge > 0 ) {
               	canvas.drawCircle(center.x, center.y, radius - 2, glowPaintB);
            }
            if( this.badge == 1 ) {
            	canvas.drawRect(center.x - 2f * radius / 3f, center.y - radius / 5f, center.x + 2f * radius / 3f, center.y + radius / 5f, blackFill);
            } else if ( this.badge == 2 ) {
		        canvas.drawLine(center.x - radius / 2f, center.y - radius / 2f, center.x + radius / 2f, center.y + radius / 2f, blackStroke);
		        canvas.drawLine(center.x + radius / 2f, center.y - radius / 2f, center.x - radius / 2f, center.y + radius / 2f, blackStroke);
            } else if( this.badge == 3 ) {
                canvas.drawCircle(center.x, center.y, 2f * radius/3f, blackStroke);
            }
        }


        /**
         * In FIXED_MODE the enlarged glow stays on the cell; otherwise it follows the finger at
         * dragPosition.
         */
        public void drawDraggedOrb(Canvas canvas) {
            if (mode.equals(FIXED_MODE)) {
                canvas.drawCircle(center.x, center.y, hoverRadius, orbGlows[type]);
            } else {
                canvas.drawCircle(dragPosition.x, dragPosition.y, hoverRadius, orbGlows[type]);
            }
        }

        /**
         * Used in STARTING_ORBS mode: an outline for every orb, and a blue tint only for marked
         * ones.
         */
        public void drawHighlight(Canvas canvas) {
            canvas.drawCircle(center.x, center.y, radius, blackStroke);
            if( marked ) {
            	canvas.drawCircle(center.x, center.y, radius - 2, glowPaintA);
            }
        }
        

        public int getType() {
            return type;
        }

        public PointF getCenter() {
            return center;
        }

        public Point getCell() {
            return cell;
        }

        public void cycleBadge() {
        	// Cycles 0, 1, 2, 3 and back to 0.
        	badge = (badge + 1) % 4;
        }

        public boolean isMoving() {
            return moving;
        }
        
        public boolean isMarked() {
            return marked;
        }
        /**
         * Points center at the shared cell center rather than copying it.
         */
        public void snapToCell() {
            setCenter(orbCenters[cell.x][cell.y]);
        }

        public void setBadge(int b) {
            badge = b;
        }

        public void setCenter(PointF newCenter) {
            this.center = newCenter;
        }
        
        public void setMarked(boolean isMarked) {
            marked = isMarked;
        }

        public void setMoving(boolean isMoving) {
            moving = isMoving;
        }

        /**
         * Callers pass (-1, -1) on release.
         */
        public void startDrag(boolean isMoving, float x, float y) {
            setMoving(isMoving);
            setDragPosition(x, y);
        }

        public void setDragPosition(float x, float y) {
            this.dragPosition.x = x;
            this.dragPosition.y = y;
        }

        public void setType(int type) {
            // Values of 128 and up wrap, so 130 becomes 2 (GREEN); the letter set here is what
            // encodeOrbChars emits.
            this.type = type % 128;

            switch (this.type) {
                case 0: //RED
                    typeCode = 'R';
                    break;
                case 1: //BLUE
                    typeCode = 'B';
                    break;
                case 2: //GREEN
                    typeCode = 'G';
                    break;
                case 3: //LIGHT
                    typeCode = 'L';
                    break;
                case 4: //DARK
                    typeCode = 'D';
                    break;
                case 5: //HEART
                    typeCode = 'H';
                    break;
                case 6: //BLOCKER
                    typeCode = 'J';
                    break;
                case 7: //POISON
                    typeCode = 'P';
                    break;
                case 8: //MORTAL
                    typeCode = 'M';
                    break;
                case 9: //BOMB
                    typeCode = 'O';
                    break;
                default:
                    PadUtils.logError("BV1", "unknown orb type : " + type);
                    typeCode = 'J';
                    break;
            }
        }
    }
    /**
     * A circle of one orb per type drawn over the area below the grid. beginDrag shows it and
     * clears the choice, updateSelection tracks which orb the finger is over, and releaseSelection
     * hides it and returns the choice.
     */
    private class OrbRing {

        private Orb[] ringOrbs;
        private int count;
        private int selected;
        private Paint bgPaint;
        private Paint selectPaint;
        private boolean dragging;

        public OrbRing(int count) {
            this.count = count;
            this.bgPaint = new Paint();
            bgPaint.setAntiAlias(true);
            bgPaint.setDither(true);
            bgPaint.setColor(0xCC000000); //magic number
            bgPaint.setStyle(Paint.Style.FILL);

            this.selectPaint = new Paint();
            selectPaint.setAntiAlias(true);
            selectPaint.setDither(true);
            selectPaint.setColor(Color.CYAN);
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setStrokeWidth(10);

            layoutRing();
            this.dragging = false;
            this.selected = -1;
        }

        /**
         * Centred horizontally and midway between gridTop and the view bottom; the first orb sits
         * straight above the center (angle -π/2 on a y-down screen), and the rest follow clockwise
         * every 2π / count. Example: 1080 x 2200 with gridTop 1100 gives center (540, 1650), ring
         * radius 0.37 * 1080 = 399.6 and orb radius 107.9.
         */
        private void layoutRing() {
            PointF ringCenter = new PointF(viewWidth/2f, (viewHeight+gridTop)/2f);
            ringOrbs = new Orb[count];
            float radius = Math.min(viewWidth, (viewHeight-gridTop)) * .37f; //magic number
            double seperation = (2 * Math.PI) / count;
            double angle = -Math.PI/2.0;
            for (int i = 0; i < count; i++) {
                ringOrbs[i] = new Orb((float)(ringCenter.x + (radius * Math.cos(angle))), (float)(ringCenter.y + (radius * Math.sin(angle))), radius*.27f, i, -1, -1);
                angle += seperation;
            }
        }

        public void drawRing(Canvas canvas) {
            // Darkens the area from the grid top down, so the ring stands out from the board
            // behind it.
            canvas.drawRect(0, gridTop, viewWidth, viewHeight, bgPaint);
            for (int i = 0; i < count; i++) {
                if (i == selected) {
                    // The cyan ring is drawn first and 10% larger than the orb, so it shows as a
                    // border around the chosen orb.
                    canvas.drawCircle(ringOrbs[i].center.x, ringOrbs[i].center.y, ringOrbs[i].radius*1.1f, selectPaint);
                }
                ringOrbs[i].drawOrb(canvas);
            }

        }

        /**
         * selected is left as it is; beginDrag resets it to -1.
         */
        public int releaseSelection() {
            dragging = false;
            return selected;
        }

        public void beginDrag() {
            dragging = true;
            selected = -1;
        }

        /**
         * Takes the first ring orb whose square contains the point, or -1 if none does; redraws
         * only when the choice changes.
         */
        public void updateSelection(float x, float y) {
            int value = -1;
            for (int i = 0; i < count; i++) {
                if (ringOrbs[i].containsPoint(x, y)) {
                    value = i;
                    break;
                }
            }
            if (value != selected) {
                selected = value;
                invalidate();
            }

        }

    }
    /**
     * Set by the constructor; layoutLeft seeds the first line width and layoutBottom anchors the
     * bottom of the default board.
     */
    private int layoutLeft;
    private int layoutRight;
    private int layoutBottom;
    private int layoutTopMargin;
}
