/*
 * Turns a screenshot of an orb grid into a string of orb codes with a TensorFlow Lite classifier.
 * The constructor maps the bundled model and builds the interpreter. recognize cuts the bitmap
 * into n rows of n + 1 cells and scales each to 48 by 48. analyzeBatch then packs all cells into
 * one RGB byte batch, runs the model once and decodes each row of 21 probabilities into a code.
 * Cells with no confident class are logged and, when the sendOrbs setting allows and fewer than 12
 * failed, uploaded one by one over HTTP. After close, or if the model failed to load, recognition
 * returns the marker string TFLITE.NullPointerException.
 */
package app.draw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.util.Pair;
import android.widget.Toast;

import com.lt.padhelper.GridInformations;
import com.lt.padhelper.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.tensorflow.lite.Interpreter;

public class BoardRecognizer {
    /**
     * Width of each model output row; decodePrediction gives a code for every one of the 21
     * indices.
     */
    private final int numClasses = 21;
    private Interpreter interpreter;
    private MappedByteBuffer tflite;
    private SharedPreferences prefs;

    /**
     * On an IOException the interpreter stays null and the failure is logged and shown as a toast,
     * but the settings are still loaded.
     */
    public BoardRecognizer(Context context) {
        try {

            tflite = loadModelFile(context, "integer_quantization.tflite");

            Interpreter.Options tfliteOptions = new Interpreter.Options();

            interpreter = new Interpreter(tflite, tfliteOptions);
        } catch (IOException e) {
            e.printStackTrace();
            PadUtils.logException("OD1", "Could not create tflite interpreter", e);
            Toast.makeText(context, R.string.error_tflite, Toast.LENGTH_LONG).show();
        }
        prefs = PadUtils.getSettingsPreferences(context);
    }

    /**
     * Each bitmap must be 48 by 48 so its pixels exactly fill imagePixels; analyzeGrid scales
     * every cell to that size. Codes follow the input order, and since a code is one or two
     * characters long, the string length is not the cell count.
     */
    private String analyzeBatch(Bitmap[] orbBitmaps) {
        long timeStart = System.currentTimeMillis();

        //The results are read into an array that you provide
        int[] imagePixels = new int[48 * 48]; //Pixels colors

        // The interpreter writes one row of 21 class probabilities per bitmap here, in input
        // order.
        float[][] classes = new float[orbBitmaps.length][numClasses]; //Array of calculated probabilities per class

        //There are 3 channels per pixel and 1 byte per channel
        //length of the buffer: number of bitmaps * number of pixels * 3 colors per pixel * 1 byte per pixel
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(orbBitmaps.length * 48 * 48 * 3 * 1);
        byteBuffer.order(ByteOrder.nativeOrder());

        for (int k = 0; k < orbBitmaps.length; k++) {
            //Read the colors into imagePixels
            orbBitmaps[k].getPixels(imagePixels, 0, orbBitmaps[k].getWidth(), 0, 0, orbBitmaps[k].getWidth(), orbBitmaps[k].getHeight());

            //Use getPixels instead of getPixel for efficiency.
            // we have to truncate the channels because we want only one byte per channel
            for (int i = 0; i < 48 * 48; ++i) {
                // Alpha is dropped and each pixel becomes three bytes in R, G, B order, so 30
                // cells fill 30 × 2304 × 3 = 207360 bytes, exactly the buffer size.
                int pixelValue = imagePixels[i];
                //Truncate the bytes
                byteBuffer.put((byte) ((pixelValue >> 16) & 0xFF));//R
                byteBuffer.put((byte) ((pixelValue >> 8) & 0xFF));//G
                byteBuffer.put((byte) (pixelValue & 0xFF));//B
            }
        }

        // The batch dimension is the cell count, for example 30 for a 5-row grid, so one
        // interpreter serves every grid size.
        int[] inputShapeBatch = {orbBitmaps.length, 48, 48, 3};
        try {
            //Cela prepare l'interprete correctement si la forme des entrees a change
            interpreter.resizeInput(0, inputShapeBatch);
        } catch(NullPointerException e) {
            // A null interpreter, left by a failed load or by close, ends here with a marker
            // string instead of codes.
            PadUtils.logInfo("OD3", "NullPointerException while resizing with tfliteInterpreter");
            //Mais cela n'est pas suffisant, il faut que 'interpreter' soit cree au prealable
            return "TFLITE.NullPointerException";
        }

        interpreter.run(byteBuffer, classes);

        // Indices of cells the model could not classify with confidence; the sequence still gets a
        // placeholder code for each of them.
        ArrayList<Integer> badPredictions = new ArrayList<>();
        String sequence = "";
        for(int i=0; i<classes.length; i++) {
            Pair<Boolean, String> result = decodePrediction(classes[i]);
            if(!result.first) {
                badPredictions.add(i);
            }
            sequence+= result.second;
        }
        // Uploads happen unless the sendOrbs setting is false, and none are sent when 12 or more
        // cells failed.
        if(prefs != null && prefs.getBoolean("sendOrbs", true)&& badPredictions.size()<12)
            for(int i : badPredictions)
                if(i>=0 && i<orbBitmaps.length)
                    sendOrbBitmap(orbBitmaps[i]);


        //----------------------------------------------------------------------

        long timeFinal = System.currentTimeMillis();
        PadUtils.logDebug("analyzeBatch_tflite_bytebuffer : " + (timeFinal - timeStart) + " ms");

        PadUtils.logDebug("Inference board : " + sequence);


        return sequence;
    }

