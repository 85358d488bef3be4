/*
 * Runs one remote solve request off the UI thread and turns the server's streamed text reply into
 * a list of Solution objects. doInBackground checks and packs thirteen string parameters into a
 * GET query, reads the reply line by line, sends progress and engine-error lines to the
 * SolverListener as they arrive, and collects solution lines. Its result pairs the HTTP status (or
 * a negative code for local failures) with the solutions. onPostExecute then passes that pair to
 * the listener on the UI thread.
 */
package com.lt.padhelper;

import android.os.AsyncTask;
import android.util.Pair;

import app.draw.PadUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RemoteSolverTask extends AsyncTask<String, String, Pair<Integer, ArrayList<Solution>>> {

    private String serverUrl = "http://solver.example/engine/solve";
    private String charsetName = "UTF-8";
    /**
     * Sent as the t query parameter, 1 when true and 0 when false.
     */
    private boolean timeFlag;
    private SolverListener listener;
    /**
     * Volatile because it is written from onCancelled and may be read from another thread.
     */
    private volatile boolean running = true;

    public RemoteSolverTask(boolean timeFlag, SolverListener listener) {
        this.listener = listener;
        this.timeFlag = timeFlag;
    }

    @Override
    protected Pair<Integer, ArrayList<Solution>> doInBackground(String... params) {
        HttpURLConnection connection = null;
        ArrayList<Solution> solutions = null;
        int responseStatus;
        // The parameters are read by position 0 to 12, so any other count returns -1001 with null
        // solutions before any network work.
        if (params.length != 13) {
            return new Pair<>(-1001, solutions);
        }
        String pl = params[0];
        String b = params[1];
        String w = params[2];
        String cm = params[3];
        String msc = params[4];
        String pid = params[5];
        String sha = params[6];
        String c = params[7];
        String rm = params[8];
        // Only the last four parameters are trimmed; the first nine go into the query exactly as
        // given.
        String sp = params[9].trim();
        String sw = params[10].trim();
        String ao = params[11].trim();
        String type = params[12].trim();

        // Any other length is sent as an empty value, e.g. a 25-character sp becomes "sp=".
        if (sp.length() != 20 && sp.length() != 30 && sp.length() != 42) {
            sp = "";
        }

        String httpRequestString
                = serverUrl
                + "?id=" + ScreenCapture.clientId
                + "&pl=" + pl
                + "&b=" + b
                + "&w=" + w
                + "&cm=" + cm
                + "&msc=" + msc
                + "&t=" + (timeFlag ? 1 : 0)
                + "&pid=" + pid
                + "&sha=" + sha
                + "&c=" + c
                + "&rm=" + rm
                + "&sp=" + sp
                + "&sw=" + sw
                + "&ao=" + ao
                + "&type=" + type;

        PadUtils.logDebug("Request solving => " + httpRequestString);

        try {
            // Send request
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(httpRequestString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(25000);
            // Asking for an uncompressed body means the stream is plain text that can be read line
            // by line as the server sends it.
            connection.setRequestProperty("Accept-Encoding", "identity");

            // This call sends the request and blocks until the status line arrives or a timeout
            // fires.
            responseStatus = connection.getResponseCode();
            PadUtils.logDebug("Status => " + responseStatus);

            if (responseStatus == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), charsetName));
                String line;
                StringBuilder response = new StringBuilder();
                solutions = new ArrayList<>();
                // Each line starts with a one-letter tag; substring(2) drops the tag and the
                // character after it, so "p:3/10" calls onProgress(3, 10).
                while ((line = bufferedReader.readLine()) != null) {
                    PadUtils.logDebug("(" + System.currentTimeMillis() + ") readLine : " + line);
                    response.append(line);
                    if (line.startsWith("p")) { // Progress
                        try {
                            String[] subStr = line.substring(2).split("/");
                            // A line without a "/" makes subStr[1] throw
                            // ArrayIndexOutOfBoundsException, which the outer catch reports as
                            // -1002.
                            listener.onProgress(Integer.parseInt(subStr[0]), Integer.parseInt(subStr[1]));
                        } catch (NumberFormatException ex) {
                            PadUtils.logWarning("RS1", "", ex);
                        }
                    } else if (line.startsWith("w")) {
                        try {
                            String statusStr = line.substring(2);
                            Integer.parseInt(statusStr);
                        } catch (NumberFormatException ex) {
                            PadUtils.logWarning("RS3", "", ex);
                        }
                    } else if (line.startsWith("t")) { // Engine error
                        try {
                            String msg = line.substring(2);
                            listener.onError(msg);
                        } catch (NumberFormatException ex) {
                            PadUtils.logWarning("RS5", "", ex);
                        }
                    } else if (line.startsWith("r")) { // Solutions
                        // Several solutions on one line are separated by "#", and each piece is
                        // parsed on its own.
                        String[] suitesStr = line.substring(2).split("#");
                        for (String suiteStr : suitesStr) {
                            solutions.add(Solution.parse(suiteStr));
                        }
                    }
                }
                if (solutions.isEmpty()) {
                    // No solution line seen: parse from the whole response
                    String[] split = response.toString().split("r:");
                    String[] suitesStr = split.length > 1 ? split[1].split("#") : new String[0];
                    for (String suiteStr : suitesStr) {
                        solutions.add(Solution.parse(suiteStr));
                    }
                }
                return new Pair<>(responseStatus, solutions);
            } else {
                // A non-200 status returns with null solutions, because the list is only created
                // on the success path.
                return new Pair<>(responseStatus, solutions);
            }
        } catch (InterruptedIOException iex) {
            iex.printStackTrace();
            // Connect and read timeouts (5 s and 25 s) throw SocketTimeoutException, a subclass of
            // InterruptedIOException, so they end up here as -1005.
            return new Pair<>(-1005, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            PadUtils.logException("RS2", "?id=" + ScreenCapture.clientId
                    + "&pl=" + pl
                    + "&b=" + b
                    + "&w=" + w
                    + "&cm=" + cm
                    + "&msc=" + msc
                    + "&t=" + (timeFlag ? 1 : 0)
                    + "&pid=" + pid
                    + "&sha=" + sha
                    + "&c=" + c
                    + "&rm=" + rm
                    + "&sp=" + sp
                    + "&type=" + type
                    , ex);
            // Any other failure, including a malformed URL or a parse error in Solution.parse, is
            // logged with the query and returned as -1002.
            return new Pair<>(-1002, null);
        } finally {
            // This runs after the return value is built on every path, so the connection is
            // released whether or not the request succeeded.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    PadUtils.logWarning("RS4", "?id=" + ScreenCapture.clientId
                            + "&pl=" + pl
                            + "&b=" + b
                            + "&w=" + w
                            + "&cm=" + cm
                            + "&msc=" + msc
                            + "&t=" + (timeFlag ? 1 : 0)
                            + "&pid=" + pid
                            + "&sha=" + sha
                            + "&c=" + c
                            + "&rm=" + rm
                            + "&sp=" + sp
                            + "&type=" + type
                            , ex);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer, ArrayList<Solution>> result) {
        super.onPostExecute(result);
        if (result == null) {
            if (listener != null) {
                listener.onSolutionsReady(new Pair<Integer, ArrayList<Solution>>(-1004, null));
            }
        } else {
            if (listener != null) {
                listener.onSolutionsReady(result);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so onSolutionsReady is not
     * called for a cancelled task.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        PadUtils.logDebug("REMOTE SOLVER CANCELLED !");
        running = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onCancelled();
    }
}
