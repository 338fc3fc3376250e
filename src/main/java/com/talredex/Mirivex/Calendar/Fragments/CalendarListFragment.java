/*
 * Shows a scrolling list of calendar events for one module, starting from the current date, with a
 * search box and paging as the user scrolls. onResume starts a fresh first-page load or re-runs
 * the search. The results come back through the listener callbacks onDataRetreived, onError and
 * onFeedEmpty. In normal mode the event adapter is wrapped in EndlessCalendarListAdapter, which
 * asks the same RetrieveEvent task for the next page and appends it; search results use the plain
 * adapter. Tapping an event sends its fields to CalendarDetails and sets isEventSelected, so the
 * next resume keeps the list and restores its saved scroll position. The forward button opens a
 * school or category chooser, and the chosen categoryId is used by the next resume.
 */
package com.talredex.Mirivex.Calendar.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.commonsware.cwac.adapter.EndlessAdapter;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Calendar.Activity.CalendarCategories;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.Calendar.Activity.EventCalanderListActivity;
import com.talredex.Mirivex.Calendar.Adapter.EventAdapter;
import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.Event;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.Calendar.Tasks.RetrieveEvent;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Displays list of events. Seeded with current date to make endless calls for
 * retrieving future events
 */
public class CalendarListFragment extends Fragment implements
		CalendarFeedRetreivedListener {

	/** Context */
	private BaseFrameActivity context;
	/** Adapter for list of events */
	private EventAdapter eventAdapter;

	/** To show empty text on empty data */
	private TextView emptyText;
	/** Progress bar */
	private ProgressBar progressBar;
	/** List control */
	private ListView list;
	/** Inflated view */
	private View inflatedView;
	/** Delete button */
	private TextView imgCancelButton;
	/** True if data in search mode else searchmode hidden */
	private boolean isSearchMode;
	private static final String TAG = "CalendarList";

	/** Category id associated with this list */
	private String categoryId;
	/** Request code */
	private static final int CATEGORY_REQUEST = 999;
	/** When enterned searchText */
	private EditText searchText;
	/** Event statistics current page count */
	private final int currentPageCount = 1;
	/** Title for calendar */
	private String title;
	/** Search tag for categories */
	private boolean isSearchEvents = false;
	/** Selection stamp for activities popped up ahead */
	private boolean isEventSelected = false;

	/** List state */
	protected Parcelable listState;
	
	/** Module id associated with displaying module */
	private int moduleID;
	
	/**
	 * Read from the "isDistrict" argument; together with ApplicationController.isDistrictApp it
	 * decides whether onForwardButtonPressed opens the school list or the category list.
	 */
	private boolean isDistrict;
	/**
	 * Not read here; it is only passed on unchanged as the "Param" extra to either chooser screen.
	 */
	private String param;

	/** Show tabs */
	private boolean showTabs = false;
	/** Paginated event retreive task */
	RetrieveEvent eventRetreiveTask;
	/**
	 * Replaced by the categories of each onDataRetreived callback, so it can become null; it is
	 * sent to CalendarCategories as a parcelable list.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * When true, the activity's main layout is hidden and the first retrieved event is opened in
	 * CalendarDetails, after which the host activity finishes.
	 */
	private boolean redirectDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; a missing "ModuleID" falls back to 3.
		redirectDetail = getArguments().getBoolean("redirect_detail", false);
		moduleID =  getArguments().getInt("ModuleID", 3);
		isDistrict = getArguments().getBoolean("isDistrict",false);
		title = getArguments().getString("Title");
		param = getArguments().getString("Param");
		categoryId = getArguments().getString("categoryId");
		
		Timber.d( "Module ID: "+ moduleID);
		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, and so isSearchMode, categoryId and listState, across configuration
		// changes of the host activity.
		setRetainInstance(true);
	}
	
	public void setCategoryId(String categoryId){
		this.categoryId = categoryId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.calendarevent_fragment_main,
				null);
		// Assigned before intializeViews, because Utils.enableFocusToList and the RetrieveEvent
		// constructor both receive it.
		context = (BaseFrameActivity)getActivity();
		intializeViews();
		// Stays visible until one of the listener callbacks hides it.
		progressBar.setVisibility(View.VISIBLE);


		ThemeManager.changeTheme(context, inflatedView);
		if(redirectDetail){
			// The view is looked up in the activity, not in inflatedView, so the whole calendar
			// screen is hidden while the redirect to details happens.
			context.findViewById(R.id.calendar_main_layout).setVisibility(View.GONE);
		}
		return inflatedView;
	}

	private void intializeViews() {
		
		emptyText = (TextView) inflatedView.findViewById(R.id.tv_empty_text);
		emptyText.setVisibility(View.GONE);
		list = (ListView) inflatedView
				.findViewById(R.id.lazyevents_calendarevent_list);
		// Do not show list initially using Visibility.invisible
		list.setVisibility(View.INVISIBLE);
		// Let the list's children take focus
		Utils.enableFocusToList(context, list);
		
		// onResume replaces this instance before any load starts, so this one only exists until
		// then.
		eventRetreiveTask = new RetrieveEvent(context, Integer.toString(moduleID), categoryId);

		// The progress bar belongs to the activity's base frame, not to this fragment's layout.
		progressBar = (ProgressBar) getActivity().findViewById(
				R.id.common_baseframe_Progress);

		imgCancelButton = (TextView) inflatedView
				.findViewById(R.id.lazyevents_calendarevent_delete);
		imgCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Emptying the text also fires SearchTextWatcher, which clears search mode and
				// calls onResume on its own.
				searchText.setText("");
				isSearchMode = false;
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				progressBar.setVisibility(View.VISIBLE);
				// isSearchMode is now false, so this call restarts paging from today in onResume.
				onResume();
			}
		});

		searchText = (EditText) inflatedView
				.findViewById(R.id.lazyevents_calendarevent_searchText);
		searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		searchText.setCursorVisible(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; other actions return false and
				// keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
		            return true;
		        }
		        return false;
			}
		});
		searchText.addTextChangedListener(new SearchTextWatcher());

		// Keeps the keyboard hidden when the screen first opens, even though the search box is
		// focusable.
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		
		ImageView imgSearch = (ImageView) inflatedView
				.findViewById(R.id.lazyevents_calendarevent_searchicon);
		imgSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});
	}

	
	/** 
	 * Perform search
	 */
	protected void performSearch() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		isSearchMode = true;
		progressBar.setVisibility(View.VISIBLE);
		// The results come back to onDataRetreived while isSearchMode is true, so they are bound
		// without the endless wrapper.
		eventRetreiveTask.searchEvents(searchText.getText().toString(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The retrieve task is recreated on every resume, with the category id of the arguments or
		// of setCategoryId, so paging restarts from the current date.
		eventRetreiveTask = new RetrieveEvent(context, Integer.toString(moduleID), categoryId);
		/** Begin new search resetiing old state */
		if (!isSearchMode && !isEventSelected) {
			progressBar.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			eventRetreiveTask.retreiveEventsAsync(new Date(), 1, this);
		}
		/** Rebind calendar list again in search mode */
		else if (isSearchMode && searchText.getText().length() > 0
				&& !isEventSelected) {
			performSearch();
		}
		// If event has been selected, do nothing.
		isEventSelected = false;
	}
	
	@Override
	public void onDataRetreived(EventMetadata eventMetadata,
			List<Event> eventList, ArrayList<Category> incomingCategories) {
		try {
			/** Eliminate view */
			if(redirectDetail)
			{
				// If eventList is empty, get(0) throws, and the catch at the end only prints the
				// stack trace.
				performClick(eventList.get(0));
				context.finish();
				return;
			}
			/** Hide the empty view when no school category is active */
			if(ApplicationController.isDistrictApp)
			{
			    // The activity's empty view is hidden in district event mode when SchoolDataReader
			    // reports no active category id for this module.
			    if(ApplicationController.isEventDistrict && SchoolDataReader.getActiveCategorisId(context, ""+moduleID)==null){
				    ((TextView) getActivity().findViewById(R.id.empty)).setVisibility(View.GONE);
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
			categories = incomingCategories;

			/** Load data */
			eventAdapter = new EventAdapter(context, eventList,	new Date(), eventMetadata.isShowTime(), true);

			if(isSearchMode){
				// An empty search result leaves the previous adapter bound instead of clearing the
				// list.
				if (eventAdapter!=null && !eventAdapter.isEmpty()){
					list.setAdapter(eventAdapter);
				}
			}else{
				EndlessCalendarListAdapter pagedAdapter = new EndlessCalendarListAdapter(
						eventAdapter);
				// The pager is bound only when the wrapped adapter has rows; otherwise the earlier
				// adapter stays.
				if(!pagedAdapter.isEmpty()){
					list.setAdapter(pagedAdapter);
				}
			}

			// listState is saved by performClick, so after returning from details the list scrolls
			// back to where it was.
			if (listState != null) {
				list.onRestoreInstanceState(listState);
			}

			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The position is looked up in the plain eventAdapter, even when the list is
					// bound to the endless wrapper.
					performClick((Event) eventAdapter.getItem(position));
				}
			});
			list.setVisibility(View.VISIBLE);
			
			TextView view = (TextView)getActivity().findViewById(R.id.common_topbar_righttext);
			
			// The right topbar text is chosen in one of three ways. A district app with saved
			// schools shows the schools label. With no categories, blank text is shown only when a
			// category is selected. Otherwise the categories go to the Calendar activity, and
			// blank text shows only when no category is chosen, this is not a search for events,
			// and there are two or more categories; for example, a single category leaves the view
			// untouched.
			if(ApplicationController.isDistrictApp && ApplicationController.isSchoolsSaved)
			{
				view.setVisibility(View.VISIBLE);
				view.setText(getResources().getString(R.string.schools));
			}
			
			else if(categories==null || categories != null && categories.isEmpty()){
				if(!TextUtils.isEmpty(categoryId) && view != null){
					view.setVisibility(View.VISIBLE);
					view.setText("");
				}
			}else{
				if(getActivity()!=null){
					((Calendar)getActivity()).setCategories(categories);
				}
				if(categoryId==null && !isSearchEvents 
						&& (categories != null && categories.size() > 1 )){
					if(view != null){
						view.setVisibility(View.VISIBLE);
						view.setText("");
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure while binding is only printed, and the views keep whatever state they
			// had reached.
			e.printStackTrace();
		}
		
		
	}

	protected void performClick(Event selectedEvent) {
		Intent eventDetail = new Intent(context, CalendarDetails.class);
		eventDetail.putExtra("Des", selectedEvent.getDescription());
		/** Use parent title */
		if(!redirectDetail)
		eventDetail.putExtra("Title", selectedEvent.getTitle());
		else
		eventDetail.putExtra("Title", title);	
		// The pattern gives an abbreviated month, a two-digit day and a four-digit year; "EEEE"
		// below gives the full weekday name.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
		eventDetail.putExtra("EventDate", formatter.format(selectedEvent.getDate()));
		
		// The end extras are added only when both the end date and the end time are present;
		// otherwise CalendarDetails gets no end fields.
		if(selectedEvent.getEndDate() != null && selectedEvent.getEventendTime() != null)
		{
			formatter = new SimpleDateFormat("MMM dd yyyy");
			eventDetail.putExtra("EventEndDate", formatter.format(selectedEvent.getEndDate()));
			formatter = new SimpleDateFormat("EEEE");
			eventDetail.putExtra("EventEndDay", formatter.format(selectedEvent.getEndDate()));
			eventDetail.putExtra("EventEndTime", selectedEvent.getEventendTime());
		}
			
		formatter = new SimpleDateFormat("EEEE");
		eventDetail.putExtra("EventDay", formatter.format(selectedEvent.getDate()));
		eventDetail.putExtra("EventLocation", selectedEvent.getLocation());
		eventDetail.putExtra("Link", selectedEvent.getUrl());
		eventDetail.putExtra("EventTime", selectedEvent.getEventTime());
		eventDetail.putExtra("EventUTCTime", selectedEvent.getUTCTime());
		eventDetail.putExtra("EventAllDay", selectedEvent.getAllday());
		eventDetail.putExtra("EventTimeOverride", selectedEvent.getEventTimeOverride());
		eventDetail.putExtra("uniqueId", selectedEvent.getGuid());
		// Set before the details screen opens, so the onResume that runs on return skips the
		// reload.
		isEventSelected = true;
		startActivityForResult(eventDetail, 0);
		// Saved for the next onDataRetreived, which restores the scroll position.
		listState = list.onSaveInstanceState();
		// Record analytics for Event View
		ApplicationController.sendTrackerEvent("Events", "Event Selected",
				selectedEvent.getTitle(), 0);
	}

	@Override
	public void onError(String errorMessage) {
		progressBar.setVisibility(View.INVISIBLE);
		// Dialog id 0 is shown by the host activity, and only while it is not finishing.
		if(!context.isFinishing())
			context.showDialog(0);

	}

	@Override
	public void onFeedEmpty() {
		progressBar.setVisibility(View.GONE);
		// The adapter is removed so that rows from a previous load or search don't stay under the
		// empty message.
		list.setAdapter(null);
		emptyText.setVisibility(View.VISIBLE);
		emptyText.setText("No Data Available");
	}

	public void onNoDataDialogOKClicked() {
		// Runs the same load-or-search choice that onResume makes, using the current flags.
		onResume();
	}

	public void onForwardButtonPressed(View view) {
		// The district path finishes the current activity before it opens the school list.
		if(ApplicationController.isDistrictApp && isDistrict){
			getActivity().finish();
			Intent eventCatIntent = new Intent(context, EventCalanderListActivity.class);
			eventCatIntent.putExtra("ModuleID", moduleID);
			eventCatIntent.putExtra("Param",param);
			eventCatIntent.putExtra("incomingActivity", "List");
			eventCatIntent.putExtra("isDistrict",
					isDistrict);
			eventCatIntent.putExtra("Title", getString(R.string.schools));
			startActivityForResult(eventCatIntent, CATEGORY_REQUEST);
		}else
		{
			Intent eventCatIntent = new Intent(context, CalendarCategories.class);
			eventCatIntent.putExtra("ModuleID", moduleID);
			eventCatIntent.putExtra("Title", getString(R.string.categories));
			eventCatIntent.putExtra("Param",param);
			eventCatIntent.putExtra("incomingActivity", "List");
			// The categories received in the last onDataRetreived, which may be null.
			eventCatIntent.putParcelableArrayListExtra("categories", categories);
			startActivityForResult(eventCatIntent, CATEGORY_REQUEST);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen categories are read by the reload in onResume.
		if (requestCode == CATEGORY_REQUEST && resultCode == android.app.Activity.RESULT_OK && data != null)
			setCategoryId(data.getStringExtra("categoryId"));
	}


	/**
	 * Adapter that uses retrieve event to get paganited data
	 */
	private class EndlessCalendarListAdapter extends EndlessAdapter {

		/**
		 * Inflated once and reused for every pending row.
		 */
		private View pendingView;
		private List<Event> fetchedEvents;

		public EndlessCalendarListAdapter(ListAdapter listAdapter) {
			super(listAdapter);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			if (pendingView == null) {
				pendingView = context.getLayoutInflater().inflate(
						R.layout.lazyevents_common_pendingrow, null);
			}
			ProgressBar progressBar = (ProgressBar) pendingView
					.findViewById(R.id.lazyevents_pending_progressBar1);
			progressBar.setVisibility(View.VISIBLE);
			return (pendingView);
		}

		@Override
		protected boolean cacheInBackground() {
			// Fetch the next page of events
			fetchedEvents = new ArrayList<Event>();
			// In EndlessAdapter this runs off the UI thread; returning false stops further paging.
			// It requests the page after the task's current one; for example, if the task reports
			// page 1, page 2 is fetched, again anchored at now.
			boolean continueCaching = eventRetreiveTask
					.retreiveEvents(new Date(),
							eventRetreiveTask.getCurrentPageCount() + 1,
							fetchedEvents);
			Timber.d( "Progressive Caching " + continueCaching
					+ " " + fetchedEvents.size());
			return (continueCaching);
		}

		@Override
		protected void appendCachedData() {
			EventAdapter eventAdapater = (EventAdapter) getWrappedAdapter();
			// Runs after a successful cacheInBackground; the wrapped adapter is the eventAdapter
			// passed to the constructor, so the new events are added after the existing rows.
			eventAdapater.add(fetchedEvents);
		}

		@Override
		protected boolean onException(View pendingView, Exception e) {
			// Returning false ends the endless loading after any fetch exception.
			return (false);
		}
	}

	/**
	 * Perform action based on search box pulse
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			/* Call everytime it is changed */
			if (s.length() == 0) {
				// An empty search box leaves search mode and reloads the dated list through
				// onResume.
				imgCancelButton.setVisibility(View.GONE);
				isSearchMode = false;
				onResume();
			} else {
				imgCancelButton.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Ignore
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Ignore
		}
	}
}