    /**
     * Scans the classes in index order and returns the first whose probability exceeds 0.9, so a
     * lower index wins over a higher one. For example, a row with 0.95 at index 3 gives (true,
     * "Be"). Indices 16 to 20 all give "u" with true. If no class passes, the row is logged and
     * (false, "u") marks the cell for upload.
     */
    private Pair<Boolean, String> decodePrediction(float[] predicted) {

        //Return the first class whose probability exceeds 0.9, the class order is important here
        float greaterValue = 0;
        for(int i=0; i<numClasses; i++) {
            if(predicted[i] > 0.9) {
                switch (i) {
                case 0: return new Pair<>(true, "R");
                case 1: return new Pair<>(true, "Re");
                case 2: return new Pair<>(true, "B");
                case 3: return new Pair<>(true, "Be");
                case 4: return new Pair<>(true, "G");
                case 5: return new Pair<>(true, "Ge");
                case 6: return new Pair<>(true, "L");
                case 7: return new Pair<>(true, "Le");
                case 8: return new Pair<>(true, "D");
                case 9: return new Pair<>(true, "De");
                case 10: return new Pair<>(true, "H");
                case 11: return new Pair<>(true, "He");
                case 12: return new Pair<>(true, "J");
                case 13: return new Pair<>(true, "P");
                case 14: return new Pair<>(true, "M");
                case 15: return new Pair<>(true, "O");
                case 16: // Unknown
                case 17: // Unknown
                case 18: // Unknown
                case 19: // Unknown
                case 20: return new Pair<>(true, "u"); // Unknown
                }
            }
            if(predicted[i] > greaterValue) greaterValue = predicted[i];
        }

        String result = "Bad prediction : [ ";
        for(float f : predicted) {
            result += f + " ";
        }
        PadUtils.logDebug(result+"]");
        return new Pair<>(false, "u");
    }

    /**
     * Maps the asset's byte range read-only; the start offset and declared length locate the
     * model's bytes within the file the descriptor refers to.
     */
    private MappedByteBuffer loadModelFile(Context context, String modelName) throws IOException {
        AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelName);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        // The mapping stays valid once the stream, its channel and the descriptor are closed.
        inputStream.close();
        fileDescriptor.close();
        return model;
    }

    /**
     * Posts the cell image as a multipart upload in a background task with no extra form fields.
     * The response is only logged, and a failure, reported as code 999, is logged the same way.
     */
    private void sendOrbBitmap(Bitmap b) {
        ArrayList<Pair<String, String>> formData = new ArrayList<Pair<String, String>>();
        HttpRequestTask task = new HttpRequestTask(formData, b, new ResponseCallback() {
            @Override
            public void onResult(Pair<Integer, String> result) {
                if (result != null)
                    PadUtils.logDebug("Sending Orb bitmap, response code " + result.first + " (" + result.second + ")");
            }
        });

        task.execute(new String[]{"http://orb-upload.example/upload/orb_bitmap", "MULTIPART"});
    }

    /**
     * Splits the grid into n rows and n + 1 columns, row by row, so n = 5 yields 30 cells. Each
     * edge is the truncated sum x0 + wOrb × (c + 1) and each cell starts at the previous edge, so
     * cells tile without gaps: with x0 = 10 and wOrb = 20.5 the first two widths are 20 and 21.
     */
    private String analyzeGrid(Bitmap bitmap, GridInformations grid) {
        int x0 = grid.getBitmapMinX(), y0 = grid.getBitmapMinY();
        int n = grid.getOrbCount();
        double hOrb = grid.getBitmapAltStep();
        double wOrb = grid.getBitmapStep();

        Bitmap orbs[] = new Bitmap[(n + 1) * n];
        int cy0 = y0, cx, n1 = n + 1;
        for (int r = 0, o=0; r < n; r++) {
            int cy = (int) (y0 + hOrb * (1 + r));

            cx = x0;
            for (int c = 0; c < n1; c++, o++) {
                int nx = (int) (x0 + wOrb * (1 + c));

                Bitmap b = Bitmap.createBitmap(bitmap,
                        cx,
                        cy0,
                        (nx - cx),
                        (cy - cy0));
                b = Bitmap.createScaledBitmap(b, 48, 48, false);
                orbs[o] = b;
                cx = nx;
            }
            cy0 = cy;
        }

        return analyzeBatch(orbs);
    }

    /**
     * Releases the native interpreter; later recognize calls return the marker string instead of
     * codes.
     */
    public void close() {
        if (interpreter != null)
            interpreter.close();
        interpreter = null;
        tflite = null;
    }



    public String recognize(Bitmap b, GridInformations grid) {
        return analyzeGrid(b, grid);
    }

    /**
     * Accepts a grid only with an empty tag and an orb count of 4 to 6, which analyzeGrid uses as
     * its row count.
     */
    public boolean isValidGrid(GridInformations g) {
        return (g != null && g.getTag().equals("")) && ( 4 <= g.getOrbCount() && g.getOrbCount() <= 6 );
    }

}
