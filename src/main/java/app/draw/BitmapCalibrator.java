/*
 * Locates a board grid in a screenshot bitmap and produces a GridInformations holding its geometry
 * in both bitmap and screen coordinates. calibrateWithOffset drives the work. It finds the left,
 * right and bottom edges and a baseline row by stepping through pixels in HSV. It then searches
 * the bottom row for a colour transition, and the transition's relative position picks an orb
 * count of 5, 6 or 7. From that count it derives square sizes, samples a diagonal to decide
 * whether the board is greyed, and hands off to buildGridInformations, which rescales through
 * computeRatios. spacing is the one field a calibration rewrites.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lt.padhelper.BoardSolver;
import com.lt.padhelper.DrawView;
import com.lt.padhelper.GridInformations;

public class BitmapCalibrator {

    private int state;
    /**
     * Used only for its display metrics, which computeRatios falls back on when DrawView reports a
     * view dimension below 1.
     */
    private BoardSolver host;
    /**
     * Stays -1 until buildGridInformations runs, then holds a quarter of the screen-space square
     * width, truncated; a calibration that returns null leaves the previous value in place.
     */
    public int spacing;

    public BitmapCalibrator(BoardSolver host) {
        this.host = host;
        setState(-1);
        spacing = -1;
    }

    /**
     * Measures the transparent margins around the opaque content and returns them as [right,
     * bottom, left, top] in pixels, with alpha 25 as the opacity threshold. Left and right are
     * read along the row at three quarters of the height; bottom and top are found by walking out
     * from the centre pixel. A bottom or top margin is kept only if its whole band between the
     * left and right margins is transparent; otherwise it is reset to 0.
     */
    private int[] measureAlphaOffsets(Bitmap bitmap) {
        int[] offsetPixels = new int[4];

        int posY = bitmap.getHeight() * 3 / 4;

        // Right offset : iterate from the right to find opaque pixels
        int posX = bitmap.getWidth() - 1;
        while (Color.alpha(bitmap.getPixel(posX, posY)) < 25) {
            posX--;
        }

        // posX is the rightmost opaque column, so a width of 1080 and a posX of 1069 give a right
        // margin of 10.
        int rightOffset = (bitmap.getWidth() - 1) - posX;
        offsetPixels[0] = rightOffset;

        // Bottom offset : iterate down from the middle to find the end of the opaque area
        posX = bitmap.getWidth() / 2;
        posY = bitmap.getHeight() / 2;
        while (Color.alpha(bitmap.getPixel(posX, posY)) > 25 && posY < bitmap.getHeight() - 1) {
            posY++;
        }

        // Stopping at the last row keeps getPixel in range; if the centre column is opaque all the
        // way down, posY ends at height - 1 and the bottom margin is 0.
        int bottomOffset = (bitmap.getHeight() - 1) - posY;
        offsetPixels[1] = bottomOffset;

        // Left offset : iterate from the left to find opaque pixels
        posX = 0;
        posY = bitmap.getHeight() * 3 / 4;
        while (Color.alpha(bitmap.getPixel(posX, posY)) < 25) {
            posX++;
        }

        int leftOffset = posX;
        offsetPixels[2] = leftOffset;

        // Top offset : iterate up from the middle to find the end of the opaque area
        posX = bitmap.getWidth() / 2;
        posY = bitmap.getHeight() / 2;
        while (Color.alpha(bitmap.getPixel(posX, posY)) > 25 && posY > 0) {
            posY--;
        }

        // posY is the first row above the centre that is not opaque, or 0 once the top is reached,
        // which gives a top margin of 0.
        int topOffset = posY;
        offsetPixels[3] = topOffset;

        if (offsetPixels[1] > 0) {
            // Verify bottom border with an iteration on a band
            boolean isBorder = true;
            // Samples every hundredth of the width and every three-hundredth of the height, for
            // example strides of 10 and 6 on a 1080x1920 bitmap, so the band check does not read
            // every pixel.
            int columnStride = bitmap.getWidth() / 100;
            int rowStride = bitmap.getHeight() / 300;

            for (int x = bitmap.getWidth() - 1 - offsetPixels[0]; x > offsetPixels[2] + 1; x -= columnStride) {
                // Rows run from the last row up to two rows short of the margin's inner edge; a
                // single opaque sample anywhere in the band cancels the bottom margin.
                for (int y = bitmap.getHeight() - 1; y > bitmap.getHeight() + 1 - offsetPixels[1]; y -= rowStride) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 25) {
                        isBorder = false;
                        break;
                    }
                }
                if (!isBorder) {
                    break;
                }
            }
            if (!isBorder) {
                offsetPixels[1] = 0;
            }
        }

        if (offsetPixels[3] > 0) {
            // Verify top border with an iteration on a band
            boolean isBorder = true;

            int columnStride = bitmap.getWidth() / 100;
            int rowStride = bitmap.getHeight() / 300;

            for (int x = bitmap.getWidth() - 1 - offsetPixels[0]; x > offsetPixels[2] + 1; x -= columnStride) {
                // Same band test for the top margin, over rows 0 up to three rows short of the
                // measured offset.
                for (int y = 0; y < offsetPixels[3] - 2; y += rowStride) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 25) {
                        isBorder = false;
                        break;
                    }
                }
                if (!isBorder) {
                    break;
                }
            }
            if (!isBorder) {
                offsetPixels[3] = 0;
            }
        }

        PadUtils.logDebug("Alpha Offsets : [" + offsetPixels[0] + ", " + offsetPixels[1] + ", " + offsetPixels[2] + ", "
                + offsetPixels[3] + "]");
        return offsetPixels;
    }

    /**
     * Returns the board area as [left, top, width, height] in bitmap pixels. Left and width come
     * from the alpha margins. Top and bottom are the first and last rows whose hue lies between
     * 100 and 140 in the left-margin column, searched only within the top and bottom thirds. When
     * no such row is found, top falls back to 0 and bottom to the last row.
     */
    private int[] measureBitmapRect(Bitmap bitmap) {
        int[] offsets = measureAlphaOffsets(bitmap);
        int[] boundingBox = new int[4];

        // Find x and y offsets (left and top border)
        boundingBox[0] = offsets[2];

        // Iterate through the first third, looking for a green pixel
        int i = 0;
        int limit = bitmap.getHeight() / 3;

        float[] colorInfos = new float[3];
        Color.colorToHSV(bitmap.getPixel(boundingBox[0], 0), colorInfos);

        while (!(colorInfos[0] > 100 && colorInfos[0] < 140) && i < limit) {
            i++;
            Color.colorToHSV(bitmap.getPixel(boundingBox[0], i), colorInfos);
        }
        // Reaching the limit means no matching hue was found in the top third (a height of 1920
        // gives a limit of 640), so the box starts at row 0.
        if (i >= limit) {
            i = 0;
        }
        boundingBox[1] = i;

        // Construct the boundingBox
        boundingBox[2] = bitmap.getWidth() - offsets[0] - offsets[2];
        int j = bitmap.getHeight() - 1;
        int bottomLimit = bitmap.getHeight() * 2 / 3;

        Color.colorToHSV(bitmap.getPixel(boundingBox[0], j), colorInfos);
        // Scans upward from the last row but stops before testing below bottomLimit; running out
        // resets j below, so the box then ends at the last row.
        while (!(colorInfos[0] > 100 && colorInfos[0] < 140)) {
            if (j > bottomLimit) {
                j--;
                Color.colorToHSV(bitmap.getPixel(boundingBox[0], j), colorInfos);
            } else {
                break;
            }
        }
        if (j <= bottomLimit) {
            j = bitmap.getHeight() - 1;
        }
        // Height counts both end rows: a top of 100 and a bottom of 1819 give 1720.
        boundingBox[3] = j - boundingBox[1] + 1;
        PadUtils.logDebug("Bitmap rect : [" + boundingBox[0] + ", " + boundingBox[1] + ", " + boundingBox[2] + ", "
                + boundingBox[3] + "]");
        return boundingBox;
    }

    /**
     * Takes the pixel at the centre of the last row as the candidate border colour and compares
     * its saturation and value with samples every seventh of the width along that row, ignoring
     * fully transparent ones. Any difference returns {-1, -1, -1}. HSV saturation and value are
     * never negative, so that result never equals a real pixel in findBottomEdge's comparisons,
     * and no pixel is then treated as border colour there.
     */
    private float[] detectBorderColor(Bitmap bitmap){
        // Get border color and check if it's greyed (using diff of color at each end)
        int posY = bitmap.getHeight() - 1;
        int posX = bitmap.getWidth() / 2;
        int baseColor = bitmap.getPixel(posX, posY);
        float[] baseColorInfos = new float[3];
        Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor),
                baseColorInfos);

        // With a width of 1080 the stride is 154, giving samples at columns 154, 308 and so on up
        // to 1078.
        int stride = bitmap.getWidth() / 7;
        for (posX = stride; posX < bitmap.getWidth(); posX += stride) {
            int currentColor = bitmap.getPixel(posX, posY);

            // Convert RGB to HSV
            float[] currentColorInfos = new float[3];
            Color.RGBToHSV(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor),
                    currentColorInfos);
            if (Color.alpha(currentColor) != 0) {
                if (currentColorInfos[1] != baseColorInfos[1] || currentColorInfos[2] != baseColorInfos[2]) {
                    return new float[] { -1, -1, -1 };
                }
            }
        }
        return baseColorInfos;
    }

    /**
     * Returns {left, top, scaleX, scaleY}: the board's offset inside the bitmap and the factors
     * that map bitmap distances onto the view size, or onto the display size when DrawView reports
     * a dimension below 1.
     */
    private Double[] computeRatios(Bitmap bitmap) {
        int[] boundingBox = measureBitmapRect(bitmap);

        // Screen size, falling back on the display metrics
        double screenHeight = DrawView.getViewHeight();
        if (screenHeight < 1) {
            screenHeight = host.getDisplayMetrics().heightPixels;
        }
        double screenWidth = DrawView.getViewWidth();
        if (screenWidth < 1) {
            screenWidth = host.getDisplayMetrics().widthPixels;
        }

        double x, y, sx, sy;
        x = boundingBox[0];
        y = boundingBox[1];

        // Scale factors from bitmap to screen
        sx = 1.0 * screenWidth * 1.0 / (boundingBox[2]);
        sy = 1.0 * screenHeight * 1.0 / (boundingBox[3]);

        PadUtils.logDebug("Ratios from : [" + screenWidth + ", " + screenHeight + ", "
                + boundingBox[2] + ", " + boundingBox[3] + "]");
        PadUtils.logDebug("Ratios : [" + x + ", " + y + ", " + sx + ", " + sy + "]");
        return new Double[] { x, y, sx, sy };
    }

    /**
     * Converts the grid corners and square size from bitmap to screen space by subtracting the
     * board offset and multiplying by the scale factors from computeRatios, then packs both sets
     * of values into a GridInformations. computeRatios measures the bitmap's margins again on
     * every call.
     */
    private GridInformations buildGridInformations(Bitmap bitmap, int orbCount, int x, int y, int greyed, int fx, int lx,
                                                   int fy, int ly, int width, int height, double squareWidth, double squareHeight) {
        Double[] ratios = computeRatios(bitmap);

        // Compute orb circle center coordinates
        int startPadX = (int) (1.0 * x - ratios[0]);
        int startPadY = (int) (1.0 * y - ratios[1]);
        // Example: fx 60 with offset 0 and scale 2.0 gives realFx 120; rounding rather than
        // truncating keeps each corner within half a pixel of the scaled value.
        int realFx = (int) Math.round(1.0 * (fx - ratios[0]) * ratios[2]);
        int realLx = (int) Math.round(1.0 * (lx - ratios[0]) * ratios[2]);
        int realFy = (int) Math.round(1.0 * (fy - ratios[1]) * ratios[3]);
        int realLy = (int) Math.round(1.0 * (ly - ratios[1]) * ratios[3]);
        double realSquareWidth = 1.0 * squareWidth * ratios[2];
        double realSquareHeight = 1.0 * squareHeight * ratios[3];
        // The cast applies to realSquareWidth before the division, so 179.6 becomes 179 and then
        // 44 by integer division.
        spacing = (int) realSquareWidth / 4;
        PadUtils.logDebug("RealCalibration : [" + orbCount + ", " + x + ", " + y + ", " + squareWidth + ", "
                + squareHeight + " | " + greyed + ", " + startPadX + ", " + startPadY + ", " + realSquareWidth
                + ", " + realSquareHeight + " || " + fx + ", " + lx + ", " + fy + ", " + ly + " ||| " + width
                + ", " + height + "]");

        // Arguments are positional and mix bitmap-space and screen-space values, so their order
        // must match the GridInformations constructor exactly; greyed arrives as 1 or 0 and is
        // turned back into a boolean here.
        return new GridInformations(bitmap.getHeight(), lx, ly, fx, fy, squareWidth, bitmap.getWidth(), greyed == 1,
                orbCount, realLx, realLy, realFx, realFy, realSquareWidth, squareHeight, realSquareHeight);
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Starts with no bottom offset; failed transition searches then retry with offsets 2, 4 and 6
     * before giving up.
     */
    public GridInformations calibrate(Bitmap bitmap) {
        return calibrateWithOffset(bitmap, 0);
    }

    /**
     * Finds the grid edges, derives the orb count from where the first transition sits along the
     * bottom edge, sizes the squares and tests for greying. bottomOffset moves the bottom row up
     * by that many pixels. The method returns null whenever a measurement falls outside its
     * plausible range.
     */
    public GridInformations calibrateWithOffset(Bitmap bitmap, int bottomOffset) {
        long start = System.currentTimeMillis();
        // fx is the first column to the right of the left dark strip and lx the last column to the
        // left of the right one, because findLeftEdge already adds 1 while findRightEdge returns
        // the dark column itself.
        int fx = findLeftEdge(bitmap);
        int ly = findBottomEdge(bitmap) - 1 - bottomOffset;
        int lx = findRightEdge(bitmap) - 1;
        // The +3 steps down from the row findBaselineRow returns. If the baseline does not fall in
        // the middle third of ly, the dark-row search along the left strip is used instead.
        int fy = findBaselineRow(bitmap) + 3;
        if (fy < ly / 3 || fy > ly * 2 / 3) {
            fy = findDarkRow(bitmap, fx) + 3;
        }
        PadUtils.logDebug("CALIBRATION = = = > " + fx + " " + lx + " " + fy + " " + ly + " (offset : "
                + bottomOffset + ") / bitmap size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
        // The same middle-third rule, now applied against the bitmap height, rejects either
        // result: on a 1920-pixel bitmap fy must lie between 640 and 1280.
        if (fy > bitmap.getHeight() * 2 / 3 || fy < bitmap.getHeight() / 3) {
            // The calibration is wrong
            return null;
        }
        int firstScreenVal = 0;
        // A transition counts only if it holds for this many rows upward from ly, which is 27 rows
        // on a 1920-pixel bitmap.
        int stride = bitmap.getHeight() / 70;
        int firstValue = 0;

        // Margins 0 to 3 widen the gap that isTransition compares across; the first margin that
        // yields a match ends the search.
        for(int i = 0; i < 4; i++){
            for (int x = fx + 1; x < lx - 1; x++) {
                if (isTransition(bitmap, x, ly, i)) {
                    // Check that the transition continues upward over stride rows
                    int j = 0;
                    boolean isFound = true;
                    while (j < stride) {
                        if (!isTransition(bitmap, x, ly - j, i)) {
                            isFound = false;
                            break;
                        }
                        j++;
                    }
                    if (isFound) {
                        // Matches in the left eighth of the bitmap are passed over together with
                        // the next two columns, because the loop's own increment follows the jump
                        // of 2.
                        if (x > bitmap.getWidth() / 8) {
                            // i / 2 in integer arithmetic adds 0 for margins 0 and 1 and adds 1
                            // for margins 2 and 3.
                            firstValue = x + i/2;
                            break;
                        } else {
                            // Check more values
                            x += 2;
                        }
                    }
                }
            }
            if(firstValue != 0){
                break;
            }
            PadUtils.logDebug(" => firstLine : "+firstValue);
        }

        PadUtils.logDebug(" ==> firstLine : "+firstValue);
        // With no match, firstValue is 0, so firstScreenVal goes negative whenever fx is above 0.
        firstScreenVal = firstValue - fx;
        firstValue = firstValue < bitmap.getWidth()/8 ? 0 : firstValue;

        // Retry ladder by offset: 0 goes to 2, 1 or 2 go to 4, 3 or 4 go to 6, and anything above
        // 4 gives up, so a call from calibrate makes at most four attempts.
        if (firstValue == 0 || firstScreenVal < 0) {
            // The calibration is wrong
            if(bottomOffset > 4){
                return null;
            }else if(bottomOffset > 2) {
                return calibrateWithOffset(bitmap, 6);
            }else if(bottomOffset > 0){
                return calibrateWithOffset(bitmap, 4);
            }else{
                return calibrateWithOffset(bitmap, 2);
            }
        }

        // Fraction of the grid width at which the first transition sits. lx - fx is at least 3
        // here, because a match had to lie between fx + 1 and lx - 2.
        double realValue = 1.0 * firstScreenVal / (lx - fx);
        PadUtils.logDebug(" => realValue = > " + realValue);

        // We found the first visible orb, let's do some math
        // realValue will tell us the orb count using triangle leading rules (6*6, 5*5 or 7*7)
        int orbCount = 0;

        // For each multiplier i, sixths are tried before fifths and sevenths, within 0.005, and a
        // smaller i with any denominator wins over a larger one. For example, a grid 1000 wide
        // with the first transition 400 pixels in matches 2/5 at i = 2 and gives 5.
        for (int i = 1; i <= 6; i++) {
            if (Math.abs(realValue - (1.0 * i / 6.0)) < 0.005) {
                orbCount = 6;
                break;
            } else if (Math.abs(realValue - (1.0 * i / 5.0)) < 0.005) {
                orbCount = 5;
                break;
            } else if (Math.abs(realValue - (1.0 * i / 7.0)) < 0.005) {
                orbCount = 7;
                break;
            }
        }

        if (orbCount == 0) {
            // The calibration is wrong
            return null;
        }

        // Compute bounding box width & height
        double squareWidth = 1.0 * ((lx - fx) + 2) / (1.0 * orbCount);
        double squareHeight = 1.0 * (ly - fy) / (1.0 * (orbCount - 1));

        // AVOID TO START ON THE GRID BORDER
        int x = fx + (int) (squareWidth / 2);
        int y = fy + (int) (squareWidth / 2);

        // One less than the detected count; this reduced value is the number of cells the greying
        // test walks and the orb count that is passed on.
        int tempOrbCount = orbCount - 1;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Find if padpad is greyed
        float totalBrightness = 0;
        int pixelCount = 0;
        boolean greyed = false;

        // Each step moves one square along the diagonal from (x, y) and samples a short
        // anti-diagonal stroke through it, from minus a third of a square to just under a third.
        // Only overruns past the width or height are checked, and they reject the calibration.
        for (int c = 0; c < tempOrbCount; c++) {
            int posX = x + (int) (1.0 * c * squareWidth);
            int posY = y + (int) (1.0 * c * squareWidth);

            for (int s = (int) (-squareWidth / 3); s < squareWidth / 3; s++) {
                int subX = posX + s;
                if (subX >= width) {
                    // The calibration is wrong
                    return null;
                }

                int subY = posY - s;
                if (subY >= height) {
                    // The calibration is wrong
                    return null;
                }

                int color = bitmap.getPixel(subX, subY);

                // Convert RGB to HSV
                float[] colorInfos = new float[3];
                Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color),
                        colorInfos);

                if (colorInfos[0] > 0) {
                    totalBrightness += colorInfos[2];
                    pixelCount++;
                }
            }
        }

        // Greyed when the average brightness along the diagonal is low
        boolean lineIsGreyed = pixelCount > 0 && (totalBrightness * 1.0F / pixelCount) < 0.5;
        if (lineIsGreyed) {
            greyed = true;
        } else {
            greyed = false;
        }
        PadUtils.logDebug("[Calibrator] => (" + tempOrbCount + " : " + x + "," + y + "," + squareWidth + ", "
                + (greyed ? 1 : 0) + ") (" + squareHeight + " )" + (System.currentTimeMillis() - start) + " ms");

        return buildGridInformations(bitmap, tempOrbCount, x, y, greyed ? 1 : 0, fx, lx, fy, ly, bitmap.getWidth(),
                bitmap.getHeight(), squareWidth, squareHeight);
    }

    /**
     * Reports a rising edge at (px, py). The pixel 1 + margin columns to the right must beat the
     * pixel the same distance to the left in both saturation and value. Its hue must also rise, or
     * fall by more than 330 degrees across the wrap at 0. Finally, the combined saturation and
     * value gain must exceed 0.15. Sample columns are clamped to the bitmap, so near an edge both
     * may read the same pixel and the result is false.
     */
    public boolean isTransition(Bitmap bitmap, int px, int py, int margin){
        // Check for transition in color
        int pxF = px - 1 - margin;
        if (pxF < 0) {
            pxF = 0;
        }
        int pxL = px + 1 + margin;
        if (pxL >= bitmap.getWidth()) {
            pxL = bitmap.getWidth() - 1;
        }
        int c1 = bitmap.getPixel(pxF, py);
        int c2 = bitmap.getPixel(pxL, py);

        // Convert RGB to HSV
        float[] colorInfos1 = new float[3];
        Color.RGBToHSV(Color.red(c1), Color.green(c1), Color.blue(c1), colorInfos1);
        float[] colorInfos2 = new float[3];
        Color.RGBToHSV(Color.red(c2), Color.green(c2), Color.blue(c2), colorInfos2);
        if (colorInfos1[1] - colorInfos2[1] < 0 && colorInfos1[2] - colorInfos2[2] < 0
                && (colorInfos1[0] - colorInfos2[0] < 0 || colorInfos1[0] - colorInfos2[0] > 330)) {
            // Example: left S 0.20, V 0.30 against right S 0.30, V 0.40 sums to -0.20 and counts;
            // gains of 0.05 each sum to -0.10 and do not.
            if ((double) (colorInfos1[1] - colorInfos2[1]) + (colorInfos1[2] - colorInfos2[2]) < -0.15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the row just below y, leftward from column x - 1 over about half of x, and returns
     * false at the first pixel with value above 0.1. For x = 270 that covers columns 269 down to
     * 136; for x below 4 nothing is read and the row counts as dark.
     */
    public boolean isRowDark(int x, int y, Bitmap bitmap){
        // Check row from x to 0 (half)
        float[] colorInfos = new float[3];
        for(int i = 1; i < x / 2; i++){
            int color = bitmap.getPixel(x - i, y + 1);
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), colorInfos);
            if(colorInfos[2] > 0.1){
                return false;
            }
        }
        return true;
    }

    /**
     * Walks rows upward, starting just above three quarters of the height. It returns the first
     * row whose leftmost 2 * x pixels average below 0.05 in both saturation and value, or 0 when
     * no row qualifies. x is raised to at least 1 so the average never divides by zero.
     */
    public int findDarkRow(Bitmap bitmap, int x){
        // Goes up the bitmap
        int i = bitmap.getHeight() * 3 / 4;

        if (x < 1) {
            x = 1;
        }
        while (i > 0) {
            i--;
            float[] colorInfoSums = new float[3];
            float[] mColorInfos = new float[3];
            for (int j = 0; j < 2 * x; j++) {
                int color = bitmap.getPixel(j, i);
                Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), mColorInfos);
                colorInfoSums[0] += mColorInfos[0];
                colorInfoSums[1] += mColorInfos[1];
                colorInfoSums[2] += mColorInfos[2];
            }

            // Average saturation and brightness over the first 2 * x pixels
            double pixelCount = x * 2.0;
            if (colorInfoSums[1] / pixelCount < 0.05 && colorInfoSums[2] / pixelCount < 0.05) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Works up column width / 4 from three quarters of the height: first past any dark pixels,
     * then on to the first dark pixel whose row below also passes isRowDark. The second loop reads
     * a pixel before decrementing y, so both tests refer to row y + 1 and the returned y is the
     * row just above that dark row; 0 means the top was reached.
     */
    public int findBaselineRow(Bitmap bitmap){
        // Goes up the bitmap
        int x = bitmap.getWidth() / 4;
        int y = bitmap.getHeight() * 3 / 4;
        float[] colorInfos = new float[3];
        int blackPoint = bitmap.getPixel(x, y);
        Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), colorInfos);
        while(colorInfos[2] < 0.05 && y > 0){
            y--;
            blackPoint = bitmap.getPixel(x, y);
            Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), colorInfos);
        }

        // Go up to the next dark row
        while(y > 0 && (colorInfos[2] >= 0.05 || !isRowDark(x, y, bitmap))){
            blackPoint = bitmap.getPixel(x, y);
            Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), colorInfos);
            y--;
        }
        return y;
    }

    /**
     * Steps left along the row at three quarters of the height, starting from a quarter of the
     * width. It returns the column just right of the first pixel that is dark (value below 0.05)
     * and stays at or below 0.06 in value for the rows above it, up to a seventh of the height. If
     * no such column exists, the result is 1.
     */
    public int findLeftEdge(Bitmap bitmap){
        // Go left to find the orbs borders
        int y = bitmap.getHeight() * 3 / 4;
        // On a 1920-pixel bitmap y is 1440 and lastY is 1166, so rows 1439 down to 1167 are
        // checked.
        int lastY = y - bitmap.getHeight() / 7;
        int x = bitmap.getWidth() / 4;
        float[] colorInfos = new float[3];
        int blackPoint;
        float[] mColorInfos;
        while(x > 0) {
            x--;
            blackPoint = bitmap.getPixel(x, y);
            Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), colorInfos);
            if (colorInfos[2] < 0.05) {

                // Check if color stays black above
                boolean isBlack = true;
                mColorInfos = new float[3];
                for (int j = y-1; j > lastY; j--) {
                    blackPoint = bitmap.getPixel(x, j);
                    Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), mColorInfos);

                    if (mColorInfos[2] > 0.06) {
                        isBlack = false;
                        break;
                    }
                }

                if (isBlack) {
                    return x+1;
                }
            }
        }

        return x+1;
    }

    /**
     * Walks down the middle column from three quarters of the height and returns the first row
     * that marks the bottom of the board. A light pixel that does not match the border counts only
     * if the next fifth of the width to its right stays in one hue band: 225 to 260, or 20 to 35
     * with a low value. A dark or border-coloured pixel counts when no lighter pixel follows
     * within that run. If a lighter pixel appears only past a tenth of the width, the same run is
     * also tested to the left. Reaching the last row returns it.
     */
    public int findBottomEdge(Bitmap bitmap){
        // Detect border color
        float[] borderColorInfos = detectBorderColor(bitmap);
        int x = bitmap.getWidth()/2;
        // With a width of 1080 the run covers columns 541 to 755, and the left-side check is tried
        // only when the first lighter pixel lies more than 108 columns out.
        int maxSize = bitmap.getWidth() / 5; // column size
        int borderSize = bitmap.getWidth() / 10;
        int y = bitmap.getHeight()*3/4;
        float[] midColorInfos = new float[3];

        while(y < bitmap.getHeight()-1){
            // Go down the middle of the screen
            y++;

            int midColor = bitmap.getPixel(x, y);
            Color.RGBToHSV(Color.red(midColor), Color.green(midColor), Color.blue(midColor), midColorInfos);
            if(!(midColorInfos[2] < 0.05)
                    && (midColorInfos[1] != borderColorInfos[1] || midColorInfos[2] != borderColorInfos[2])) {
                // Lighter color that is not the border color
                if(midColorInfos[0] > 225 && midColorInfos[0] < 260){
                    // The row must keep this hue over maxSize pixels
                    float[] infos = new float[3];
                    int i;
                    for(i = 1; i < maxSize; i++){
                        int cp = bitmap.getPixel(x+i, y);
                        Color.RGBToHSV(Color.red(cp), Color.green(cp), Color.blue(cp), infos);

                        if(infos[0] < 225 || infos[0] > 260){
                            break;
                        }
                    }
                    if(i == maxSize){
                        return y;
                    }
                    continue;
                }
                if(midColorInfos[0] > 20 && midColorInfos[0] < 35 && midColorInfos[2] > 0.07 && midColorInfos[2] < 0.2){
                    float[] infos = new float[3];
                    int i;
                    for (i = 1; i < maxSize; i++) {
                        int cp = bitmap.getPixel(x+i, y);
                        Color.RGBToHSV(Color.red(cp), Color.green(cp), Color.blue(cp), infos);

                        if (infos[0] < 20 || infos[0] > 35 || infos[2] < 0.07
                                || infos[2] > 0.2) {
                            break;
                        }
                    }
                    if(i == maxSize){
                        return y;
                    }
                }
                continue;
            }

            // Dark or border colored pixel : the row must stay so on one side
            float[] mColorInfos = new float[3];
            int blackPoint;
            int i;
            for(i = 1; i < maxSize; i++){
                blackPoint = bitmap.getPixel(x+i, y);
                Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), mColorInfos);

                // Get lighter color
                if(mColorInfos[2] > 0.06 && mColorInfos[1] != borderColorInfos[1] && mColorInfos[2] != borderColorInfos[2]){
                    break;
                }
            }

            // i reaches maxSize only when the whole run stayed dark or border-coloured.
            if(i == maxSize){
                return y;
            }
            if(i > borderSize){
                // Other direction
                int j;
                for (j = 1; j < maxSize; j++) {
                    blackPoint = bitmap.getPixel(x - j, y);
                    Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint),
                            mColorInfos);

                    // Get lighter color
                    if (mColorInfos[2] > 0.06 && mColorInfos[1] != borderColorInfos[1]
                            && mColorInfos[2] != borderColorInfos[2]) {
                        break;
                    }
                }
                if(j == maxSize){
                    return y;
                }
            }
        }
        return y;
    }

    /**
     * Mirror of findLeftEdge, stepping right from three quarters of the width, except that it
     * returns the dark column itself, so the caller subtracts 1. With no match it stops at width -
     * 2 and returns that.
     */
    public int findRightEdge(Bitmap bitmap){
        // Go right to find the orbs borders
        int y = bitmap.getHeight() * 3 / 4;
        int lastY = y - bitmap.getHeight() / 7;
        int lastX = bitmap.getWidth() - 1;
        int x = bitmap.getWidth() * 3 / 4;
        float[] colorInfos = new float[3];
        int blackPoint;
        float[] mColorInfos;
        while(x < lastX - 1) {
            x++;
            blackPoint = bitmap.getPixel(x, y);
            Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), colorInfos);
            if(colorInfos[2] < 0.05){

                // Check if color stays black above
                boolean isBlack = true;
                mColorInfos = new float[3];
                for(int j = y-1; j > lastY; j--){
                    blackPoint = bitmap.getPixel(x, j);
                    Color.RGBToHSV(Color.red(blackPoint), Color.green(blackPoint), Color.blue(blackPoint), mColorInfos);

                    if(mColorInfos[2] > 0.06){
                        isBlack = false;
                        break;
                    }
                }

                if(isBlack) {
                    return x;
                }
            }
        }
        return x;
    }
}
