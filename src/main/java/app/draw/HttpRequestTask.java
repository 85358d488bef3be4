/*
 * Runs one HTTP request off the main thread and hands the status code and body text to a
 * ResponseCallback on the main thread. execute takes the URL, an optional type of MULTIPART, POST
 * or GET, and an optional timeout in milliseconds; any other type is sent as GET. The form pairs
 * are URL-encoded into a query that is sent as the POST body or appended to a GET URL, while
 * MULTIPART uploads the bitmap as a PNG instead. Any exception, including a null bitmap for
 * MULTIPART, yields code 999 with the exception text.
 */
package app.draw;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HttpRequestTask extends AsyncTask<String, String, Pair<Integer, String>> {

    /**
     * Must not be null, because the query is built from it for every request type; a null list
     * ends in code 999.
     */
    private ArrayList<Pair<String, String>> formParams;
    private ResponseCallback listener;
    private final String lineBreak = "\r\n";
    private Bitmap bitmap;

    public HttpRequestTask(ArrayList<Pair<String, String>> formParams, Bitmap bitmap, ResponseCallback listener) {
        super();
        this.formParams = formParams;
        this.listener = listener;
        this.bitmap = bitmap;
    }

    /**
     * Leaves bitmap null, so this task can succeed only with GET or POST requests.
     */
    public HttpRequestTask(ArrayList<Pair<String, String>> formParams, ResponseCallback listener) {
        super();
        this.formParams = formParams;
        this.listener = listener;
        bitmap = null;
    }

    /**
     * Writes one multipart part named bitmap, whose boundary and file name come from the current
     * time in milliseconds. The header text is flushed before the PNG bytes go straight to the raw
     * stream; otherwise buffered headers would land after the image. The trailing CRLF is flushed
     * for the same reason before the final boundary, and closing the writer closes the
     * connection's output stream.
     */
    private void uploadBitmap(HttpURLConnection connection, Bitmap bitmap) throws IOException {
        if(bitmap == null)
            throw new NullPointerException("Bitmap is null !");

        String uid = "" + System.currentTimeMillis();
        String boundary = "===" + uid + "===";
        String fileName = uid + ".png";

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        //Append the image key-value pair.
        OutputStream outputStream = connection.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

        writer.append("--" + boundary).append(lineBreak);
        writer.append("Content-Disposition: form-data; name=\"bitmap\"; filename=\"" + fileName + "\"").append(lineBreak);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(lineBreak);
        writer.append("Content-Transfer-Encoding: binary").append(lineBreak);
        writer.append(lineBreak);
        writer.flush();

        //Getting the image compressed into ByteArray format and then writing it to outputStream.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        outputStream.write(byteArray);
        outputStream.flush();

        writer.append(lineBreak);
        writer.flush();
        writer.append("--" + boundary + "--").append(lineBreak);

        writer.close();
    }

    /**
     * Used to encode the query and the POST body, and named in the request headers.
     */
    String charset = "UTF-8";

    @Override
    protected Pair<Integer, String> doInBackground(String... params) {
        String url = null;
        HttpURLConnection connection = null;

        try {
            StringBuilder query = new StringBuilder();
            url = params[0];
            String type = "GET";
            // Default timeout in milliseconds; an unparsable third parameter is logged and leaves
            // it unchanged.
            int timeout = 4000;
            if(params.length>1) {
                type = params[1];
                if(params.length>2) {
                    try {
                        timeout = Integer.parseInt(params[2]);
                    }
                    catch (NumberFormatException e) {
                        PadUtils.logError("Comm1", params[2]);
                        e.printStackTrace();
                    }
                }
            }
            // Pairs are joined as key=value with & between them and each side URL-encoded, so (a,
            // "1") and (b, "x y") give a=1&b=x+y.
            boolean firstLine = true;
            for (Pair<String, String> p : formParams) {
                if (firstLine)
                    firstLine = false;
                else
                    query.append("&");
                query.append(URLEncoder.encode(p.first, charset));
                query.append("=");
                query.append(URLEncoder.encode(p.second, charset));
            }

            PadUtils.logDebug("TYPE : "+type+", QUERY : "+query.toString());

            switch (type) {
                case "MULTIPART":
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each type sets its timeouts before a request body opens the connection. The
                    // read timeout is twice the connect timeout, e.g. 8000 ms for the default.
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout * 2);
                    uploadBitmap(connection, bitmap);
                    break;
                case "POST":
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout * 2);

                    connection.setRequestProperty("Accept-Charset", charset);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
                    OutputStream os = connection.getOutputStream();

                    os.write(query.toString().getBytes(charset));
                    break;
                // An unknown type falls through to GET; with no form pairs the URL still gets a
                // trailing question mark.
                default:
                case "GET":
                    connection = (HttpURLConnection) new URL(url + "?" + query.toString()).openConnection();
                    connection.setRequestProperty("Accept-Charset", charset);
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout * 2);
            }

            // Reading the status completes the request for every type.
            int responseCode = connection.getResponseCode();
            PadUtils.logDebug("status to " + url + " => " + responseCode);

            // Only 200, 201 and 202 read the normal body; every other status reads the error body.
            InputStream responseStream =
                    (responseCode == HttpURLConnection.HTTP_OK ||
                            responseCode == HttpURLConnection.HTTP_ACCEPTED ||
                            responseCode == HttpURLConnection.HTTP_CREATED ?
                            connection.getInputStream() :
                            connection.getErrorStream());
            // 204, and an error status without a body, have no stream to read.
            if (responseStream == null)
                return new Pair<>(responseCode, "");
            // The charset comes from the response Content-Type: text/html; charset=ISO-8859-1
            // loses its spaces, splits at semicolons and yields ISO-8859-1. Without a charset,
            // UTF-8 is used.
            String charsetForStream = null;
            String contentType = connection.getHeaderField("Content-Type");
            if (contentType != null) {
                for (String p : contentType.replace(" ", "").split(";")) {
                    if (p.startsWith("charset=")) {
                        charsetForStream = p.split("=", 2)[1];
                        break;
                    }
                }
            }
            PadUtils.logDebug("charset from ..." + url + " => " + charsetForStream);
            if (charsetForStream == null) {
                charsetForStream = "utf-8";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, charsetForStream));
            String line = "";
            String result = "";

            // Lines are joined without separators, so a two-line body of a and b becomes ab.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            PadUtils.logDebug("response length from ..." + url + " => " + result.length());
            return new Pair<>(responseCode, result);
        } catch (Exception e) {
            e.printStackTrace();
            return new Pair<Integer, String>(999, e.toString());
        } finally {
            // Disconnect runs on every path, including the early return, and its own errors are
            // only logged.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    PadUtils.logError("Comm2", "...");
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onResult(result);
        }
    }

}
