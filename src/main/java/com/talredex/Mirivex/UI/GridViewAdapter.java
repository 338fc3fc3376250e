package com.talredex.Mirivex.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

/**
 * Grid adapter for CurvedListItem rows; the host context must be an Activity that is also a
 * BaseActivity, since getView casts it to both.
 */
public class GridViewAdapter extends ArrayAdapter<CurvedListItem> {
	private final int rowResourceId;
	private final Activity context;
	private final List<CurvedListItem> items;
	private final int bottomBarType;
	private final int textColor;

	public GridViewAdapter(Context context, int rowResourceId, int textColor,
			List<CurvedListItem> objects) {
		super(context, rowResourceId, objects);
		this.textColor = textColor;
		// Throws ClassCastException if a non-Activity context is passed.
		this.context = (Activity) context;
		this.rowResourceId = rowResourceId;
		this.items = objects;
		bottomBarType = ApplicationController.getBottomBarLayout(Utils
				.getUIChoice(context));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(rowResourceId, null);
		}
		// With the wheel bottom bar no padding is touched; otherwise the last row gets 40dp of
		// bottom padding, e.g. 120px at density 3.0, and every other row is reset to 0 because
		// rows are recycled.
		if (bottomBarType != R.layout.ui_bottombar_wheel) {
			if (position == getCount() - 1) // last item
				convertView.setPadding(
						0,
						0,
						0,
						(int) (ApplicationController.density * 40.0F));
			else
				convertView.setPadding(0, 0, 0, 0);

		}
		ImageView image = (ImageView) convertView
				.findViewById(R.id.ui_gridview_icon);

		// Items with an image URL load it through Glide; otherwise the local icon is used and the
		// icon background is set here.
		if (!TextUtils.isEmpty(items.get(position).getImageURL())) {
			Glide.with(context)
					.load(items.get(position).getImageURL())
					.diskCacheStrategy(DiskCacheStrategy.RESULT)
					.into(image);
		}
		else {
			image.setImageDrawable(Utils.resizeToXXhdpi(context, items.get(position).getIcon()));
			image.setBackground(ContextCompat.getDrawable(context, R.drawable.alumiconbg));
		}

		TextView titleTV = (TextView) convertView
				.findViewById(R.id.ui_gridview_title);
		titleTV.setText(items.get(position).getTitle());

		// The hosting activity's intent must carry extras, or bundle is null; a missing "ModuleID"
		// reads as 0.
		Bundle bundle = context.getIntent().getExtras();
		int moduleID = bundle.getInt("ModuleID");

		// Module 20 uses the unprefixed theme key and the text colour passed to the constructor;
		// other modules look up keys prefixed with their ID, e.g. "7alumniGridTextColor".
		if (moduleID != 20) {
			// Assumes the icon already has a background, either from the layout or from the else
			// branch above; a null background throws here.
			image.getBackground().
					setColorFilter(ThemeManager.getCustomColor(moduleID+"alumni_gridview_iconbg"), PorterDuff.Mode.SRC_IN);
			titleTV.setTextColor(ThemeManager.getCustomColor(moduleID+"alumniGridTextColor"));
		} else {
			image.getBackground().
					setColorFilter(ThemeManager.getCustomColor("alumni_gridview_iconbg"), PorterDuff.Mode.SRC_IN);
			titleTV.setTextColor(textColor);
		}
		// The hosting activity gets the last say on the row view that is returned.
		return ((BaseActivity) context).getCustomRow(context, convertView);
	}
}
