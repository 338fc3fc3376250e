/*
 * Shows a list of bulletin items fetched as JSON, optionally filtered by category, and tracks
 * which ones the user has opened. onCreate either forwards to CustomBulletinsCategory or reads the
 * extras and calls retreiveFeed, which starts a DownloadOrRetreiveTask that answers through
 * onGsonReceived. A successful response is kept in data, and AsynLoadDataFromHTML copies the
 * matching items into newsItems and installs CustomAdapter. Read state lives in "BulletinsPrefs"
 * keyed by each item's iServGUID, and UpdateAllReadForBadgeCount summarizes it after taps and back
 * presses. The forward button opens a picker whose result sets the filter and refetches.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.Bulletins.Parser.BulletinFeedParser;
import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class Bulletins extends BaseRetrieveListActivity implements OnGsonRetreivedListener {

	/**
	 * Rows currently shown, possibly a category-filtered subset; it holds the same objects as
	 * data, which onListItemClick relies on to map a row back to the full list.
	 */
	private ArrayList<NewsItem> newsItems;
	/**
	 * Latest feed response; reset to null at the start of every retreiveFeed and set again in
	 * onGsonReceived.
	 */
	private BulletinsData data;
	private TextView backgroundTextView;
	private BulletinFeedParser parser;
	private boolean isDistrict, isInitalCategoryOn;
	/**
	 * callingFromModule and mid both come from the "ModuleID" extra, but only callingFromModule
	 * defaults to 12 when it is absent; mid defaults to 0 and is only forwarded to the category
	 * screen.
	 */
	private int callingFromModule, mid,smid;
	private String feedId;
	/**
	 * Fixed module key "12" used to look up the selected school parameters.
	 */
	private String mID;
	private boolean filterByFeed;
	/**
	 * Empty means no category filter; otherwise only items whose category equals it, ignoring
	 * case, are shown.
	 */
	private String strFilterBy = "";

	/**
	 * Holds one boolean per item GUID (true once opened), a "mid_<module>" visit timestamp and the
	 * "bulletins_all_read" flag.
	 */
	protected SharedPreferences mPrefs;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("BulletinsPrefs", Context.MODE_PRIVATE);
		// getExtras() is dereferenced directly, so the intent must carry extras.
		mid = getIntent().getExtras().getInt("ModuleID");
		smid = getIntent().getExtras().getInt("SubModuleID");
		isInitalCategoryOn = getIntent().getBooleanExtra("isInitialCategory", false);


		// This path finishes at once, leaving the views and feed fields unset.
		if(isInitalCategoryOn){
			Intent i = new Intent(context,CustomBulletinsCategory.class);
			i.putExtra("ModuleID",mid);
			i.putExtra("SubModuleID", smid);
			startActivity(i);
			finish();
		}else{

			backgroundTextView = (TextView) findViewById(R.id.empty);

			String strTitle = getIntent().getStringExtra("Title");
			isDistrict = getIntent().getExtras().getBoolean("isDistrict",false);
			if(strTitle == null){
				setText(R.string.bulletinsheading);
			}else{
				setText(strTitle);
			}

			callingFromModule = getIntent().getIntExtra("ModuleID", 12);
			mID = String.valueOf(12);
			feedId = getIntent().getStringExtra("feedId");
			// A non-empty "feedId" adds a feedid parameter to every request.
			filterByFeed = !TextUtils.isEmpty(feedId);

			if(ApplicationController.isDistrictApp && ApplicationController.isSchoolsSaved){
				forwardButton.setVisibility(View.VISIBLE);
				forwardTextView.setText(getResources().getString(R.string.schools));
				forwardTextView.setVisibility(View.VISIBLE);

			}

			if(this.getIntent().hasExtra("filterBy"))
				strFilterBy = this.getIntent().getStringExtra("filterBy");
			
			retreiveFeed();

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UpdateAllReadForBadgeCount();
	}

	@Override
	protected void onBackButtonPressed(View v) {
		super.onBackButtonPressed(v);
		UpdateAllReadForBadgeCount();
	}

	@Override
	protected void retreiveFeed() {
		progressBar.setVisibility(View.VISIBLE);
		List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
		if(filterByFeed)
			parms.add(new BasicNameValuePair("feedid",feedId));

		backgroundTextView.setVisibility(View.GONE);
		// Clearing the old data and adapter keeps the previous list from showing while the new
		// request runs.
		data = null;
		listView.setAdapter(null);
		parser = new BulletinFeedParser(this);
		
		// District items need a selected school: without one, no request is made and a prompt
		// replaces the list.
		if (ApplicationController.isDistrictApp && isDistrict) {
			BasicNameValuePair schoolParms = SchoolDataReader
					.getSchoolFeedParms(context, String.valueOf(mID));
			if (schoolParms == null) {
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				backgroundTextView.setVisibility(View.VISIBLE);
				backgroundTextView
						.setText("Select a category to see Bulletins");
				return;
			}
			parms.add(schoolParms);
			
			// For module 12 and sub-module 3, the request carries mid=12, smid=3 and format=json
			// after any feedid and school parameters.
			parms.add(new BasicNameValuePair("mid", callingFromModule + ""));
			parms.add(new BasicNameValuePair("smid", smid + ""));
			parms.add(new BasicNameValuePair("format", "json"));
			
			String feedUrl = Utils.buildFeedUrl(this,
					R.string.bulletinsFeed, parms);
			// Here the fourth argument is plain "bulletins" and the flag is always true, whereas
			// the other branch appends the module number and passes filterByFeed.
			downloadTask = new DownloadOrRetreiveTask(this, "bulletins_"
					+ callingFromModule, null, "bulletins", feedUrl, data,
					BulletinsData.class, parser, true, this);
			downloadTask.execute();
		} else {
			if(this.data == null || this.data.getItem().getNewsItems().isEmpty()){
				parms.add(new BasicNameValuePair("mid", callingFromModule + ""));
				parms.add(new BasicNameValuePair("smid", smid + ""));
				parms.add(new BasicNameValuePair("format","json"));
				String feedURL = Utils.buildFeedUrl(this, R.string.bulletinsFeed, parms);

				downloadTask = new DownloadOrRetreiveTask(this, "bulletins_"+callingFromModule,
						null, "bulletins" + callingFromModule, feedURL, data, BulletinsData.class, parser, filterByFeed, this);
				downloadTask.execute();
			} else{
				onGsonReceived(this.data, HttpURLConnection.HTTP_OK);
			}
		}
	}

	/**
	 * Marks the tapped item read, greys its dot at once instead of waiting for a redraw, and opens
	 * it. Items with an empty description go to the web view with the first attachment URL when
	 * there is one, else the item link; others go to BulletinsDetails.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// the list shows the filtered items: find the tapped one among all
		position = data.getItem().getNewsItems().indexOf(newsItems.get(position));
		// With the filter showing full-list items 4 and 7, tapping row 1 yields index 7 above, and
		// that item's GUID is stored as read here.
		mPrefs.edit().putBoolean(data.getItem().getNewsItems().get(position).getiServGUID(), true).apply();
		ImageView dot = (ImageView)v.findViewById(R.id.bulletins_row_dot);
		dot.setImageDrawable(null);

		dot.getBackground().setColorFilter(ContextCompat.getColor(context,R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);

		try{
			Intent intent = new Intent();
			if(data.getItem().getNewsItems().get(position).isDescriptionEmpty()){
				if(!data.getItem().getNewsItems().get(position).getAttachment().isEmpty() && data.getItem().getNewsItems().get(position).getAttachment().get(0).getUrl() != null){
					intent.setClass(this, URLWebViewAPI.class);
					intent.putExtra("Url", data.getItem().getNewsItems().get(position).getAttachment().get(0).getUrl());
				}else{
					intent.setClass(this, URLWebViewAPI.class);
					intent.putExtra("Url",data.getItem().getNewsItems().get(position).getLink());
				}
			}else{
				intent.setClass(this, BulletinsDetails.class);
				intent.putExtra("details", data.getItem().getNewsItems().get(position));
			}
			startActivity(intent);

			ApplicationController.sendTrackerEvent("Selected News Item",
					getActivityTitle().toString(), data.getItem().getNewsItems().get(position).getTitle(),0);

		}catch(IndexOutOfBoundsException ex){
			// A bad index is only logged; the badge update below still runs.
			ex.printStackTrace();
		}

		UpdateAllReadForBadgeCount();
	}

	/**
	 * The non-district branch reads categories from data, so it needs a loaded feed.
	 */
	@Override
	protected void onForwardButtonPressed(View v) {
		if(ApplicationController.isDistrictApp){
			Intent intent = new Intent(this,SchoolCategoryListActivity.class);
			intent.putExtra("ModuleID", 12);
			startActivityForResult(intent, 0);
		}
		else{
			Intent intent = new Intent(this, BulletinsCategories.class);
			intent.putStringArrayListExtra("categories", (ArrayList<String>) data.getItem().getCategories());
            startActivityForResult(intent, 0);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
       	// Any return refetches; a result without "filterBy" keeps the current filter.
       	if(data != null)
		 {
		  	if(data.hasExtra("filterBy"))
				strFilterBy = data.getStringExtra("filterBy");
		 }
       	retreiveFeed();
       	
    }

	/**
	 * Unlike the background task, this version also rewrites each description in place as plain
	 * text via Html.fromHtml, so the stored items change.
	 */
	@Override
	protected void setList() {
		
		 if(strFilterBy.length()>0)
		 {
			 newsItems = new ArrayList<NewsItem>();
			 for(NewsItem val: data.getItem().getNewsItems())
				{
					if(val.getCategory().equalsIgnoreCase(strFilterBy))
					{
						val.setDescription(Html.fromHtml(val.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString());
						newsItems.add(val);
					}
				}
			 
			listView.setAdapter(new CustomAdapter(this, newsItems, R.layout.bulletins_bulletins_row));
			listView.setVisibility(View.VISIBLE);
			listView.requestFocus();
		 }
		else
		{
			newsItems = new ArrayList<NewsItem>();
			for(NewsItem val: data.getItem().getNewsItems()){
				val.setDescription(Html.fromHtml(val.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString());
				newsItems.add(val);
			}
			listView.setAdapter(new CustomAdapter(this, newsItems, R.layout.bulletins_bulletins_row));
			listView.setVisibility(View.VISIBLE);
			listView.requestFocus();
		
			// The categories button appears only for an unfiltered list with more than one
			// category.
			if(data.getItem().getCategories().size()>1){
				forwardButton.setVisibility(View.VISIBLE);
				forwardTextView.setText(getResources().getString(R.string.categories));
				forwardTextView.setVisibility(View.VISIBLE);
			}
		}

		progressBar.setVisibility(View.GONE);

		setListPositon();

	}
	@Override
	public void onFeedRetrevied(int code) {}

	@Override
	public void onGsonReceived(Object response, int code) {
		// A non-200 code, a null response or an empty item list all end in the no-data message.
		if(code == HttpURLConnection.HTTP_OK){
			data = (BulletinsData)response;

			if(data == null || data.getItem().getNewsItems().isEmpty()){
				progressBar.setVisibility(View.GONE);
				backgroundTextView.setVisibility(View.VISIBLE);
				backgroundTextView.setText(getString(R.string.noBulletinData));
			}else{
				new AsynLoadDataFromHTML().execute();
			}
		} else{
			progressBar.setVisibility(View.GONE);
			backgroundTextView.setVisibility(View.VISIBLE);
			backgroundTextView.setText(getString(R.string.noBulletinData));
		}
	}

	/**
	 * Rows reuse views through ViewHolder tags, and each row's dot reflects the read flag stored
	 * under the item's GUID.
	 */
	private class CustomAdapter extends ArrayAdapter<NewsItem>{
		private final int resourceID;
		public CustomAdapter(Context context, List<NewsItem> objects, int textViewResourceId) {
			super(context, textViewResourceId,objects);
			resourceID = textViewResourceId;
		}
		public View getView(int position,View convertView,ViewGroup parent){
			ViewHolder holder;
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resourceID, null);
				holder = new ViewHolder(convertView);
				// The dot background tint is set once, when a view is first inflated.
				holder.dot.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);
				convertView.setTag(holder);
			}else
				holder = (ViewHolder) convertView.getTag();

			convertView.setSelected(true);
            holder.label.setText(getItem(position).getTitle());
            
            String desc =  getItem(position).getShortdescription();
            
            if(desc!=null && !desc.isEmpty()){
            	holder.des.setText(Html.fromHtml(desc));
            }
          
            
            String date = getDateString(getItem(position).getPubDate());
            holder.Date.setText(date);
            
            /* serGUID handling*/
            if (mPrefs.getBoolean(getItem(position).getiServGUID(), false)){
            	holder.dot.setImageDrawable(null);
            	holder.dot.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);
       	 	}else{
       	 		holder.dot.setImageResource(R.drawable.bluecircle);
       	 		holder.dot.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);
       	 	}

			Log.d("ServGUID ",getItem(position).getiServGUID());
			
			return context.getCustomRow(context, convertView);
		}
	}

	private class ViewHolder{
		TextView label;
		TextView Date;
		TextView des;
		ImageView dot;
		public ViewHolder(View v){
			label = (TextView) v.findViewById(R.id.bulletins_row_title);
			des = (TextView) v.findViewById(R.id.bulletins_row_desc);
			Date = (TextView) v.findViewById(R.id.bulletins_row_date);
			dot = (ImageView)v.findViewById(R.id.bulletins_row_dot);
		}
	}

	// loading data from html
	class AsynLoadDataFromHTML extends AsyncTask<Void,Void,Void>{
		/**
		 * Builds newsItems off the UI thread with the same case-insensitive category filter as
		 * setList, leaving descriptions unchanged; onPostExecute then installs the adapter on the
		 * UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if(strFilterBy.length()>0){
				newsItems = new ArrayList<NewsItem>();
				for(NewsItem val: data.getItem().getNewsItems()){
					if(val.getCategory().equalsIgnoreCase(strFilterBy)){
						val.setDescription(val.getDescription());
						newsItems.add(val);
					}
				}
			}			
			else {
				newsItems = new ArrayList<NewsItem>();
				for(NewsItem val: data.getItem().getNewsItems()){
					val.setDescription(val.getDescription());
					newsItems.add(val);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			listView.setAdapter(new CustomAdapter(Bulletins.this, newsItems, R.layout.bulletins_bulletins_row));
			listView.setVisibility(View.VISIBLE);
			listView.requestFocus();
			// For example, categories A and B show the button, a single category does not, and any
			// active filter hides it.
			if(strFilterBy.length()==0 && data.getItem().getCategories().size()>1){
				forwardButton.setVisibility(View.VISIBLE);
				forwardTextView.setText(getResources().getString(R.string.categories));
				forwardTextView.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
			setListPositon();
			super.onPostExecute(result);
		}
	}
	
	  
	/**
	 * Stores the visit time under "mid_<module>", then sets "bulletins_all_read" true only if
	 * every displayed item is marked read, writing false and stopping at the first unread one. If
	 * no list has loaded, only the timestamp is written.
	 */
	private void UpdateAllReadForBadgeCount(){
		mPrefs.edit().putLong("mid_" + callingFromModule, System.currentTimeMillis()).apply();
		if(newsItems != null){
			for(NewsItem item: newsItems){
				if(!mPrefs.getBoolean(item.getiServGUID(), false)){
					mPrefs.edit().putBoolean("bulletins_all_read", false).apply();
					return;
				}
			}
			mPrefs.edit().putBoolean("bulletins_all_read", true).apply();
		}
	}
}
