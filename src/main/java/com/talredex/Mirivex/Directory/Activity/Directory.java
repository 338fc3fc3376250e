/*
 * Shows a searchable contact directory downloaded from a feed, split into alphabetical sections,
 * with a side index for jumping to a letter. When the directory is configured as fully visible,
 * onResume fetches the whole list through retrieveFeed(). Otherwise searches go either to an
 * in-memory filter on the adapter or to the server through retrieveFeed(String), depending on the
 * useServerSearchOnly resource. Downloads fill feedParser; setList() sorts and reorders that list
 * and hands it to CustomListAdapter, which inserts header rows at positions that findSectionCount
 * stores in the shared insertionPoints map. The flags noCategory, fromDetails and isSearchMode
 * carry state between the URL builders, the download callbacks and returns from child activities.
 */
package com.talredex.Mirivex.Directory.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.District.Model.School;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the Activity entry point for the Directory module.
 */
public class Directory extends BaseFrameActivity implements OnFeedRetreivedListener, View.OnClickListener{

	private static final String TAG = "Directory";

    /**
     * Request code for DirectoryFilterActivity; onActivityResult reads the chosen tag and user
     * only for this code.
     */
    private static final int REQUEST_FILTER = 102;
	/**
	 * Replaced with a fresh parser before most downloads, so callers must read its data through
	 * this field rather than keep an older reference.
	 */
	private DirectoryFeedParser feedParser = new DirectoryFeedParser();
	//boolean to specify if the Directory module needs to display the whole/complete directory list OR search query based data from the web Server
	private boolean isShowWholeDirectory;
	/**
	 * Null until the first successful setList(), which is why every filter and notify call checks
	 * it first.
	 */
	private CustomListAdapter adapter;
	/**
	 * List scroll position saved when a contact is opened and restored on the next setList().
	 */
	private Parcelable listState;
	private EditText searchText;
    private ImageView imgSearch;
    private Button cancelButton;
    /**
     * These four hold the configured credential switches and the credentials from the intent
     * extras. getFeedRequestURL and retrieveFeed check them to decide between a GET and a POST
     * with the password in the body.
     */
    private boolean useDirectoryUserId = false;
    private boolean useDirectoryPassword = false;
    private String userid = null;
    private String password = null;
    private LinearLayout indexLayout;
    /**
     * Built by getIndexList; only its key order is used, to create the side index labels.
     */
    private Map<String, Integer> mapIndex;
    /**
     * When true, typing never filters locally and every search goes to the server; read from a
     * resource in onCreate after the click listeners are attached, which is fine because the
     * listeners read it only when clicked.
     */
    private boolean useServerSearch = false;
    private boolean isDistrict;
    private String mID;
    private String title;
    private DownloadOrRetreiveTask downloadTask;
    private TextView backgroundTextView;
    /**
     * True while a server search is in flight or its results are shown; onFeedRetrevied uses it to
     * decide whether to re-enable the cancel button.
     */
    private boolean isSearchMode;
    private String tagname = null;

