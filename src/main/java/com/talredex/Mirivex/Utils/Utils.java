package com.talredex.Mirivex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: feed URLs, the main screen for the chosen UI, the images that
 * the resource zip overrides, and row drawables.
 */
public class Utils {

    /**
     * Where a row sits in its group. getGradientRoundRect uses it to choose which corners are
     * rounded.
     */
    public enum RowType {TOPROW, MIDDLEROW, BOTTOMROW, SINGLEROW}

    /** Size of the images in a list row. */
    public interface ImageConfig {
        int getWidth();

        int getHeight();

        boolean isFixAspect();
    }

    /** Main screen class of each UI kind a config can name. */
    private static final String CURVE_UI = "com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen";
    private static final String COVERFLOW_UI = "com.talredex.Mirivex.UI.CoverFlow.CoverflowSlide.CoverflowSlideMainScreen";
    private static final String CURVESLIDE_UI = "com.talredex.Mirivex.UI.CurveSlide.CurveSlide.CurveSlideUiMainScreen";

    /**
     * True only when external storage is mounted read-write. Read-only storage counts as not
     * accessible.
     */
    public static boolean isSDCardAccessible() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String buildFeedUrl(Context context, int feedRes) {
        return buildFeedUrl(context, feedRes, new ArrayList<NameValuePair>());
    }

    public static String buildFeedUrl(Context context, int feedRes, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        // Parameters follow the map's iteration order.
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new com.talredex.Mirivex.FeedDownloader.BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return buildFeedUrl(context, feedRes, pairs);
    }

    /** baseFeedUrl + feed_version + "/" + feed + "?i=" + instanceName, then the given parameters. */
    public static String buildFeedUrl(Context context, int feedRes, List<? extends NameValuePair> params) {
        // Base "B/", version "2", feed "news" and instance "x" give "B/2/news?i=x". The instance
        // name is not URL-encoded.
        String url = context.getString(R.string.baseFeedUrl) + context.getString(R.string.feed_version) + "/"
                + context.getString(feedRes) + "?i=" + context.getString(R.string.instanceName);
        String query = encodePostBody(params);
        // An empty parameter list adds no trailing "&".
        return query.isEmpty() ? url : url + "&" + query;
    }

