/*
 * Checks that BoardRecognizer reads a drawn board back into its orb codes, row by row. It draws
 * thirty 40 px flat cells on a 5x6 bitmap, cycling through the eleven resource colours and
 * appending the matching code to the expected string. The cycle wraps, so cell 11 is red "R" again
 * and cell 29 takes entry 29 % 11 = 7, "P".
 */
package app.draw;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.lt.padhelper.GridInformations;
import com.lt.padhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRecognizerTest {

    @Test
    public void readsABoardPicture() {
        Context context = RuntimeEnvironment.getApplication();
        // The orb colours BoardView draws, in the solver's order R B G L D H J P M O, then a cell
        // that is no orb.
        int[] colors = {
                ContextCompat.getColor(context, android.R.color.holo_red_light),
                ContextCompat.getColor(context, android.R.color.holo_blue_dark),
                ContextCompat.getColor(context, android.R.color.holo_green_light),
                ContextCompat.getColor(context, R.color.LightColor),
                ContextCompat.getColor(context, android.R.color.holo_purple),
                ContextCompat.getColor(context, R.color.RcvColor),
                ContextCompat.getColor(context, R.color.BlockColor),
                ContextCompat.getColor(context, R.color.PoisonColor),
                ContextCompat.getColor(context, R.color.MortalColor),
                ContextCompat.getColor(context, R.color.BombColor),
                Color.WHITE};
        String[] codes = {"R", "B", "G", "L", "D", "H", "J", "P", "M", "O", "u"};
        int cell = 40, rows = 5, cols = 6;
        Bitmap board = Bitmap.createBitmap(cols * cell, rows * cell, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(board);
        Paint paint = new Paint();
        StringBuilder expected = new StringBuilder();
        // Cell i sits at column i % cols and row i / cols; for example, i = 13 is column 1, row 2,
        // coloured entry 13 % 11 = 2, green "G".
        for (int i = 0; i < rows * cols; i++) {
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect((i % cols) * cell, (i / cols) * cell, (i % cols + 1) * cell, (i / cols + 1) * cell, paint);
            expected.append(codes[i % colors.length]);
        }
        // Width, height, cell size and row count are taken from the drawn board, so the grid
        // covers the whole bitmap.
        GridInformations grid = new GridInformations(board.getHeight(), board.getWidth(), board.getHeight(), 0, 0,
                cell, board.getWidth(), false, rows, 0, 0, 0, 0, 0d, cell, 0d);

        BoardRecognizer recognizer = new BoardRecognizer(context);
        String read = recognizer.recognize(board, grid);
        // The recognizer is closed once its answer is held in read.
        recognizer.close();

        assertEquals(expected.toString(), read);
    }
}
