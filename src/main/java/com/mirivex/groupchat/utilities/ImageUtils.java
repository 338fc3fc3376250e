package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivex.groupchat.ui.custom.CircleTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/** Pictures of the group chat: profile pictures (the initials on a colour of the user's own when there is no photo) and photos. */
public class ImageUtils {

    /**
     * The colour is picked by the hash of the user id. String.hashCode is fixed by Java, so a user
     * keeps one colour on every screen and launch.
     */
    private static final int[] AVATAR_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFF4511E, 0xFF00897B};

    /** The user's photo in a circle, or the initials avatar. */
    public static void loadCircleProfileImage(ImageView view, String photo, String firstName, String lastName, String userId, int size) {
        if (TextUtils.isEmpty(photo)) {
            view.setImageBitmap(getDeletedAvatarBitmap(view.getContext(), firstName, lastName, userId, size));
        } else {
            // Picasso needs resize before centerCrop. The placeholder shows while the photo loads.
            Picasso.with(view.getContext()).load(photo).placeholder(R.drawable.imageprogress).resize(size, size)
                    .centerCrop().transform(new CircleTransform()).into(view);
        }
    }

    /** A picture on this device (width and height 0: as it is; circle: cut to a circle). */
    public static void displayImage(ImageView view, Uri uri, int width, int height, boolean circle) {
        RequestCreator request = Picasso.with(view.getContext()).load(uri);
        // centerCrop only works after resize, so both are set together, and only when both sizes
        // are given.
        if (width > 0 && height > 0)
            request.resize(width, height).centerCrop();
        if (circle)
            request.transform(new CircleTransform());
        request.into(view);
    }

    /** A circle of the user's colour with the initials of the two names, size pixels wide. */
    public static Bitmap getDeletedAvatarBitmap(Context context, String firstName, String lastName, String userId, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // String.valueOf turns a null id into "null", so every null id gets the same colour.
        paint.setColor(AVATAR_COLORS[Math.abs(String.valueOf(userId).hashCode()) % AVATAR_COLORS.length]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline until
        // the letters are centred vertically. At size 96 the text is 38.4 px.
        canvas.drawText(initial(firstName) + initial(lastName), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    private static String initial(String name) {
        // A null or empty name adds no letter; with both empty the circle has no text.
        return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
    }

    /** A photo of the server (id iv_photo): message wide when large, else a comment's smaller one. */
    public static View getImageGrid(Context context, String url, boolean large) {
        ImageView view = new ImageView(context);
        // The id lets callers find the photo inside the row.
        view.setId(R.id.iv_photo);
        // The height is fixed in dp. FIT_START shows the whole photo from the top left without
        // cropping.
        int height = Utils.dipConverter(context, large ? 200 : 120);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        view.setScaleType(ImageView.ScaleType.FIT_START);
        Picasso.with(context).load(url).placeholder(R.drawable.imageprogress).into(view);
        return view;
    }
}
