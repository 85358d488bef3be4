/*
 * Static helpers for a drawing screen. They copy int arrays and lists, make view ids, and format
 * numbers as circled glyphs grouped into ten keyed rows. They also pick the overlay window type,
 * open the settings preferences, check the network, hash strings to hex and log to both
 * RealmLogger and Timber. Only the view-id counter and the debug flag are shared state.
 * buildFormattedRows formats each entry through formatCircledNumber, and getSettingsPreferences
 * reports a null context through logError.
 */
package app.draw;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.lt.padhelper.PadHelperApplication;
import com.lt.padhelper.R;

import app.log.RealmLogger;
import timber.log.Timber;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PadUtils {
    /**
     * Used only below API 17. It starts at 1, so the first fallback id is 1, and generateViewId
     * keeps it within 1..0x00FFFFFF.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * Public and mutable; when true, logDebug also writes to the realm log.
     */
    public static boolean debugEnabled = false;


    /**
     * Each inner array is copied through copyIntArray, so changing a copied array leaves the
     * original's arrays alone. A null element throws when its length is read.
     */
    public static ArrayList<int[]> deepCopyIntArrayList(ArrayList<int[]> org) {
        ArrayList<int[]> copy = new ArrayList<int[]>();
        for (int i = 0; i < org.size(); i++) {
            copy.add(copyIntArray(org.get(i)));
        }
        return copy;
    }

    /**
     * New list with the same Integer objects; since Integer is immutable, changes to either list's
     * contents stay separate.
     */
    public static ArrayList<Integer> copyIntegerList(ArrayList<Integer> org) {
        ArrayList<Integer> copy = new ArrayList<Integer>();
        for (int i = 0; i < org.size(); i++) {
            copy.add(org.get(i));
        }
        return copy;
    }

    public static int[] copyIntArray(int[] org) {
        int[] copy = new int[org.length];
        System.arraycopy(org, 0, copy, 0, org.length);
        return copy;
    }

    public static int[][] copyIntMatrix(int[][] org) {
        // The row length comes from org[0], so an empty outer array throws. Every row must be at
        // least that long, and longer rows are cut to it.
        int[][] copy = (int[][]) Array.newInstance(int.class, org.length, org[0].length);
        for (int i = 0; i < org.length; i++) {
            System.arraycopy(org[i], 0, copy[i], 0, org[0].length);
        }
        return copy;
    }

    /**
     * Below API 17 ids come from the local counter; from API 17 the platform View.generateViewId
     * is used instead.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Compare-and-set loop: if another thread moves the counter between get and
            // compareAndSet, the swap fails and the loop reads again, so no two callers get the
            // same value.
            for (; ; ) {
                int result = viewIdCounter.get();
                int newValue = result + 1;
                // Wraps past the 24-bit limit: with the counter at 0x00FFFFFF, newValue becomes 1
                // and 0x00FFFFFF is returned.
                if (newValue > 0x00FFFFFF) newValue = 1;
                if (viewIdCounter.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
        return View.generateViewId();
    }

    /**
     * formatFlag picks a decoration and number picks a glyph. For example, (3, 2) gives "③⁺", (3,
     * 1) gives "<u>③</u>", and (51, 0) gives "51".
     */
    public static String formatCircledNumber(int number, int formatFlag) {
        String prefix = "";
        String suffix = "";

        // Only flag 1 sets a prefix, adding underline HTML tags around the result; flags 3, 5 and
        // any value other than 1, 2, 4, 6 or 7 add nothing.
        if (formatFlag == 1) {
            prefix = "<u>";
            suffix = "</u>";
        } else if (formatFlag == 2) {
            suffix = "⁺";
        } else if (formatFlag == 4) {
            suffix = "⎸";
        } else if (formatFlag == 6) {
            suffix = "\u033b"; //combining square below
        } else if (formatFlag == 7) {
            // The space before the combining mark gives it its own base character rather than
            // attaching it to the glyph.
            suffix = " \u031a"; //combining left angle above
        } else {
            suffix = "";
        }


        switch (number) {
            case 1:
                return prefix + "①" + suffix;
            case 2:
                return prefix + "②" + suffix;
            case 3:
                return prefix + "③" + suffix;
            case 4:
                return prefix + "④" + suffix;
            case 5:
                return prefix + "⑤" + suffix;
            case 6:
                return prefix + "⑥" + suffix;
            case 7:
                return prefix + "⑦" + suffix;
            case 8:
                return prefix + "⑧" + suffix;
            case 9:
                return prefix + "⑨" + suffix;
            case 10:
                return prefix + "⑩" + suffix;
            case 11:
                return prefix + "⑪" + suffix;
            case 12:
                return prefix + "⑫" + suffix;
            case 13:
                return prefix + "⑬" + suffix;
            case 14:
                return prefix + "⑭" + suffix;
            case 15:
                return prefix + "⑮" + suffix;
            case 16:
                return prefix + "⑯" + suffix;
            case 17:
                return prefix + "⑰" + suffix;
            case 18:
                return prefix + "⑱" + suffix;
            case 19:
                return prefix + "⑲" + suffix;
            case 20:
                return prefix + "⑳" + suffix;
            case 21:
                return prefix + "㉑" + suffix;
            case 22:
                return prefix + "㉒" + suffix;
            case 23:
                return prefix + "㉓" + suffix;
            case 24:
                return prefix + "㉔" + suffix;
            case 25:
                return prefix + "㉕" + suffix;
            case 26:
                return prefix + "㉖" + suffix;
            case 27:
                return prefix + "㉗" + suffix;
            case 28:
                return prefix + "㉘" + suffix;
            case 29:
                return prefix + "㉙" + suffix;
            case 30:
                return prefix + "㉚" + suffix;
            case 31:
                return prefix + "㉛" + suffix;
            case 32:
                return prefix + "㉜" + suffix;
            case 33:
                return prefix + "㉝" + suffix;
            case 34:
                return prefix + "㉞" + suffix;
            case 35:
                return prefix + "㉟" + suffix;
            case 36:
                return prefix + "㊱" + suffix;
            case 37:
                return prefix + "㊲" + suffix;
            case 38:
                return prefix + "㊳" + suffix;
            case 39:
                return prefix + "㊴" + suffix;
            case 40:
                return prefix + "㊵" + suffix;
            case 41:
                return prefix + "㊶" + suffix;
            case 42:
                return prefix + "㊷" + suffix;
            case 43:
                return prefix + "㊸" + suffix;
            case 44:
                return prefix + "㊹" + suffix;
            case 45:
                return prefix + "㊺" + suffix;
            case 46:
                return prefix + "㊻" + suffix;
            case 47:
                return prefix + "㊼" + suffix;
            case 48:
                return prefix + "㊽" + suffix;
            case 49:
                return prefix + "㊾" + suffix;
            case 50:
                return prefix + "㊿" + suffix;
            default:
                // Values outside 1..50, including 0 and negatives, fall back to plain decimal text
                // with the same decoration.
                return prefix + number + suffix;
        }
    }

    /**
     * The separator dash is added only when the resource string is non-empty; otherwise org comes
     * back unchanged, e.g. "x" stays "x".
     */
    public static String appendI18nSuffix(String org, Context ctx) {
        String suffix = ctx.getResources().getString(R.string.i18n_suffix);
        if (!suffix.equals("")) {
            return org + "-" + suffix;
        }
        return org;
    }

    /**
     * API 26 and above require TYPE_APPLICATION_OVERLAY for overlay windows; older versions use
     * TYPE_PHONE.
     */
    public static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public static SharedPreferences getSettingsPreferences(Context ctx){
        // With a context, the private "padHelperSettings" file is opened. A null context logs
        // error "U1" and falls back to the static PadHelperApplication.settings.
        if(ctx!=null){
            return ctx.getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);
        }else{
            PadUtils.logError("U1", "Accessing wrong sharedPreferences !");

            return PadHelperApplication.settings;
        }
    }

    /**
     * Returns the ten row strings keyed "fr" through "bmb", all present even when empty, plus the
     * sum of every entry's number.
     */
    public static Pair<HashMap<String, String>, Integer> buildFormattedRows(ArrayList<int[]> xPoints, String prefix, String suffix) {
        StringBuilder frSb = new StringBuilder();
        StringBuilder wtSb = new StringBuilder();
        StringBuilder wdSb = new StringBuilder();
        StringBuilder ltSb = new StringBuilder();
        StringBuilder dkSb = new StringBuilder();
        StringBuilder rcvSb = new StringBuilder();
        StringBuilder jmSb = new StringBuilder();
        StringBuilder psnSb = new StringBuilder();
        StringBuilder mrtSb = new StringBuilder();
        StringBuilder bmbSb = new StringBuilder();

        int total = 0;
        for (int i = 0; i < xPoints.size(); i++) {
            // each entry is {row index, number, format flag}
            int[] current = xPoints.get(i);
            // Row index 0..9 selects the builder. An entry with any other row index appears in no
            // string but is still added to total.
            switch (current[0]) {
                case 0:
                    // suffix goes in front of every entry after the first, so it acts as a
                    // separator. With prefix "" and suffix ", ", entries {0,3,0} and {0,5,2} give
                    // fr = "③, ⑤⁺".
                    frSb.append(frSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 1:
                    wtSb.append(wtSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 2:
                    wdSb.append(wdSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 3:
                    ltSb.append(ltSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 4:
                    dkSb.append(dkSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 5:
                    rcvSb.append(rcvSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 6:
                    jmSb.append(jmSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 7:
                    psnSb.append(psnSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 8:
                    mrtSb.append(mrtSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
                case 9:
                    bmbSb.append(bmbSb.toString().equals("") ? (prefix + formatCircledNumber(current[1], current[2])) : (suffix + prefix + formatCircledNumber(current[1], current[2])));
                    break;
            }
            // Sums raw numbers, not glyphs. The two entries above give total 8.
            total += current[1];
        }
        HashMap<String, String> result = new HashMap<>();
        result.put("fr", frSb.toString());
        result.put("wt", wtSb.toString());
        result.put("wd", wdSb.toString());
        result.put("lt", ltSb.toString());
        result.put("dk", dkSb.toString());
        result.put("rcv", rcvSb.toString());
        result.put("jm", jmSb.toString());
        result.put("psn", psnSb.toString());
        result.put("mrt", mrtSb.toString());
        result.put("bmb", bmbSb.toString());

        return new Pair<HashMap<String, String>, Integer>(result, total);
    }

    public static boolean isNetworkConnected(Context ctx) {
        // True when the active network is connected or still connecting, so this can return true
        // before traffic actually flows; no host is contacted.
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE  );
        if (conMgr!=null &&
                conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Runs a single ping per try and blocks the calling thread on each process and on the 500 ms
     * pause after a failed try. maxTries of 0 or less returns false without calling the callback.
     */
    public static boolean pingWithRetries(int maxTries, ProgressCallback progressCallback) {
        boolean isReachable =false;
        Runtime runtime = Runtime.getRuntime();
        for(int i=0;i<maxTries;i++) {
            try {
                Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
                int mExitValue = mIpAddrProcess.waitFor();
                mIpAddrProcess.destroy();
                if (mExitValue == 0) {
                    isReachable =true;
                    // Success always reports maxTries-1 as the last progress step, whatever try
                    // succeeded; with maxTries 5 and success on the second try, the callback sees
                    // 0 then 4.
                    progressCallback.onProgress(maxTries-1);
                    break;
                } else {
                    Thread.sleep(500);

                    // A failed try reports its index i only after the pause.
                    progressCallback.onProgress(i);
                }
            } catch (IOException e) {
                // A failed exec skips both the pause and the progress call and goes straight to
                // the next try.
                e.printStackTrace();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops trying, returning whatever
                // was found so far.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return isReachable;
    }

    public static boolean isHostReachable(Context ctx, String host) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            // Unlike isNetworkConnected, a network that is only connecting is not enough here.
            if (info != null && info.isConnected()) {
                try {
                    // Name lookup may itself block; isReachable then waits up to 3000 ms. Any
                    // IOException, including an unknown host, ends in false.
                    return InetAddress.getByName(host).isReachable(3000);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * The realm log gets only the message, and only when debugEnabled is set. Timber
     * always gets the message and args.
     */
    public static void logDebug(String msg, Object... args) {

        if (debugEnabled) {
            RealmLogger.logInfo("DEBUG", msg);
        }
        Timber.d(msg, args);
    }

    public static void logException(String logTag, String realmMsg, Throwable throwable, Object... args) {
        // logTag goes only to the realm log. The realm log stores realmMsg unformatted, while
        // Timber formats it with args.
        RealmLogger.logErrorWithThrowable(throwable, logTag, realmMsg);
        Timber.e(throwable, realmMsg, args);
    }

    public static void logInfo(String logTag, String realmMsg, Object... args) {
        RealmLogger.logInfo(logTag, realmMsg);
        Timber.i(realmMsg, args);
    }

    public static void logWarning(String logTag, String realmMsg, Throwable throwable, Object... args) {
        // Same split as logException, at warning level; the throwable goes to both logs.
        RealmLogger.logWarningWithThrowable(throwable, logTag, realmMsg);
        Timber.w(throwable, realmMsg, args);
    }

    public static void logError(String logTag, String realmMsg, Object... args) {
        // No throwable here, so only the tag and message reach the realm log.
        RealmLogger.logError(logTag, realmMsg);
        Timber.e(realmMsg, args);
    }

    /**
     * Hashes the UTF-8 bytes of str and returns 64 lowercase hex characters. A null str throws
     * when its bytes are read.
     */
    public static String sha256Hex(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest crypt = MessageDigest.getInstance("SHA-256");
        crypt.reset();
        byte[] sha256Bytes = crypt.digest(str.getBytes("UTF-8"));


        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < sha256Bytes.length; i++) {
            // Masking with 0xff makes negative bytes positive, and adding 0x100 forces three hex
            // digits, so dropping the first keeps a leading zero: 0x0a gives 266, "10a", then
            // "0a", and -1 gives 511, "1ff", then "ff".
            buf.append(Integer.toString((sha256Bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return buf.toString();
    }
}
