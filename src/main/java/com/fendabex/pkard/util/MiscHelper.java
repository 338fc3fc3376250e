/*
 * Static helpers used across the app: copying and reading files, assets and streams into strings
 * or bytes; saving downloaded or data-URL content into public external storage under a unique name
 * kept inside the target folder; reading and writing nested Map/JSONObject values by "|"-separated
 * key paths; splitting alias strings; hex formatting of bytes; and HTML-style escaping of PKBuffer
 * text. Most methods stand alone, but some share helpers: trimString (JS array parsing, attachment
 * names), readFully (JSON stream parsing, saveDataTo), isInsideFolder (both save methods) and
 * convertToUTF8 (both escaping methods). Many helpers report failure by returning null, "" or
 * false rather than throwing.
 */
package com.fendabex.pkard.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Patterns;
import android.webkit.WebResourceResponse;

import com.fendabex.pkard.sdk.jws.Jws;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64Encoder;

public class MiscHelper {

    /**
     * Tag for the Log calls in this class; the two escaping methods log with an empty tag instead.
     */
    private static final String LOG_TAG = "MiscHelper";
	
    //
    // file utils
    //

    public static void copyFile(File src, File dst) throws IOException {
        // Copies the whole source, from position 0 for size() bytes, channel to channel; opening
        // the destination with FileOutputStream replaces any existing content, and both channels
        // are closed in the finally block.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    //
    // site certificate assertion bit helpers
    //
    public static int SITE_CERT_ASSERT_TRUE(int a)
    {
        // Packed assertion layout: the low 16 bits hold the "assert true" flags and the high 16
        // bits the "assert false" flags; this returns the low half.
        return (a & 0xFFFF);
    }

    public static int SITE_CERT_ASSERT_FALSE(int a)
    {
        // Shifts the high half down and masks it so a set sign bit does not spread into the
        // result, e.g. 0x00030005 gives 3.
        return ((a >> 16) & 0xFFFF);
    }

    public static int SITE_CERT_ASSERTION(int a, int b)
    {
        // Builds a packed value from the low 16 bits of a (true flags) and of b (false flags),
        // e.g. a=0x5, b=0x3 gives 0x00030005.
        return (SITE_CERT_ASSERT_TRUE(a))| ((SITE_CERT_ASSERT_TRUE(b)) << 16);
    }

    //  Returns TRUE only if all bits set in a are also set in b.  Useful for checking a value against multiple bitwise flags.
    public static boolean SITE_CERT_ASSERT(int a, int b)
    {
        // Checks each half separately, e.g. a=0x00010004 against b=0x00030005: true half 4&5=4
        // matches, false half 1&3=1 matches, so the result is true.
        return (SITE_CERT_ASSERT_TRUE(a) & SITE_CERT_ASSERT_TRUE(b)) == SITE_CERT_ASSERT_TRUE(a) &&
                (SITE_CERT_ASSERT_FALSE(a) & SITE_CERT_ASSERT_FALSE(b)) == SITE_CERT_ASSERT_FALSE(a);
    }

    /**
     * Three-way comparison, e.g. compareLongs(1, 2) gives PKOrderedAscending and compareLongs(2,
     * 1) gives PKOrderedDescending.
     */
    public static PKComparisonResult compareLongs(long first, long second)
    {
        if (first == second)
            return PKComparisonResult.PKOrderedSame;
        if (first < second)
            return PKComparisonResult.PKOrderedAscending;
        return PKComparisonResult.PKOrderedDescending;
    }

    /**
     * Reads the first two bytes of p as one hex byte into pk.param and returns the rest of the
     * string, so p must encode to at least two bytes; e.g. "1Fabc" stores 0x1F (31) and returns
     * "abc".
     */
    public static String gethex(String p, PKByte pk)
    {
        int ret = 0;
        byte[] b = p.getBytes();

        if (b[0] >= '0' && b[0] <= '9')
            ret = b[0] - '0';
        else if (b[0] >= 'a' && b[0] <= 'f')
            ret = (b[0] - 'a') + 10;
        else if (b[0] >= 'A' && b[0] <= 'F')
            ret = (b[0] - 'A') + 10;

        // First digit becomes the high nibble, e.g. '1' gives 16.
        int high = ret << 4;

        if (b[1] >= '0' && b[1] <= '9')
            ret = b[1] - '0';
        else if (b[1] >= 'a' && b[1] <= 'f')
            ret = (b[1] - 'a') + 10;
        else if (b[1] >= 'A' && b[1] <= 'F')
            ret = (b[1] - 'A') + 10;

        // Joins high and low nibbles, e.g. 16 | 15 = 31, and narrows the result to a byte.
        pk.param = (byte) ((ret | high) & 0xff);
        // Decodes the bytes after the two digit bytes with the platform charset.
        return new String(b, 2, b.length - 2);
    }

    public static String convertToUTF8(String s)
    {
        try {
            // Encodes to UTF-8 and then reads each byte back as one ISO-8859-1 char, so the result
            // has one char per UTF-8 byte (e.g. "é" becomes two chars) and getBytes("ISO-8859-1")
            // restores the exact bytes; any exception gives null.
            return new String(s.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception e) {

        }

        return null;
    }

    public static ArrayList<String> convertJSArrayToStringArrayList(String t)
    {
        if (t == null)
            return null;

        // trimString strips the given char and control chars from both ends, so this turns
        // ["a","b"] into "a","b" before the split.
        t = MiscHelper.trimString(t, '[');
        t = MiscHelper.trimString(t, ']');

        // Pattern.quote makes the comma a literal split pattern; every comma splits, with no
        // regard to quoting.
        String [] arStr = t.split(Pattern.quote(","));
        ArrayList<String> strs = new ArrayList<String>();
        for (String s : arStr) {
            // Removes the surrounding quotes from each piece, so ["a","b"] yields a and b.
            strs.add(MiscHelper.trimString(s, '"'));
        }

        return strs;
    }

	public static int parseColor(float cRed, float cGreen, float cBlue, float cAlpha) {
        int retVal = 0;
        try {
            // Color.parseColor expects #AARRGGBB, so alpha is formatted first; e.g. (255, 0, 0,
            // 255) gives "#ffff0000", opaque red. A rounded channel outside 0–255 does not give
            // two hex digits, parsing fails and 0 is returned.
            retVal = Color.parseColor(String.format("#%02x%02x%02x%02x", Math.round(cAlpha), Math.round(cRed), Math.round(cGreen), Math.round(cBlue)));
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to parse color: " + e.getLocalizedMessage());
        }

        return retVal;
	}

    public static void showDialog(final Context context, String title, String message)
    {
        // A null context shows nothing.
        if (context == null)
            return;

        // Empty or null title and message are replaced with placeholder text so the dialog never
        // shows blank.
        if (title == null || title.length() <= 0)
            title = "No title passed";

        if (message == null || message.length() <= 0)
            message = "No message passed";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // The listener does nothing; pressing the positive button of an AlertDialog dismisses it.
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null when jsonString does not parse as a JSON array; getString coerces non-string
     * elements to text.
     */
    public static ArrayList<String> stringArrayFromJSONStringArray(String jsonString) {
        ArrayList<String> items = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            // The list is created only after parsing succeeds, so a parse failure leaves items
            // null.
            items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add((jsonArray.getString(i)));
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        }

        return items;
    }

    //
    // helper functions
    //
    public static Map<String, Object> loadMapFromJSONObject(Context context, String data) {
        // Copies only the top-level entries; nested objects and arrays stay as JSONObject or
        // JSONArray values, which getObjectForPath can descend into. Any parse failure returns
        // null.
        HashMap<String, Object> hashdata = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                hashdata.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return hashdata;
    }

    public static String readTextFromAsset(Context context, String asset) {
        try {
            // Reads the asset in one read into a buffer sized by available() and decodes it with
            // the platform charset; any failure gives null.
            InputStream fp = null;
            fp = context.getAssets().open(asset);

            int size = fp.available();
            byte[] buffer = new byte[size];
            fp.read(buffer);
            String str = new String(buffer);
            fp.close();
            return str;
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes only the buffer's valid region (length() bytes of mAllocated from mStart), replacing
     * the file's content. Returns false for null arguments, an empty buffer, or a write failure.
     */
    public static boolean createFileAtPath(File atFile, PKBuffer pKBuffer) {
        if (atFile == null || pKBuffer == null)
            return false;
        if (pKBuffer.length() == 0)
            return false;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            fos = new FileOutputStream(atFile);
            fos.write(pKBuffer.mAllocated, pKBuffer.mStart, pKBuffer.length());
            result = true;
        } catch (IOException e) {
            Log.d(LOG_TAG, "Failed to createFileAtPath() - " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {

            }
        }

        return result;
    }

    public static String readTextFromFile(File file) {
        // File.canRead is false for a missing file too, so missing, unreadable, empty and failed
        // reads all give "".
        if (!file.canRead()) {
            return "";
        }
        try {
            InputStream targetStream = new FileInputStream(file);
            int size = targetStream.available();
            byte[] buffer = new byte[size];
            targetStream.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same one-read approach as readTextFromAsset, but failures give "" instead of null.
     */
    public static String readTextFromRawResource(Context context, int rawResourceID) {
        try {
            InputStream fp = null;
            fp = context.getResources().openRawResource(rawResourceID);

            int size = fp.available();
            byte[] buffer = new byte[size];
            fp.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Joins with File.separator unless path1 already ends with it, e.g. ("a", "b") and ("a/", "b")
     * both give "a/b"; a null or empty path1 or a null path2 gives null.
     */
    public static String stringByAppendingPathComponent(String path1, String path2) {
        StringBuilder s = null;

        if (path1 == null || path1.length() == 0 || path1.length() == 0)
            return null;

        if (path2 == null)
            return null;

        s = new StringBuilder();
        s.append(path1);
        String sep = File.separator;

        // lastIndexOf equals length-1 exactly when the last character is the separator.
        if (path1.lastIndexOf(sep) != path1.length() - 1)
            s.append(sep);
        s.append(path2);

        return s.toString();
    }

    /**
     * Replaces the primary clip with a plain-text clip carrying the given label.
     */
    public static void setClipboardText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Compares size bytes starting at each offset, e.g. {1,2,3} from 1 against {2,3} from 0 with
     * size 2 is true. A range that runs past either array's end gives false, and size 0 gives
     * true.
     */
    public static boolean equals(byte[] s1, int s1Offset, byte[] s2, int s2Offset, int size) {
        if (s1Offset + size > s1.length || s2Offset + size > s2.length) {
            return false;
        }

        // When size covers both whole arrays from offset 0, they are compared in one call.
        if (s1.length == s2.length && s1Offset == 0 && s2Offset == 0 && size == s1.length) {
            return Arrays.equals(s1, s2);
        }

        // Both offsets advance together, so byte s1Offset+s is compared with byte s2Offset+s.
        for (int s = 0; s < size; s++) {
            if (s1[s1Offset] != s2[s2Offset]) {
                return false;
            }
            s1Offset++;
            s2Offset++;
        }
        return true;
    }

    public static URI appendUri(String uri, String appendedQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);

        String newQuery = oldUri.getQuery();
        if (newQuery == null) {
            newQuery = appendedQuery;
        } else {
            newQuery += "&" + appendedQuery;
        }

        return new URI(oldUri.getScheme(), oldUri.getAuthority(),
                oldUri.getPath(), newQuery, oldUri.getFragment());
    }

    /**
     * Gives 0 when the app's own package info cannot be found.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(LOG_TAG, "android:versionCode not found!");
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {

        // "N/A" is returned when the package lookup fails.
        String versionName = "N/A";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(LOG_TAG, "android:versionName not found!");
        }

        return versionName;
    }

    /**
     * Alias format is "name|token"; each entry keeps the part before the first "|", e.g.
     * "ET-abc|tok" becomes "ET-abc", and entries without "|" are kept whole.
     */
    public static ArrayList<String> getDecodedAliasFromAliasArray(ArrayList<String> alias) {
        ArrayList<String> retVal = new ArrayList<String>();

        for (String a : alias) {
            if (a.contains("|")) {
                String [] arAlias = a.split("\\|");
                a = arAlias[0];
                retVal.add(a);
            } else {
                retVal.add(a);
            }
        }
        return retVal;
    }

    /**
     * Single-alias form of the above; null in gives null out.
     */
    public static String getDecodedAliasFromAlias(String alias) {
        if (alias == null)
            return null;
        String s = alias;
        if (s.contains("|")) {
            String ar [] = s.split("\\|");
            s = ar[0];
        }

        return s;
    }

    /**
     * Like getDecodedAliasFromAlias, then drops an "ET-" prefix by cutting after the first "-",
     * e.g. "ET-Card|tok" gives "Card".
     */
    public static String getDisplayNameFromAlias(String alias) {
        if (alias == null)
            return null;
        String s = alias;
        if (s.contains("|")) {
            String ar [] = s.split("\\|");
            s = ar[0];
        }

        if (s.startsWith("ET-")) {
            s = s.substring(s.indexOf("-") + 1);
        }

        return s;
    }

    /**
     * Returns the second "|"-separated piece, e.g. "a|b|c" gives "b"; null when the alias has no
     * "|".
     */
    public static String getTokenNameFromAlias(String alias) {
        if (alias == null)
            return null;
        String tk = null;
        if (alias.contains("|")) {
            String ar [] = alias.split("\\|");
            tk = ar[1];
        }

        return tk;
    }

    /**
     * Instance method, unlike the rest. A Double is truncated (3.9 gives 3); any other type gives
     * -1, the same as a real value of -1.
     */
    public int getIntFromDoubleOrInteger(Object obj) {
        if (obj instanceof Double) {
            return ((Double) obj).intValue();
        } else if (obj instanceof Integer) {
            return (Integer) obj;
        }

        return -1;
    }

    /**
     * Reads the file named by the path in one read into a buffer sized by the file length, decodes
     * it as UTF-8 and parses a JSONObject; a null path, an I/O error or bad JSON gives null.
     */
    public static JSONObject getJSONOBjectFromFile(String file) {
        JSONObject o = null;
        try {
            if (file == null)
                return o;
            File fl = new File(file);
            String js = null;
            FileInputStream fis = new FileInputStream(fl);
            int size = fis.available();
            byte[] buffer = new byte[(int)fl.length()];
            fis.read(buffer);
            fis.close();
            js = new String(buffer, "UTF-8");
            o = new JSONObject(js);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public static JSONObject getJSONOBjectFromInputStream(InputStream in) {
        JSONObject o = null;
        try {
            if (in == null)
                return o;
            // readFully reads to the end and closes the stream, so the caller cannot reuse in
            // afterwards.
            String js = new String(readFully(in, -1), "UTF-8");
            o = new JSONObject(js);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Path format
     * {Key1}
     * or
     * {Key1|Key2}
     *
     * Returns null if a key along the path does not exist.
     */
    @SuppressWarnings({"CollectionIncompatibleType", "SuspiciousMethodCalls"})
    public static Object getObjectForPath(Object root, String path) {
        // Null path or root gives null.
        if (path == null || root == null)
            return null;
        Object obj = null, lastObj = null;
        try {
            // The first key is looked up in a Map root; for a Map.Entry root the entry's value is
            // taken and the first key is not checked. Later keys are looked up in JSONObject or
            // Map values, e.g. root {"a": {"b": 1}} with "a|b" gives 1.
            String[] keys = path.split(Pattern.quote("|"));
            for (int i = 0; i < keys.length; i++) {
                if (i == 0) {
                    if (root instanceof Map) {
                        obj = ((Map) root).get(keys[i]);
                    } else if (root instanceof java.util.Map.Entry) {
                        obj = ((Map.Entry) root).getValue();
                    }
                } else {
                    if (obj instanceof JSONObject) {
                        obj = ((JSONObject) obj).get(keys[i]);
                    } else if (obj instanceof ArrayList) {
                        // A non-empty list ends the walk and is returned itself, even if keys
                        // remain; an empty list gives null.
                        if (((ArrayList)obj).size() != 0)
                            break;
                        else
                            obj = null;
                    } else {
                        // Any value that is neither a JSONObject nor an ArrayList is treated as a
                        // Map; a cast failure goes to the catch block.
                        obj = ((Map) obj).get(keys[i]);
                    }
                }

                // A missing key, or a root that is neither Map nor Entry, stops the walk with
                // null.
                if (obj == null)
                    break;
                if (i == keys.length-1)
                    lastObj = obj;
            }
        }catch(Exception e) {
            Log.d(LOG_TAG,"Got an Exception:  "+e.getLocalizedMessage());
            // lastObj is set only after the final key resolves, which is the last step of the
            // loop, so an exception such as a missing JSONObject key leaves lastObj null and null
            // is returned.
            obj = lastObj;
        }
        return obj;
    }

    @SuppressWarnings({"CollectionIncompatibleType", "SuspiciousMethodCalls"})
    public static boolean setObjectForPath(Object root, Object object, String path) {
        // Returns true only when the final put succeeds. Intermediate steps follow
        // getObjectForPath but with no ArrayList case, and a missing intermediate key ends the
        // walk with false.
        if (path == null || root == null)
            return false;
        Object obj = null;
        boolean retVal = false;
        try {
            String[] keys = path.split(Pattern.quote("|"));
            for (int i = 0; i < keys.length; i++) {
                // The last key is written into the object that the keys before it reached (the
                // root for a one-key path), whether or not that key is there yet. So a path "A|B"
                // stores into A under "B".
                if (i == keys.length-1) {
                    Object parent = (i == 0) ? root : obj;
                    if (parent instanceof Map) {
                        // A Map parent is cast to HashMap, so another Map type throws
                        // ClassCastException, caught below, and false is returned.
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> map = (HashMap<String, Object>) parent;
                        map.put(keys[i], object);
                        retVal = true;
                    } else if (parent instanceof JSONObject) {
                        ((JSONObject) parent).put(keys[i], object);
                        retVal = true;
                    }
                    break;
                }
                if (i == 0) {
                    if (root instanceof Map) {
                        // A Map.Entry root contributes its value as the first step; with a one-key
                        // path the parent is the Entry itself, which is neither Map nor
                        // JSONObject, so nothing is stored.
                        obj = ((Map) root).get(keys[i]);
                    } else if (root instanceof java.util.Map.Entry) {
                        obj = ((Map.Entry) root).getValue();
                    }
                } else {
                    if (obj instanceof JSONObject) {
                        obj = ((JSONObject) obj).get(keys[i]);
                    } else {
                        obj = ((Map) obj).get(keys[i]);
                    }
                }

                if (obj == null)
                    break;
            }
        }catch(Exception e) {
            // Exceptions, such as a missing JSONObject key or a JSONObject.put rejecting the
            // value, leave retVal false.
            Log.d(LOG_TAG,"Got an Exception:  "+e.getLocalizedMessage());
        }
        return retVal;
    }

    /**
     * Creates a new array of the same component type and copies the first min(old, new) elements,
     * e.g. int[5] resized to 3 keeps three and resized to 8 pads with zeros. Running out of memory
     * gives null.
     */
    public static Object resizeArray (Object oldArray, int newSize) {
        Object newArray = null;
        try {
            int oldSize = Array.getLength(oldArray);
            Class elementType = oldArray.getClass().getComponentType();
            newArray = Array.newInstance(elementType, newSize);
            int preserveLength = Math.min(oldSize, newSize);
            if (preserveLength > 0)
                System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
        } catch (OutOfMemoryError e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        }

        return newArray;
    }

    public static char[] expandCharArray(char[] c, int len) {
        // len must be at least c.length or arraycopy throws; extra slots are left as '\0'.
        char[] n = new char[len];

        System.arraycopy(c, 0, n, 0, c.length);

        return n;
    }

    /**
     * Writes data (the base64 part after the first comma when decoding) into the public external
     * directory of directoryType, picking a name that does not exist yet; returns the file written
     * or null on any failure.
     */
    public static File saveDataFromUrlTo(String data, String urlFileName, String directoryType, boolean bBase64Decode) {
        File targetFile = null;

        if (data == null || urlFileName == null || directoryType == null)
            return null;

        File targetPath = Environment.getExternalStoragePublicDirectory(directoryType);

        targetFile = new File(targetPath, urlFileName);
        try {
            int i = 2;
            // A name with more than two dot-separated pieces has all but the last joined with the
            // dots removed, e.g. "a.b.png" gives base "ab" and extension "png"; two pieces split
            // directly.
            String [] fn_ex = urlFileName.split(Pattern.quote("."));
            String fileName = null;
            if (fn_ex.length > 2) {
                StringBuilder builder = new StringBuilder();
                for (int f = 0; f < fn_ex.length - 1; f++)
                    builder = builder.append(fn_ex[f]);
                fileName = builder.toString();
            } else
                fileName = fn_ex[0];
            String fileExtension = fn_ex[fn_ex.length - 1];

            // On a clash the counter is tried from 2 upward, e.g. "a.png" becomes "a_2.png", then
            // "a_3.png".
            while (targetFile.exists()) {
                targetFile = new File(targetPath, fileName + "_" + String.valueOf(i) + "." + fileExtension);
                i += 1;
            }
            // Canonical paths reject names that resolve outside the target folder, e.g.
            // "../x.png".
            if (!isInsideFolder(targetPath, targetFile)) {
                throw new IOException("Invalid file name: " + urlFileName);
            }
            byte[] dec = null;
            // Index of the first comma, e.g. after the "base64" marker of a data URL; with no
            // comma it is -1, so decoding starts at 0 and covers the whole string.
            int incr = data.indexOf(",");

            if (bBase64Decode) {
                try {
                    dec = data.getBytes();
                    // Decodes from just after the comma to the end of the string.
                    dec = Base64.decode(dec, incr+1, data.length()-(incr+1), Base64.DEFAULT);
                } catch (Exception e) {
                    dec = null;
                    Log.d(LOG_TAG, "failed to base64 decode", e);
                }
            } else
                dec = data.getBytes();

            if (dec == null) {
                throw new IOException("Failed to decode image!");
            }
            // false opens for overwrite, though the loop above has already chosen a name that does
            // not exist.
            FileOutputStream fos =
                    new FileOutputStream(targetFile, false);
            fos.write(dec);
            fos.close();
            Log.i(LOG_TAG, "Data Saved to '" + targetFile.getAbsolutePath() + "'...");
        } catch(IOException e) {
            Log.e(LOG_TAG, "Could not write file '" + targetFile.getAbsolutePath() + "'..." + e.getMessage());
            return null;
        }
        return targetFile;
    }

    /**
     * Same naming and folder check as saveDataFromUrlTo, but the content comes from a stream and
     * decoding is base64url through Jws.
     */
    public static File saveDataTo(InputStream input, String urlFileName, String directoryType, boolean bBase64Decode) {
        File targetFile = null;

        if (input == null || urlFileName == null || directoryType == null)
            return null;

        File targetPath = Environment.getExternalStoragePublicDirectory(directoryType);

        targetFile = new File(targetPath, urlFileName);
        try {
            int i = 2;
            String [] fn_ex = urlFileName.split(Pattern.quote("."));
            String fileName = null;
            if (fn_ex.length > 2) {
                StringBuilder builder = new StringBuilder();
                for (int f = 0; f < fn_ex.length - 1; f++)
                    builder = builder.append(fn_ex[f]);
                fileName = builder.toString();
            } else
                fileName = fn_ex[0];
            String fileExtension = fn_ex[fn_ex.length - 1];

            while (targetFile.exists()) {
                targetFile = new File(targetPath, fileName + "_" + String.valueOf(i) + "." + fileExtension);
                i += 1;
            }
            if (!isInsideFolder(targetPath, targetFile)) {
                throw new IOException("Invalid file name: " + urlFileName);
            }
            // readFully reads to the end and closes input.
            byte[] buffer = readFully(input, -1);

            PKBuffer dec = null;
            PKBuffer src = null;
            try {
                src = new PKBuffer(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (bBase64Decode)
                dec = Jws.base64urldecode(src.toString());
            FileOutputStream fos =
                    new FileOutputStream(targetFile, false);
            // Writes the decoded region when decoding gave a result, otherwise the raw bytes read
            // from the stream.
            if (dec != null)
                fos.write(dec.mAllocated, dec.mStart, dec.length());
            else
                fos.write(buffer);
            fos.close();
            Log.i(LOG_TAG, "Data Saved to '" + targetFile.getAbsolutePath() + "'...");
        } catch(IOException e) {
            Log.e(LOG_TAG, "Could not write file '" + targetFile.getAbsolutePath() + "'..." + e.getMessage());
            return null;
        }
        return targetFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling from matching, e.g. base "/d/Download" does not accept "/d/Download2/a".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    public static String getAttachmentFileNameFromWebResourceResponse(WebResourceResponse r) {
        // Needs a Content-Disposition header containing "attachment" that splits into exactly two
        // ";" parts, such as attachment; filename="a.pdf". Anything else gives null.
        Map<String, String> headers = r.getResponseHeaders();
        if (headers == null)
            return null;
        if (!headers.containsKey("Content-Disposition"))
            return null;

        String disposition = headers.get("Content-Disposition");
        if (!disposition.contains("attachment"))
            return null;

        String com [] = disposition.split(";");
        // A header with extra parameters, e.g. a third filename* part, has more than two parts and
        // gives null.
        if (com.length != 2)
            return null;

        // Takes the filename value that follows "=", without the quotes around it if it has them.
        // Example: ` filename="a.pdf"` and ` filename=a.pdf` both give a.pdf.
        int s = com[1].lastIndexOf("=")+1;
        return trimString(com[1].substring(s).trim(), '"');
    }

    public static String getFileExtensionFromUrlString(String url) {
        String fileExtension = null;

        if(url.lastIndexOf(".") != -1) {
            fileExtension = url.substring(url.lastIndexOf(".") + 1);
            if (fileExtension.length() > 15)
                return null;
        }

        if (fileExtension != null)
           return fileExtension.toLowerCase();
        return fileExtension;
    }

    public static String getFileNameFromUrl(URL url) {
        try {
            return URLDecoder.decode(new File(url.getPath().toString()).getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getFileNameFromUrlString(String url) {
        try {
            // A malformed URL gives "".
            return getFileNameFromUrl(new URL(url));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the file in 4096-byte chunks until end of file; a missing file or read error gives
     * null, and the stream is closed in the finally block.
     */
    public static byte[] readDataToEndOfFile(File file) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        Log.d(LOG_TAG, "reading bytes from: " + file.getPath());
        InputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(file));
            byte[] chunk = new byte[4096];
            int count;
            while ((count = inStream.read(chunk, 0, chunk.length)) != -1) {
                byteStream.write(chunk, 0, count);
            }
            Log.d(LOG_TAG, "read ok: " + file.getPath());
            byteStream.flush();
            return byteStream.toByteArray();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            if (inStream != null) {
                try { inStream.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * A length of -1 means the size is unknown.
     */
    public static synchronized byte[] readFully(InputStream input, int length)
            throws IOException {
        return readFully(input, length, false);
    }

    /**
     * length is only the initial buffer capacity (negative becomes 4096); the stream is always
     * read to end of file and then closed, even on success. Read errors give null, and
     * OutOfMemoryError gives null unless rethrowOOM is set. Being static synchronized, all calls
     * share one class lock.
     */
    public static synchronized byte[] readFully(InputStream input, int length, boolean rethrowOOM)
            throws IOException, OutOfMemoryError {
        if (input == null) {
            throw new IllegalArgumentException("input stream can not be null");
        }
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("length is too large to buffer in memory");
        }
        try {
            if (length < 0 || length > Integer.MAX_VALUE) {
                length = 4096;
            }
            final ByteArrayBuffer buffer = new ByteArrayBuffer(length);
            final byte[] data = new byte[4096];
            // length is reused here as the byte count of each read.
            while ((length = input.read(data)) != -1) {
                buffer.append(data, 0, length);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            Log.d(LOG_TAG, "read error", e);
            return null;
        } catch (OutOfMemoryError e){
            if (rethrowOOM)
                throw e;
            return null;
        } finally {
            // Closing here means callers must not use the stream afterwards; an IOException from
            // close propagates to the caller.
            input.close();
        }
    }

    /**
     * Strips from both ends any char below a space and any c, keeping spaces, e.g.
     * trimString("\"abc\"", '"') gives abc and trimString("[[x]", '[') gives "x]". When nothing is
     * stripped, s itself is returned, including for "".
     */
    public static String trimString(String s, char c)
    {
        int len = s.length() - 1;
        int st = 0;

        while (st <= len && (s.charAt(st) < ' ' || s.charAt(st) == c)) {
            st++;
        }

        while (len >= st && (s.charAt(len) < ' ' || s.charAt(len) == c)) {
            len--;
        }

        return ((st > 0) || (len < s.length() - 1)) ? s.substring(st, len + 1) : s;
    }

    /**
     * Hashes the file in 32 KB chunks and returns lowercase hex; an unavailable algorithm, a read
     * error or a null f gives "".
     */
    public static String sha256(File f) {
        MessageDigest digest;
        StringBuffer hexString;
        try {
            digest = MessageDigest.getInstance("SHA256");
            InputStream fiStream = new FileInputStream(f);
            byte[] buffer = new byte[32768];
            int read;
            while ((read = fiStream.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            byte[] hash = digest.digest();
            hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking turns the signed byte into 0..255, and a single digit is zero-padded,
                // e.g. 0x0a gives "0a".
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * The loop runs from start to index end, exclusive, e.g. {0x0a, 0xff, 0x01} with start 0 and
     * end 3 gives "0a ff 01"; %02x prints a negative byte as its unsigned two digits.
     */
    public static String bytesToString(byte[] bytesValue, int start, int end) {

        if (bytesValue == null) return null;
        if (start < 0 || start >= bytesValue.length) return null;
        if (start + end > bytesValue.length) return null;

        StringBuilder sb = new StringBuilder();

        int i;
        int len = end;
        for (i = start; i < len; i++) {
            sb.append(String.format("%02x", bytesValue[i]));
            if (i != (len - 1)) sb.append(" ");
        }
        return sb.toString();

    }
    /**
     * Same walk as bytesToString with a "0x" prefix, e.g. "0x0a 0xff 0x01".
     */
    public static String bytesToHexString(byte[] bytesValue, int start, int end) {

        if (bytesValue == null) return null;
        if (start < 0 || start >= bytesValue.length) return null;
        if (start + end > bytesValue.length) return null;

        StringBuilder sb = new StringBuilder();

        int i;
        int len = end;
        for (i = start; i < len; i++) {
            sb.append(String.format("0x%02x", bytesValue[i]));
            if (i != (len - 1)) sb.append(" ");
        }
        return sb.toString();

    }

    /**
     * Groups four bytes per word with spaces between groups, e.g. six bytes aa..ff give "aabbccdd
     * eeff" and eight bytes give two words with no trailing space.
     */
    public static String bytesToOctetString(byte[] bytesValue, int start, int end) {

        if (bytesValue == null) return null;
        if (start < 0 || start >= bytesValue.length) return null;
        if (start + end > bytesValue.length) return null;

        StringBuilder sb = new StringBuilder();

        int i;
        int len = end;
        for (i = start; i < len; ) {
            // More than four bytes left: a full group followed by a separator.
            if ((len - i) > 4) {
                sb.append(String.format("%02x%02x%02x%02x", bytesValue[i], bytesValue[i + 1], bytesValue[i + 2], bytesValue[i + 3]));
                i += 4;
                sb.append(" ");
            } else if ((len - i) == 4) {
                sb.append(String.format("%02x%02x%02x%02x", bytesValue[i], bytesValue[i + 1], bytesValue[i + 2], bytesValue[i + 3]));
                i += 4;
            } else {
                // One to three bytes left are appended with no separator before the loop ends.
                int remaining = len - i;
                for (int x = 0; x < remaining; x++) {
                    sb.append(String.format("%02x", bytesValue[i + x]));
                }
                i += remaining;
            }
        }
        return sb.toString();
    }

    /**
     * Splits the millisecond difference into days, hours, minutes and seconds, dropping leftover
     * milliseconds, e.g. 90061000 ms gives "1 days, 1 hours, 1 minutes, 1 seconds" plus a line
     * separator. An endDate before startDate gives negative parts.
     */
    public static String getDifferenceString(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        // Prints the inputs and the raw difference to standard output.
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        return String.format(Locale.getDefault(), "%d days, %d hours, %d minutes, %d seconds%n",
                elapsedDays,
                elapsedHours, elapsedMinutes, elapsedSeconds);
    }

    public static String lastPathComponent(String urlPath) {

        // Returns the text after the last "/", e.g. "a/b.png" gives "b.png"; no slash, a slash
        // only at index 0, or a trailing slash gives null.
        int idx = urlPath.lastIndexOf('/');
        if (idx > 0 && idx < urlPath.length() - 1) {
            return urlPath.substring(idx + 1);
        }
        return null;
    }

    public static String pathExtension(String urlPath) {
        // Returns the lowercased text after the last ".", e.g. "a/B.PNG" gives "png"; no dot, a
        // dot at index 0 (".bashrc") or a trailing dot gives null.
        int idx = urlPath.lastIndexOf('.');
        if (idx > 0 && idx < (urlPath.length() - 1)) {
            return urlPath.substring(idx + 1).toLowerCase();
        }
        return null;
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be deleted; the first
     * failure stops the walk and returns false, leaving the remaining entries in place. A plain
     * file is simply deleted.
     */
    public static boolean deleteFolder(File folder) {
        if(folder.isDirectory()){
            String[] children = folder.list();
            for(int i=0; i<children.length; i++) {
                if (!deleteFolder(new File(folder, children[i])))
                    return false;
            }
        }
        return (folder.delete());
    }

    public static boolean isValidEmailFormat(CharSequence value) {
        // matches() requires the whole value to fit Android's email pattern, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Keeps, in order, the strings containing sfilter (case-sensitive); an empty filter keeps all
     * of them.
     */
    public static ArrayList<String> filterBy(String sfilter, String [] strings)
    {
        ArrayList<String> ret = new ArrayList<String>();
        for (String s : strings) {
            if (s.contains(sfilter))
                ret.add(s);
        }

        return ret;
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Returns the "_display_name" column of the first row, a display name rather than a
            // file-system path; the cursor is closed in the finally block.
            String[] proj = { "_display_name" };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_display_name");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Public mutable flag shared through the class; nothing shown here reads or writes it.
     */
    public static Boolean bFromFileChooser = false;

    public static String convertX509ToPem(X509Certificate x509) {
        StringBuilder s = new StringBuilder();

        try {
            // Base64-encodes the certificate's DER bytes without line breaks, then wraps them in
            // 64-character lines between the PEM markers; an encoding failure gives null.
            Base64Encoder e = new Base64Encoder();
            byte[] inbuf = x509.getEncoded();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            e.encode(inbuf, 0, inbuf.length, out);
            String b64Str = new String(out.toByteArray());
            String pemStr = b64Str;
            s.append("-----BEGIN CERTIFICATE-----\n");
            int offset = 0;
            final int lineLen = 64;
            int len = pemStr.length();
            int incr;
            // incr is the count of characters left, capped at 64, e.g. 1500 characters give 23
            // full lines and one 28-character line; offset still advances by 64 after the short
            // line, which ends the loop.
            while (( (incr= (len-offset)) > 0)) {
                if (incr >= lineLen)
                    incr = lineLen;
                s.append(pemStr, offset, (offset+incr));
                s.append("\n");
                offset += lineLen;
            }
            s.append("-----END CERTIFICATE-----\n");
        } catch (IOException e) {
            return null;
        } catch (CertificateEncodingException e) {
            return null;
        }

        return s.toString();
    }

    public static PKBuffer addPercentEscapesHeaderOnly(PKBuffer source) {
        // Works on the one-char-per-UTF-8-byte form from convertToUTF8, so splitting by index
        // cannot cut a multi-byte character in half.
        String s = convertToUTF8(source.toString());

        // The escaped header ends at the first "------=" marker. When that marker is missing it
        // ends at the first blank line, and without one it is the whole text. Everything from
        // that point on is copied unchanged.
        int idx = s.indexOf("------=");
        if (idx == -1)
            idx = s.indexOf("\r\n\r\n");
        if (idx == -1)
            idx = s.length();

        // Only the header goes through the String overload of addPercentEscapes, e.g.
        // "a&b\r\n\r\nc&d" becomes "a&amp;b\r\n\r\nc&d".
        String nps_sub0 = addPercentEscapes(s.substring(0, idx));
        String nps = nps_sub0 + s.substring(idx);

        try {
            // ISO-8859-1 turns each char back into one byte; failure gives null.
            return new PKBuffer(nps.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            Log.d("", e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Escapes "&", "<" and ">" as HTML entities, working on the UTF-8 byte form of the buffer's
     * text; failure gives null.
     */
    public static PKBuffer addPercentEscapes(PKBuffer source) {
        String sourceStr = convertToUTF8(source.toString());
        PKRange range = PKRange.PKMakeRange(0, sourceStr.length() );
        // Escapes each bare "&" as "&amp;" but leaves any "&amp;" already present alone, so
        // running this more than once does not double-escape.
        while (range.length > 0) {
            // Searches only within range; a zero-length result means no "&" is left. E.g.
            // "a&b&amp;": the "&" at 1 becomes "&amp;", the next search starts at 5 and finds the
            // existing "&amp;" at 7, which is skipped.
            range = PKString.rangeOfString("&", sourceStr, PKString.PKLiteralSearch, range);
            if ( range.length == 0 )
                break;
            PKRange amp = PKRange.PKCopyRange(range);
            // Window of up to five characters starting at the "&".
            amp.length = Math.min(5, sourceStr.length() - amp.location);

            String sub = PKString.substringWithRange(sourceStr, amp );

            // Compares the five characters from the "&" with "&amp;". Near the end of the string
            // fewer are left, and those cannot be "&amp;".
            if ( sub  != null &&  sub.equals("&amp;") )
            {
                // Skips the whole existing "&amp;" and searches the rest.
                range.location += 5;
                range.length = sourceStr.length() - range.location;
            }
            else
            {
                sourceStr = PKString.replaceCharactersInRange(sourceStr, range, "&amp;");
                // Skips past the inserted "&amp;". range.location still points at the "&", so
                // adding 4 lands on the ";" and the next search starts there.
                range.location += 4;
                // The string grew by four characters, so the remaining length is recomputed from
                // the new size.
                range.length = sourceStr.length() - range.location;
            }
        }

        range = PKRange.PKMakeRange(0, sourceStr.length() );
        // "<" and ">" are replaced only after the "&" pass. Doing it the other way would turn the
        // "&" of "&lt;" into "&amp;lt;".
        sourceStr = PKString.replaceOccurrencesOfString(sourceStr, "<", "&lt;", PKString.PKLiteralSearch, range);
        // Uses a new range because the "<" replacement may have lengthened the string.
        sourceStr = PKString.replaceOccurrencesOfString(sourceStr, ">", "&gt;", PKString.PKLiteralSearch, PKRange.PKMakeRange(0, sourceStr.length()));

        try {
            // sourceStr already holds one char per UTF-8 byte, so it is stored byte for byte.
            return new PKBuffer(sourceStr.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            Log.d("", e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Wraps the text in a PKBuffer, escapes it and returns the text; when escaping fails or gives
     * null, the source is returned unchanged (null stays null).
     */
    public static String addPercentEscapes(String source) {
        try {
            PKBuffer buffer = new PKBuffer(source);
            buffer = addPercentEscapes(buffer);
            if (buffer != null)
                return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (source == null) ? null : source;
    }

    public static String InsertAtTagLoc(byte[] buffer, String tag, String toInsert)
            throws IOException
    {
        // Lowercases a copy only for the search, so the tag is found case-insensitively while the
        // original-case text is the one spliced.
        String input = new String(buffer).toLowerCase(Locale.getDefault());
        String tagStart = "<" + tag.toLowerCase(Locale.getDefault());
        // Matches "<" plus the tag as a prefix, so "head" also matches "<header".
        int loc = input.indexOf(tagStart);
        if (loc == -1)
        {
            throw new IOException("tag not found: " + tag);
        }
        // Finds the first ">" after the tag name and inserts just past it, e.g.
        // "<html><HEAD><title>" with tag "head" and "X" gives "<html><HEAD>X<title>". With no ">"
        // indexOf gives -1, so nextTag is 0 and the text is inserted at the start.
        int nextTag = input.indexOf(">", (loc + tag.length() + 1)) + 1;

        input = new String(buffer);
        String output = input.substring(0, nextTag) + toInsert + input.substring(nextTag);

        return output;
    }
}