    /**
     * Joins name=value pairs with '&', both URL-encoded as UTF-8, so a space becomes "+". A null
     * value gives "name=", and an empty list gives "".
     */
    public static String encodePostBody(List<? extends NameValuePair> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    /** Last-Modified time (ms) of the feed stored under this cache key, "0" before the first download. */
    public static String getLastModifiedTime(String cacheKey) {
        return String.valueOf(ApplicationController.getPrefs().getLong("lastModified_" + cacheKey, 0));
    }

    /**
     * Overwrites the previous time. apply() writes to disk later, but reads from the same prefs
     * see the new value at once.
     */
    public static void setLastModifiedTime(String cacheKey, long time) {
        ApplicationController.getPrefs().edit().putLong("lastModified_" + cacheKey, time).apply();
    }

    /** The main screen of the primary or the secondary UI that the config names ("curve" by default). */
    public static Intent switchMainScreen(ApplicationController application, Context context, boolean primary) {
        // Any other value, null included, selects the curve screen. Case is ignored.
        String ui = primary ? ApplicationController.primaryUI : ApplicationController.secondaryUI;
        String screen = CURVE_UI;
        if ("coverflow".equalsIgnoreCase(ui)) {
            screen = COVERFLOW_UI;
        } else if ("curveslide".equalsIgnoreCase(ui)) {
            screen = CURVESLIDE_UI;
        }
        // The class is named by string, so the screen must stay declared in this app's manifest or
        // starting the intent fails.
        return new Intent().setClassName(context, screen);
    }

    /** The UI kind the app is in now. */
    public static String getUIChoice(Context context) {
        String ui = ApplicationController.isInPrimaryUI() ? ApplicationController.primaryUI : ApplicationController.secondaryUI;
        // An empty or null setting reads as "curve", matching switchMainScreen's default.
        return TextUtils.isEmpty(ui) ? "curve" : ui;
    }

    public static int dipConverter(Context context, float dip) {
        // Rounds to the nearest pixel: 10dp at density 1.5 gives 15px, and 5dp gives 8px (7.5
        // rounds up).
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /** Colours the title bar's halftone and shine strips from the theme. */
    public static void setTopBarStyle(Activity activity, int halftoneId, int halfshineId) {
        // Either id may be missing from the layout, and that strip is then left as it is.
        View halftone = activity.findViewById(halftoneId);
        View halfshine = activity.findViewById(halfshineId);
        if (halftone != null) {
            halftone.setBackgroundColor(ThemeManager.getCustomColor("headerbg"));
        }
        if (halfshine != null) {
            halfshine.setBackgroundColor(ThemeManager.getCustomColor("headershine"));
        }
    }

    /** Plain text of an HTML fragment. */
    public static String getContentString(String html) {
        // Tags are dropped, entities decoded, and the block breaks at the ends trimmed away.
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }

    public static String getDesString(String html) {
        return getContentString(html);
    }

    /** "yyyy-MM-dd..." as "MMM d, yyyy". */
    public static String getDateString(String date) {
        // parse reads only the leading date and ignores the rest. Locale.US keeps month names in
        // English.
        return reformat(date, "yyyy-MM-dd", "MMM d, yyyy");
    }

    /** "HH:mm:ss" as "HH:mm". */
    public static String getTimeString(String time) {
        // Parsing "HH:mm" stops before the seconds, so "14:30:59" gives "14:30".
        return reformat(time, "HH:mm", "HH:mm");
    }

    /** "HH:mm" as "h:mm a"; a time from content ("yyyy-MM-dd HH:mm") has its date part dropped first. */
    public static String getAmPmTimeString(String time, boolean fromContent) {
        // Only a space after the first character counts, and the text after the last space is
        // kept. "yyyy-MM-dd 14:05" gives "14:05", then "2:05 PM".
        if (fromContent && time != null && time.trim().indexOf(' ') > 0) {
            time = time.trim().substring(time.trim().lastIndexOf(' ') + 1);
        }
        return reformat(time, "HH:mm", "h:mm a");
    }

    /**
     * Blank input gives "", and unparseable input comes back untrimmed as given. Each call makes
     * its own formatters because a SimpleDateFormat must not be shared between threads.
     */
    private static String reformat(String value, String from, String to) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(value.trim()));
        } catch (ParseException e) {
            return value;
        }
    }

    /** A bundled drawable, or the image of the same name from the resource zip when it has one. */
    public static Drawable getCustomDrawable(Context context, int drawableRes) {
        // Looks for the resource's entry name plus ".png" in ImageCacheDir, so R.drawable.logo
        // looks for logo.png.
        Drawable custom = getCachedImage(context, context.getResources().getResourceEntryName(drawableRes));
        return custom != null ? custom : ContextCompat.getDrawable(context, drawableRes);
    }

    /** The image of that name from the resource zip, else the bundled drawable, else null. */
    public static Drawable getCustomDrawable(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Drawable custom = getCachedImage(context, name);
        if (custom != null) {
            return custom;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    private static Drawable getCachedImage(Context context, String name) {
        // Only ".png" is looked up. A file that fails to decode gives null, so the caller falls
        // back to the bundled image.
        File file = new File(ApplicationController.ImageCacheDir, name + ".png");
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Images are drawn for xhdpi: on xxhdpi screens a bitmap is scaled up by 1.5. */
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T resizeToXXhdpi(Context context, T drawable) {
        // Only bitmaps on xxhdpi devices are scaled. Vector, shape and other drawables come back
        // as given.
        if (!ApplicationController.isXXHighResolution || !(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Integer math: 100x41 becomes 150x61, because 61.5 rounds down.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 2, bitmap.getHeight() * 3 / 2, true);
        return (T) new BitmapDrawable(context.getResources(), scaled);
    }

    /** The icon with a badge dot of sizeDp in the given colour at its top right corner. */
    public static Drawable addBadgeCountInBitmap(Context context, Drawable icon, int sizeDp, int colorRes) {
        // A drawable without intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // 1x1 is the floor.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        // The dot's diameter is sizeDp in pixels, touching the top and right edges. 10dp at
        // density 2 gives radius 10px centred at (width-10, 10).
        float radius = dipConverter(context, sizeDp) / 2f;
        canvas.drawCircle(width - radius, radius, radius, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable addBadgeCountInBitmap(Context context, Drawable icon, int sizeDp, int colorRes, boolean always) {
        return addBadgeCountInBitmap(context, icon, sizeDp, colorRes);
    }

    /** A list row background: rounded where the row ends a group, outlined, with a vertical gradient. */
    public static Drawable getGradientRoundRect(RowType type, int outlineColor, int radius, int[] colors, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        float r = radius;
        // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right, bottom-left.
        // MIDDLEROW rounds none of them, and SINGLEROW rounds all four.
        float top = type == RowType.TOPROW || type == RowType.SINGLEROW ? r : 0;
        float bottom = type == RowType.BOTTOMROW || type == RowType.SINGLEROW ? r : 0;
        drawable.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        // The stroke width is in pixels.
        drawable.setStroke(stroke, outlineColor);
        return drawable;
    }

    /** Lets a spoken-feedback service stop on the view. */
    public static void enableFocus(Context context, View view) {
        if (view != null) {
            view.setFocusable(true);
        }
    }

    /** Lets a spoken-feedback service stop on each row of the list. */
    public static void enableFocusToList(Context context, ListView list) {
        // Lets focus move into a row's own focusable children as well as onto the row.
        list.setItemsCanFocus(true);
        enableFocus(context, list);
    }

    /** Lets a spoken-feedback service stop on the layout and on each of its children. */
    public static void enableFocusToLayout(Context context, ViewGroup layout) {
        enableFocus(context, layout);
        enableFocusToLayoutItems(layout);
    }

    public static void enableFocusToLayoutItems(ViewGroup layout) {
        // Only direct children are made focusable; children of nested groups are not.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setFocusable(true);
        }
    }

    /** The device can place calls (it has a phone radio). */
    public static boolean isPhoneEnabled(Context context) {
        android.telephony.TelephonyManager manager = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without the telephony service counts as having no phone.
        return manager != null && manager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /** A bundled drawable, styled by the given theme (may be null). */
    public static Drawable getDrawable(Context context, Resources.Theme theme, int drawableRes) {
        return ResourcesCompat.getDrawable(context.getResources(), drawableRes, theme);
    }

    public static Drawable resizeToXXhdpi(Context context, int drawableRes) {
        return resizeToXXhdpi(context, ContextCompat.getDrawable(context, drawableRes));
    }

    /** Loads the image at url into the view at the configured size (keeping its aspect when isFixAspect). */
    public static void displayImage(String url, Context context, ImageView imageView, ImageConfig config) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // override is the decoded size in pixels. RESULT caches only the resized image, so a new
        // size loads the source again.
        DrawableRequestBuilder<String> request = Glide.with(context).load(url)
                .override(config.getWidth(), config.getHeight()).diskCacheStrategy(DiskCacheStrategy.RESULT);
        (config.isFixAspect() ? request.fitCenter() : request.centerCrop()).into(imageView);
    }

    /**
     * Downloads the PDF at url into the app's files (pdf/), then opens it in a PDF viewer; a toast tells what failed.
     * The application does it, so that the viewer opens also when the screen has closed meanwhile.
     */
    public static void downloadPdf(Context context, String url) {
        // The file is named after the URL's last path segment, and a URL with no path uses
        // "document.pdf". The same name overwrites the earlier download.
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(new File(context.getFilesDir(), "pdf"), name == null ? "document.pdf" : name);
        new DownloadPdfTask(context.getApplicationContext(), url, file.getPath()).execute();
    }

    public static int spConverter(Context context, float sp) {
        // Follows the user's font size setting as well as density: 14sp at scaledDensity 3.3 gives
        // 46px.
        return Math.round(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /** The bitmap of a drawable resource (a map pin's icon). */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        // Returns null when the resource is not a decodable bitmap, such as a vector.
        return BitmapFactory.decodeResource(context.getResources(), drawableRes);
    }

    /** Two-line list rows (simple_list_item_2), each a title over its detail; a row's item is its map of "title" and "detail". */
    public static SimpleAdapter twoLineAdapter(Context context, List<String> titles, List<String> details) {
        List<Map<String, String>> rows = new ArrayList<>();
        // details needs at least as many entries as titles, or get(i) throws
        // IndexOutOfBoundsException. Extra details are left out.
        for (int i = 0; i < titles.size(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put("title", titles.get(i));
            row.put("detail", details.get(i));
            rows.add(row);
        }
        return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
    }
}