    //Listener for search based feed retrieval
    private OnFeedRetreivedListener fListener = new OnFeedRetreivedListener() {
		@Override
		public void onFeedRetrevied(int httpStatus) {
			if(httpStatus == 200){
				if(feedParser.getData().isEmpty()){
					cancelButton.setEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(context, "No Results Found", Toast.LENGTH_LONG).show();
					backgroundTextView.setVisibility(View.VISIBLE);
				} else {
					setList();
				}
			} else {
				showDialog(1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentPane(R.layout.directory_directory_main);
		list = (ListView)findViewById(R.id.directory_main_listview);

		// The side index strip takes the theme colour and stays hidden until setList() has data to
		// index.
		indexLayout = (LinearLayout) findViewById(R.id.side_index);
		indexLayout.setBackgroundColor(ThemeManager.getCustomColor("mirivex_blue"));
		// Adds 40dp of bottom padding to the list for every bottom bar layout except the wheel.
		if(bottomBarType != R.layout.ui_bottombar_wheel) {
			list.setPadding(0, 0, 0, Utils.dipConverter(context, 40f));
		}

		Bundle bundle=getIntent().getExtras();
		// getExtras() is dereferenced directly, so this screen expects to be started with extras
		// present.
		isDistrict=bundle.getBoolean("isDistrict", false);
		cancelButton = (Button)findViewById(R.id.directory_main_imgDelete);

		boolean useDirectoryCategorylist = getResources().getBoolean(R.bool.useDirectoryCategory);
		tvCategoryText = (TextView)findViewById(R.id.directory_category_list);

		// The category-list variant shows a clickable category label and uses a cancel behaviour
		// that empties the server result instead of reloading it.
		if(useDirectoryCategorylist) {
			tvCategoryText.setVisibility(View.VISIBLE);

			tvCategoryText.setOnClickListener(v -> {
				showCategoryDialog();
			});

			cancelButton.setOnClickListener(v -> {
				isSearchMode = false;
				searchText.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// Local mode, meaning the whole directory or accessibility without server search,
				// resets the filter so every downloaded contact shows again. Server mode clears
				// the parser data and shows the placeholder text. Otherwise the list is hidden.
				if((isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) && !useServerSearch){
					clearFilter();
				}else{
					if(useServerSearch){
						//Clear the list when search bar is emptied
						feedParser.getData().clear();
						if(adapter != null)
							adapter.notifyDataSetChanged();
						list.setVisibility(View.INVISIBLE);
						backgroundTextView.setVisibility(View.VISIBLE);
						if(noCategory) {
							callnoSchools();
						}
					}else{
						//do not show any list when search bar is emptied.
						list.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {

			// Same as the category variant except for server search, where emptying the search bar
			// reloads the default list.
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					isSearchMode = false;
					searchText.setText("");
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					if((isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) && !useServerSearch){
						clearFilter();
					}else{
						if(useServerSearch){
							//Show default list when search bar is emptied
							retrieveFeed();
							if(noCategory) {
								callnoSchools();
							}
						}else{
							//do not show any list when search bar is emptied.
							list.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
		// In accessibility mode the list is linked into the focus order with the top bar's left
		// arrow and the bottom bar, and the autolayout view is removed.
		if(ApplicationController.isAccessibilityEnabled()){
			list.setNextFocusLeftId(R.id.common_topbar_leftarrow);
			setFocusFlowToBB (list, R.id.directory_main_listview);
			leftarrow.setNextFocusRightId(R.id.directory_main_listview);
			View rf = this.findViewById(R.id.directory_main_autolayout);
			rf.setVisibility(View.GONE);
		}
		Utils.enableFocusToList(this, list);
		list.setTextFilterEnabled(true);

		searchText = (EditText) findViewById(R.id.directory_main_searchText);
		// Tapping the search field acts only when ApplicationController.isAccessible is set. It
		// then runs a local filter in whole-directory mode or a server search otherwise, with no
		// minimum length.
		searchText.setOnClickListener(v -> {
			if(ApplicationController.isAccessible){
				if(isShowWholeDirectory && adapter != null && !useServerSearch) {
					adapter.getFilter().filter(searchText.getText().toString());
				}else{
					//call to search web server based content parsing & retrieving.
					retrieveFeed(searchText.getText().toString());
					if(noCategory) {
						callnoSchools();
					}
				}
			}
		});
		searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		searchText.setCursorVisible(true); // Enable Cursor
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard Search action filters locally in whole-directory mode. Otherwise it needs
		// at least 3 characters before querying the server, so "ab" only shows a toast. Returning
		// true after a server query skips the keyboard hiding below, since retrieveFeed(String)
		// already hides it.
		searchText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				//call to filter based on in memory data.                	
				if(isShowWholeDirectory && !useServerSearch){								
					filterString(searchText.getText().toString());
				}else{
					//call to search web server based content parsing & retrieving.
					if(searchText.getText().toString().length() >= 3){
						retrieveFeed(searchText.getText().toString());
						if(noCategory) {
							callnoSchools();
						}
						return true;
					}else{
						Toast.makeText(context, "Please enter 3 or more characters to search", Toast.LENGTH_SHORT).show();
					}
				}
				//hide keyboard after input done press....
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}
			return false;
		});
		// Typing drives the local filter and shows or hides the clear icon.
		searchText.addTextChangedListener(new SearchTextWatcher());		

		progressBar.setVisibility(View.GONE);
		backgroundTextView = (TextView)findViewById(R.id.directory_main_searchDirectory);
		imgSearch = (ImageView)findViewById(R.id.directory_main_searchicon);
		if(useDirectoryCategorylist) {
			// The search icon acts as a clear control. Because the parser data is emptied first,
			// the following retrieveFeed() is allowed to download the default list again.
			imgSearch.setOnClickListener(v -> {
				searchText.setText("");
				if (!useServerSearch) {
					clearFilter();
				} else {
					//clear list & show default list when search bar is pressed.
					if (feedParser != null) {
						feedParser.getData().clear();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							retrieveFeed();
						} else {
							list.setVisibility(View.INVISIBLE);
							backgroundTextView.setVisibility(View.VISIBLE);
						}
					}

				}
			});
		} else {
			// In server mode the default list is reloaded only if the config marks the directory
			// as visible and an adapter already exists. In every mode the text and local filter
			// are then reset and the keyboard is hidden.
			imgSearch.setOnClickListener(v -> {

				if(useServerSearch){
					//clear list & show default list when search bar is pressed.
					if(feedParser != null){
						feedParser.getData().clear();
						if(!configFeedParser.getParsedData().isDirectoryVisible()) {
							list.setVisibility(View.INVISIBLE);
							backgroundTextView.setVisibility(View.VISIBLE);
						} else {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								retrieveFeed();
							} else {
								list.setVisibility(View.INVISIBLE);
								backgroundTextView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				searchText.setText("");
				clearFilter();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			});
		}
		title = getIntent().getStringExtra("Title");
		if (title == null)
		{
			title = getResources().getString(R.string.directoryheader);	
		}
		setActivityTitle(title);
		titleTextView.setContentDescription(title);

		// Whole-directory mode is on if the resource string equals "true" ignoring case, or if the
		// application-wide flag is set.
		if(getResources().getString(R.string.showWholeDirectory).equalsIgnoreCase("true")|| ApplicationController.isDirectoryVisible){
			isShowWholeDirectory = true;
		}
		//userid parsing for paramteres.
		userid=getIntent().getExtras().getString("username");
		password=getIntent().getExtras().getString("password");
		this.tagname=getIntent().getExtras().getString("tagname");
		// A missing ModuleID leaves mID null, which drops the "mid" parameter from the feed URLs
		// and makes the cache key "Directory_null".
		int mid=getIntent().getIntExtra("ModuleID", -1);
		if(mid!=-1){
			mID=String.valueOf(mid);
		}
		useDirectoryUserId = getResources().getBoolean(R.bool.useDirectoryUser);
		useDirectoryPassword = getResources().getBoolean(R.bool.useDirectoryPassword);
		useServerSearch = getResources().getBoolean(R.bool.useServerSearchOnly);
		// District apps that already have saved schools get a forward button that leads to the
		// school picker.
		if(ApplicationController.isDistrictApp && isDistrict){
			if(ApplicationController.isSchoolsSaved == true){
				forwardButton.setVisibility(View.VISIBLE);
				forwardTextView.setText(getResources().getString(R.string.schools));
				forwardTextView.setVisibility(View.VISIBLE);
			}

		}
		// Tag names longer than 9 characters are cut to 8 plus "...", so "Athletics Staff" becomes
		// "Athletic..." while a 9-character name is shown whole.
		if(!TextUtils.isEmpty(this.tagname)){
			String category = this.tagname;
			if(category.length() > 9)
				category = category.substring(0, 8) + "...";
			tvCategoryText.setText(category);
		} else {
			tvCategoryText.setVisibility(View.GONE);
		}
	} //onCreate ends here...


	/**
	 * Function to filter list based on search text.
	 * @param filterText: Entered text in search Edit Text is passed as a param for customList filtering.
	 */
	protected void filterString(String filterText) {
		// Empty text is ignored here, so clearing the filter has to go through clearFilter().
		if(adapter != null && !TextUtils.isEmpty(filterText)){
			adapter.getFilter().filter(filterText);
		}
	}

	/**
	 * An empty constraint makes DirectoryFilter return every contact, which restores the full
	 * list.
	 */
	private void clearFilter() {
		if(adapter != null)
			adapter.getFilter().filter("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		cancelButton.setEnabled(true);
		// Whole-directory or accessibility mode loads the list on every resume. retrieveFeed()
		// skips the download while the parser still holds data, so returning from a contact does
		// not refetch outside district mode. Other modes wait for a search with the keyboard
		// shown.
		if(isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) {
			retrieveFeed();
			if(noCategory) {
				callnoSchools();
			}

		} else {
			Window window = getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			searchText.requestFocus();
		}
	}

	@Override
	protected void onNoDataDialogOKClicked() {
		// The retry from the no-data dialog reloads only in whole-directory mode.
		if(isShowWholeDirectory)
		retrieveFeed();
	}


	/**
	 * Utility method to request the feed via the DownloadOrRetreiveTask asynchronous task
	 */
	void retrieveFeed(){
		// In district mode a new parser is created unless the user is returning from a contact,
		// which forces a fresh download after a school change. Coming back from details keeps the
		// data and just reshows the list.
		if(ApplicationController.isDistrictApp && isDistrict){
			if(!fromDetails){
				this.feedParser = new DirectoryFeedParser();
			}
		}
		if(ApplicationController.isDistrictApp && isDistrict){
			if(fromDetails){
				list.setVisibility(View.VISIBLE);

			}
		}
		// Downloads only when there is no data. With data present the call leaves the current list
		// as it is.
		if(feedParser.getData()==null||feedParser.getData().isEmpty()){
			list.setVisibility(View.INVISIBLE);
			backgroundTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			this.feedParser = new DirectoryFeedParser();
			isSearchMode = false;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			// The URL must be built before the noCategory check, because getFeedRequestURL() is
			// what sets that flag when no school is chosen. Once set, the flag stays until
			// onForwardButtonPressed resets it.
			String url = getFeedRequestURL();
			if(noCategory) {
				return;
			} 
			// Results come back to this activity's onFeedRetrevied, keyed for caching by module
			// id.
			if(useDirectoryUserId && userid != null && password != null){
				// the password goes in the body of a POST, not in the URL
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID, null, url, Collections.singletonList(new BasicNameValuePair("password", password)), "POST", this.feedParser, false, this);
			}else{
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID, null, url, this.feedParser, false, this);
			}
			downloadTask.setGzipMode(true);
			downloadTask.execute();
		}
	}

	/**
	 * Utility method to request the feed according to search base via the DownloadOrRetreiveTask asynchronous task
	 */
	void retrieveFeed(String searchString){
		// Each search uses a new parser and disables the cancel button until fListener or
		// setList() re-enables it.
		isSearchMode = true;
		cancelButton.setEnabled(false);
		this.feedParser = new DirectoryFeedParser();
		backgroundTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		// The user and password pairs are sent only when one of the POST constructors below is
		// used.
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add( new BasicNameValuePair("user",userid));
		postParameters.add( new BasicNameValuePair("password",password));


		String url= getFeedRequestURL(searchString);
		if(noCategory) {
			return;
		}

		// Credentials also change the cache key, so results for different users or passwords are
		// stored under separate entries. Caching is turned off for searches further down anyway.
		if(!TextUtils.isEmpty(userid)&&!TextUtils.isEmpty(password)){
			if(useDirectoryUserId && useDirectoryPassword && useServerSearch){
				//condition -->search using userid & pwd is required.
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID+userid+password, null, url,postParameters,"POST", this.feedParser, true, fListener);
			}else if(useDirectoryUserId && useServerSearch){
				//condition -->if only userid is need to be used for the search criteria.
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID+userid, null, url,postParameters,"POST", this.feedParser, true, fListener);
			}else if(useDirectoryUserId){
				//the password goes in the body of a POST, not in the URL
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID, null, url,postParameters,"POST", this.feedParser, true, fListener);
			}else{
				downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID, null, url, this.feedParser, true, fListener);
			}
		}else{
			downloadTask = new DownloadOrRetreiveTask(this, "Directory_"+mID, null, url, this.feedParser, true, fListener);
		}

		downloadTask.setGzipMode(true);
		downloadTask.setCacheMode(false);
		downloadTask.execute();
	}

	/**
	 * Maps a combined list position to its header character. The same instance is shared with the
	 * adapter and refilled by each filter pass, so onClick jumps to positions that match the rows
	 * on screen.
	 */
	private LinkedHashMap<Integer,Character> insertionPoints = new LinkedHashMap<Integer, Character>();


	/**
	 * Sets the list based on the retreived directory entry data from the feed, but also sorts
	 * the list and configures the display and click behavior of the directory entries list
	 */
	void setList() {
		cancelButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		backgroundTextView.setVisibility(View.GONE);
		List<Contact> data = feedParser.getData();
		// The sort locks the parser's list object while it reorders the contacts in place.
		synchronized(data)
		{
			Collections.sort(data);
		}

		insertionPoints.clear();

		//Move # section to last since it will come as the first element in sorted common feed
		List<Contact> tempNonCharList = new ArrayList<Contact>();
		for(int i=0;i<data.size();i++)
		{
			if(!TextUtils.isEmpty(data.get(i).getFullName()))
			{
				String name = data.get(i).getFullName();
				boolean isNonCharFound = Character.isDigit(name.charAt(0));
				if(isNonCharFound)
					tempNonCharList.add(data.get(i));
				else
					break;
			}
		}
		for(int i=0;i<tempNonCharList.size();i++)
		{
			data.remove(tempNonCharList.get(i));
			data.add(tempNonCharList.get(i));
		}
		// Header positions are computed after the reordering, so '#' ends up after the letter
		// sections.
		findSectionCount(data,insertionPoints);

		// The adapter wraps the parser's own list, so a later clear of feedParser data also
		// empties the adapter's source.
		adapter = new CustomListAdapter(data,insertionPoints);

		if(listState != null)
			list.onRestoreInstanceState(listState);
		if(list != null){
			list.setAdapter(adapter);
			getIndexList();
			displayIndex();
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// fromDetails keeps the district-mode reload in retrieveFeed() from discarding
					// the data when the user comes back from the contact screen.
					fromDetails = true;
					Intent intent = new Intent(context, ContactDetails.class);
					intent.putExtra("contact", (Contact) adapter.getItem(position));
					intent.putExtra("intNatFormatting", feedParser.isInterNationalFormatting());
					startActivityForResult(intent,0);
					listState = list.onSaveInstanceState();
					ApplicationController.sendTrackerEvent("Directory", "Contact Selected", ((Contact)adapter.getItem(position)).getFullName(), 0);
				}
			});
			list.setVisibility(View.VISIBLE);
			indexLayout.setVisibility(View.VISIBLE);
			list.requestFocus();
		}
		progressBar.setVisibility(View.INVISIBLE);
		// When the config enables directory filters, the forward button becomes a Filters button
		// leading to DirectoryFilterActivity.
		if(configFeedParser.getParsedData().isDirectoryFilterOn()){
			forwardButton.setVisibility(View.VISIBLE);	
			forwardTextView.setText(getResources().getString(R.string.filters));
			forwardTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds one clickable label per index key. Labels are not removed here, so the strip stops
	 * growing once it holds 27 children.
	 */
	private void displayIndex() {
		List<String> indexList = new ArrayList<String>(mapIndex.keySet());
		for(String index : indexList) {
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
			textView.setText(index);
			textView.setOnClickListener(this);
			if(indexLayout.getChildCount() < 27)
				indexLayout.addView(textView);
			else
				break;
		}
	}

	/**
	 * Keeps the first position of each symbol in the alphabet array; a repeated symbol does not
	 * overwrite it.
	 */
	private void getIndexList() {
		mapIndex = new LinkedHashMap<String, Integer>();
		String alphabetSortSymbols []= getResources().getStringArray(R.array.alphabet);
		for(int i=0;i<alphabetSortSymbols.length;i++)
		{
			if(mapIndex.get(alphabetSortSymbols[i]) == null)
			{
				mapIndex.put(alphabetSortSymbols[i],i);
			}
		}
	}

	//Builds the directory feed url, passing user id when configured (the password goes in the body) and school ids for the district app
	private String getFeedRequestURL(){

		String custDataURL = null;
		// With user ids enabled and a user id present, the URL carries username, tag and mid, plus
		// the school parameter in district mode. When no school parameter exists, the empty view
		// is shown and noCategory is set so retrieveFeed() stops before downloading.
		if(useDirectoryUserId){
			if(userid != null){

				BasicNameValuePair param;
				BasicNameValuePair catParam = null;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if(userid != null){
					param = new BasicNameValuePair("username", userid);
					params.add(param);
				}
				if(tagname != null){
					param = new BasicNameValuePair("tag", tagname);
					params.add(param);
				}
				if(mID != null){
					param = new BasicNameValuePair("mid", mID);
					params.add(param);
				}

				if(ApplicationController.isDistrictApp && isDistrict){
					catParam = SchoolDataReader.getSchoolFeedParms(context, String.valueOf(mID));
					if(catParam==null){
						progressBar.setVisibility(View.GONE);
						TextView emptyView = (TextView) findViewById(R.id.empty);
						emptyView.setText(getResources().getString(R.string.empty_text)+" "+title);
						list.setEmptyView(emptyView);
						list.setAdapter(null);
						noCategory=true;
					}else{
						params.add(catParam);
					}
				}

				custDataURL=Utils.buildFeedUrl(this, R.string.directoryFeed, params);
				return custDataURL;
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair param;
		BasicNameValuePair catParam = null;


		SchoolDataReader schoolDataReader = new SchoolDataReader(context);


		// Without a user id, the district school parameter is added the same way, with the same
		// empty-view fallback when it is missing.
		if(ApplicationController.isDistrictApp && isDistrict){
			catParam = SchoolDataReader.getSchoolFeedParms(context, String.valueOf(mID));
			if(catParam==null){
				progressBar.setVisibility(View.GONE);
				TextView emptyView = (TextView) findViewById(R.id.empty);
				emptyView.setText(getResources().getString(R.string.empty_text)+" "+title);
				list.setEmptyView(emptyView);
				list.setAdapter(null);
				noCategory=true;
			}else{
				params.add(catParam);
			}
		}

		// The tag is sent only together with a module id. With no module id the plain feed URL is
		// built without any parameters.
		if(mID != null){
			param = new BasicNameValuePair("mid", mID);
			params.add(param);

			if(tagname != null){
				param = new BasicNameValuePair("tag", tagname);
				params.add(param);
			}
			custDataURL=Utils.buildFeedUrl(this, R.string.directoryFeed, params);
		}else{
			custDataURL=Utils.buildFeedUrl(this, R.string.directoryFeed);
		}
		return custDataURL;
	}
	
	//Builds the search feed url, passing user id when configured (the password goes in the body) and school ids for the district app
	private String getFeedRequestURL(String searhText){
		BasicNameValuePair param;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The search text goes in "q". The username and tag are added whenever user ids are
		// enabled and a user id exists, in both branches below.
		param = new BasicNameValuePair("q", searhText);
		params.add(param);
		if(mID != null){
			param = new BasicNameValuePair("mid", mID);
			params.add(param);
		}
		if(useDirectoryUserId && userid != null && password!=null){
			param = new BasicNameValuePair("username", userid);
			params.add(param);
			if(tagname != null){
				param = new BasicNameValuePair("tag", tagname);
				params.add(param);
			}
		}else if (useDirectoryUserId && userid != null){
			param = new BasicNameValuePair("username", userid);
			params.add(param);
			if(tagname != null){
				param = new BasicNameValuePair("tag", tagname);
				params.add(param);
			}
		}
		final SchoolDataReader schoolDataReader = new SchoolDataReader(context);
		// In district mode the school list is sent as comma-separated ids, so saved categories
		// ["12", "40"] become schools=12,40. If nothing is saved yet, each school is first cached
		// as a category and the list is read back. An empty result sets noCategory, and an app
		// with no schools sends schools=0.
		if(ApplicationController.isDistrictApp && isDistrict){
			List<String> schoolsList = schoolDataReader.getSchoolIds();
			if(schoolsList != null && !schoolsList.isEmpty()){
				List<String> catParam = SchoolDataReader.getSavedCategories(context, mID);
				if(catParam==null){
					List<School> schoolList = schoolDataReader.getSchoolList();
					for(School school : schoolList) {
						SchoolDataReader.cacheCategoryList(context, mID, "999", school.getSchoolID()+"", school.getDisplayName());
					}
					catParam = SchoolDataReader.readCategoryfromCache(context, mID, null, "0");
					if(!catParam.isEmpty()) {
						param = new BasicNameValuePair("schools",TextUtils.join(",",catParam));
						params.add(param);
					} else	{
						noCategory=true;
					}
				} else if(catParam.isEmpty()){
					noCategory=true;
				} else{
					param = new BasicNameValuePair("schools",TextUtils.join(",",catParam));
					params.add(param);
				}
			} else {
				param = new BasicNameValuePair("schools","0");
				params.add(param);
			}
		}
		return Utils.buildFeedUrl(this, R.string.directoryFeed, params);
	}

	@Override
	public void onFeedRetrevied(int httpStatus) {
		// Handles the whole-directory download. An empty 200 response shows a district-specific
		// hint or the no-results text, and outside district mode it also hides the side index.
		if(httpStatus == 200){
			if(feedParser.getData().isEmpty()){
				progressBar.setVisibility(View.GONE);
				Toast.makeText(context, "No data found!", Toast.LENGTH_SHORT).show();
                backgroundTextView.setVisibility(View.VISIBLE);
                if(isDistrict) {
                    backgroundTextView.setText("Select a school from filter to see Directories");
                } else {
                    backgroundTextView.setText(getString(R.string.noresults));
                    indexLayout.setVisibility(View.GONE);
                }
			} else {
				// After a search the cancel button is re-enabled before setList() rebuilds the
				// list.
				if(isSearchMode)
					cancelButton.setEnabled(true);

				setList();
			}
		} else {
			// Any status other than 200 leaves the current list as it is and only shows the
			// message text.
			progressBar.setVisibility(View.GONE);
            backgroundTextView.setVisibility(View.VISIBLE);
            if(isDistrict) {
                backgroundTextView.setText("Select a school from filter to see Directories");
            } else
                backgroundTextView.setText(getString(R.string.nodata));
		}
	}

	/**
	 * Determines the characters used for alphabetical jump-list positions.  How it works,
	 * is each time the next character changes of the alphabet it adds the character to the list of sections
	 * to be used in the jump list and it registers the position of that section so that the listview can know
	 * the proper jump position to go to
	 * @param combinedSortedEntries	-	The sorted list of combined directory entries
	 * @param headerSections	-	A list that results from this method will populate these section strings so as to know which characters to use in the jump-list
	 * @return	- The number of sections (can be used to offset the header views)
	 */
private int  findSectionCount( List<Contact> combinedSortedEntries, LinkedHashMap<Integer,Character> headerSections )
{
	// Each header key is the contact's index plus the number of headers already placed, so keys
	// are positions in the combined row list. For Adams, Allen, Baker, 7Eleven this gives A at 0,
	// B at 3 and # at 5, with the rows Adams 1, Allen 2, Baker 4 and 7Eleven 6.
	headerSections.clear();
	synchronized (mLock) {
		int currentIndex= 0;
		boolean isNonCharSectionAdded=false;
		for(Contact contact:combinedSortedEntries)
		{
			// Contacts with empty names still count as rows, but they never start a section.
			if(TextUtils.isEmpty(contact.getFullName())) {
				currentIndex++;
				continue;
			}
			char firstChar = contact.getFullName().toUpperCase().charAt(0);
			// containsValue means a letter gets only its first header even if it shows up again
			// later. All digit-first names share one '#' header, and other non-letter first
			// characters each get their own header.
			if (!headerSections.containsValue(firstChar) && !Character.isDigit(firstChar)) {
				headerSections.put(currentIndex+headerSections.size(), firstChar);
			} else if (Character.isDigit(firstChar) && !isNonCharSectionAdded) {
				headerSections.put(currentIndex+headerSections.size(), '#');
				isNonCharSectionAdded = true;
			}
			currentIndex++;
		}
		return headerSections.size();
	}
}

	private ListView list;
	/**
	 * Guards the section computation and the unfiltered copy in DirectoryFilter, which can run on
	 * the filter's worker thread.
	 */
	private final Object mLock = new Object();

	/**
	 * A custom listAdapter that displays the directory entries in a list with alphabetical section headers
	 */
	private class CustomListAdapter extends BaseAdapter implements Filterable{

		public static final int TYPE_SECTION = 0;
		public static final int TYPE_TEXT = 1;

		/**
		 * contacts is the full source list and filteredContacts is the visible subset. Row count
		 * and positions come from the visible subset plus the header map.
		 */
		private List<Contact> contacts;
		private ArrayList<Contact> filteredContacts;
		private LinkedHashMap<Integer,Character> headerInsertionPoints;

		public CustomListAdapter(List<Contact> data, LinkedHashMap<Integer,Character> headerInsertionPoints)
		{
			contacts = data;
			this.headerInsertionPoints = headerInsertionPoints;
			
			this.filteredContacts = new ArrayList<Contact>(data);
		}


		public int getCount() {
			// Header rows and contact rows are counted together; this must match the keys produced
			// by findSectionCount.
			return (headerInsertionPoints.size() + filteredContacts.size());
		}

		public int getFilteredItemsCount(){
			return filteredContacts.size();
		}
		@Override
		public Object getItem(int position)
		{
			Object item = null;

			// Header positions return the header character as a String. Any other position is
			// shifted down by the headers before it, so position 4 with headers at 0 and 3 maps to
			// contact index 2. A position past the end returns null.
			if(headerInsertionPoints != null && headerInsertionPoints.containsKey(position)){
				return String.valueOf(headerInsertionPoints.get(position));
			}else{
				//skip the section headers placed before this position
				int headersBefore = 0;
				for (int i = 0; i < position; i++) {
					if(headerInsertionPoints != null && headerInsertionPoints.containsKey(i)){
						headersBefore++;
					}
				}
				int pos = position - headersBefore;
				if(pos < filteredContacts.size()){
					item = filteredContacts.get(pos);
				}
			}

			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled(){
			// Returning false makes ListView ask isEnabled for each row, which keeps header rows
			// from being clicked or selected.
			return false;
		}
		@Override
		public boolean isEnabled(int position){
			 if(headerInsertionPoints != null && headerInsertionPoints.containsKey(position))
			 {
			        return false;
			 }else{
				    return true;
			 }
		}
		@Override
		public int getItemViewType(int position){
			if(headerInsertionPoints != null && headerInsertionPoints.containsKey(position)){
				return TYPE_SECTION;
			}else{
			   return TYPE_TEXT;
			}
		}
		@Override
		public int getViewTypeCount() {
			// Two view types let ListView recycle header and contact rows separately, so a header
			// view is never handed back for a contact row.
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			int rowType = getItemViewType(position);

			if(convertView == null)
			{	
				switch (rowType) {
				case TYPE_SECTION:
			        convertView = ((LayoutInflater) Directory.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.directory_common_listheader, parent,false);
					break;
				case TYPE_TEXT:
					convertView = ((LayoutInflater) Directory.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.directory_common_listrow, null);
					break;

				default:
					break;
				}
			}
			switch (rowType) {
			case TYPE_SECTION:
				TextView sortby = null;
				sortby = (TextView)convertView.findViewById(R.id.directory_listheader_header); 
				if(sortby != null)
					sortby.setText((String)getItem(position));
				break;
			case TYPE_TEXT:
				// A null item, from a position past the filtered list, shows as a blank row rather
				// than failing.
				TextView tv = (TextView) convertView.findViewById(R.id.directory_listrow_entry);
				if(getItem(position) != null){
					if(tv != null) {
						tv.setText(((Contact)getItem(position)).getFullName());
					}
				} else {
					if(tv != null)
						tv.setText("");
				}
				break;
			default:
				break;
			}
			return convertView;
		}


		@Override
		public Filter getFilter() {
			// A new filter is created on every call, so each search uses its own Filter instance.
			filter = new DirectoryFilter();
			return filter;
		}
		private DirectoryFilter filter;

		private class DirectoryFilter extends Filter{			

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				ArrayList<Contact> results = new ArrayList<Contact>();
				// Matching is a case-insensitive substring test on name, grade, tags, job title,
				// department and children. The else-if chain adds each contact at most once even
				// when several fields match. An empty constraint returns the full list.
				if (constraint != null && constraint.length() != 0) {

					constraint = constraint.toString().toLowerCase(); 

					for (Contact contact : contacts) {
						String fullName = contact.getFullName().toLowerCase();
						String jobTitle = contact.getJobTitle().toLowerCase();
						String deptName = contact.getDepartment().toLowerCase();
						String classInfo = contact.getChildren().toLowerCase();
						String classLevel = contact.getGrade().toLowerCase();
						String tags = contact.getTags().toLowerCase();							

						if(fullName.contains(constraint))
							results.add(contact);

						else if(classLevel.contains(constraint))
							results.add(contact);
						
						else if(tags.contains(constraint))
							results.add(contact);
						
						else if(jobTitle.contains(constraint))
							results.add(contact);

						else if(deptName.contains(constraint))
							results.add(contact);

						else if(classInfo.contains(constraint))
							results.add(contact);
					}
				}else {
					synchronized (mLock) {
						results.addAll(contacts);
					}
				}					
				oReturn.values = results;
				oReturn.count = results.size();
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// Runs on the UI thread. It swaps in the filtered list and recomputes headers into
				// the shared map before notifying, so row positions and side index jumps stay in
				// step.
				filteredContacts = (ArrayList<Contact>)results.values;
				headerInsertionPoints.clear();
				findSectionCount(filteredContacts,headerInsertionPoints);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Toggles the search icon and filters the in memory list as the search text changes.
	 */
	private class SearchTextWatcher implements TextWatcher{

		/**
		 * The clear icon is shown only while the field has text.
		 */
		public void afterTextChanged(Editable s) {
			if(s.length() == 0)
				imgSearch.setVisibility(View.GONE);
			else
				imgSearch.setVisibility(View.VISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Non-blank text filters the local list. Empty or whitespace-only text resets it. In
			// server-search mode typing does nothing and searches wait for the Search action.
			if(s.length() > 0 && s.toString().trim().length() > 0 && adapter != null && !useServerSearch){
				filterString(s.toString());
			}else{
				if(!useServerSearch){
					clearFilter();	
				}
			}
		}
	}

    /**
     * Set by the URL builders when no school or category is available and cleared only when the
     * school picker is opened; the fetch methods return early while it is set.
     */
    private boolean noCategory;
	private boolean fromDetails;

	@Override
	protected void onBackButtonPressed(View button){
		// Returns RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onForwardButtonPressed(View button){

		super.onForwardButtonPressed(button);

		// District apps open the school picker and clear noCategory and fromDetails so the next
		// retrieveFeed() rebuilds the parser and URL for the new schools. Integer.valueOf needs
		// mID to hold a number here.
		if(ApplicationController.isDistrictApp && isDistrict)
		{
			noCategory=false;
			fromDetails=false;
			searchText.setText("");
			Intent intent = new Intent(context, SchoolCategoryListActivity.class);
			intent.putExtra("ModuleID", Integer.valueOf(mID));
			startActivityForResult(intent,0);
		}else{
			// Other apps open the filter screen and fall back to module id 15 when none was passed
			// in.
			Intent intent = new Intent(this, DirectoryFilterActivity.class);
			intent.putExtra("Title",forwardTextView.getText().toString());
			intent.putExtra("username", userid);
			intent.putExtra("ModuleID", this.getIntent().getIntExtra("ModuleID", 15));
			startActivityForResult(intent, REQUEST_FILTER);
		}
	}

	/**
	 * Clears the adapter and shows the empty text followed by the screen title, used after a fetch
	 * was skipped for lack of schools.
	 */
	void callnoSchools()
	{
		progressBar.setVisibility(View.GONE);
		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setText(getResources().getString(R.string.empty_text)+" "+title);
		list.setEmptyView(emptyView);
		list.setAdapter(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored, so the previous tag and data stay in place.
		if(resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_FILTER:
            tagname = data.getExtras().getString("tagname",null);
            userid = data.getExtras().getString("username",null);
            // Clearing the parser data allows the retrieveFeed() in onResume, which runs after
            // this method, to download with the new tag and user.
            feedParser.getData().clear();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		String selectedSection = ((TextView)v).getText().toString();
		// For '#', if the first contact starts with a letter, the digit names were moved to the
		// end, so the list jumps to the last position; otherwise it jumps to the top.
		if(selectedSection.equalsIgnoreCase("#")) {
			final List<Contact> data = feedParser.getData();
			if(data != null && data.size() > 0) {
				Contact contact = data.get(0);
				if(!TextUtils.isEmpty(contact.getFullName())) {
					boolean isLetterFound = Character.isLetter(contact.getFullName().charAt(0));
					if(isLetterFound) {
						list.setSelection(list.getAdapter().getCount());
					} else {
						list.setSelection(0);
					}
				}
			}
		} else {
			// Letters are looked up in the current header map ignoring case; a letter with no
			// contacts matches no entry and the list does not move.
			for (Map.Entry<Integer, Character> entry : insertionPoints.entrySet()) {
				if (selectedSection.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
					list.setSelection(entry.getKey());
					break;
				}
			}
		}
	}

	private void showCategoryDialog () {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.directory_filter_layout, null);
		View headerView = promptsView.findViewById(R.id.filter_header_layout);
		headerView.setVisibility(View.GONE);
		View lv = promptsView.findViewById(R.id.directory_filter_list);
		android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		lv.setLayoutParams(param);
		// Category names come from the "categories" parcelable extra and are shown in a plain list
		// inside a dialog.
		List<Category> catagories = getIntent().getParcelableArrayListExtra("categories");
		getIntent().getIntExtra("cat_pos", 0);
		List<String> categoriesList = new ArrayList<String>();
		for (Category category : catagories) {    	
			String cat = category.getTagname();
			categoriesList.add(cat);
		}
		ListView listView = (ListView)promptsView.findViewById(R.id.listView_Groups);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Directory.this, android.R.layout.simple_list_item_1, categoriesList);
		listView.setAdapter(adapter);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(promptsView);
		AlertDialog alert = dialog.create();
		alert.show();

		listView.setOnItemClickListener((parent, view, position, id) -> {
			tagname = parent.getItemAtPosition(position).toString();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			alert.dismiss();

			// Picking the category already shown closes the dialog without searching. Otherwise
			// the label and title are updated and a server search runs with the current search
			// text and the new tag.
			if(tagname.equals(tvCategoryText.getText().toString())) {
				return;
			} else {
				if(!TextUtils.isEmpty(tagname)){
					String category = tagname;
					if(category.length() > 9)
						category = category.substring(0, 8) + "...";
					tvCategoryText.setText(category);
				}

			}
			setActivityTitle(tagname);
			ApplicationController.sendTrackerEvent(TAG, "Directory Searched", "Search", 0);
			retrieveFeed(searchText.getText().toString());
		});
	}

	TextView tvCategoryText;
}
