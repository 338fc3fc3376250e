/*
 * Shows a campus's buildings on a Google map, with a draggable bottom sheet that lists them
 * alphabetically under letter headers, a side letter index that jumps the list, and a search field
 * that filters it. Buildings come from the launching intent or, when that leaves no campus, from a
 * feed downloaded once the map is ready. bindData then picks the default campus, builds the
 * sectioned list, records the header positions and drops pins. onMapReady must run before
 * bindData, setMapMode or addPins, because all of them use the lateinit map. The GPS button checks
 * location settings and permissions, then centres on one network fix if it lies near the campus
 * centre; the chosen map type and that fix are saved and reused on the next launch.
 */
package com.talredex.Mirivex.XCampusMap.Activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mirivex.groupchat.mvp.DataManager
import com.mirivex.groupchat.mvp.data.ListItem
import com.talredex.Mirivex.ApplicationController.ApplicationController
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener
import com.talredex.Mirivex.R
import com.talredex.Mirivex.ThemeManager.ThemeManager
import com.talredex.Mirivex.Utils.Utils
import com.talredex.Mirivex.XCampusMap.Model.Building
import com.talredex.Mirivex.XCampusMap.Model.Campus
import com.talredex.Mirivex.XCampusMap.Model.ListSection
import com.talredex.Mirivex.XCampusMap.Model.MapFeed
import com.talredex.Mirivex.XCampusMap.Parser.MapFeedParser

import java.util.Locale

import timber.log.Timber

/**
 * Serves as the click listener for the header buttons and the side index letters, receives the
 * feed download result, and receives the map once the fragment has created it.
 */
open class CampusMap : BaseFrameActivity(), OnClickListener,
    OnFeedRetreivedListener, OnMapReadyCallback {
    lateinit var mBottomSheetBehaviour: BottomSheetBehavior<View>
    lateinit var map: GoogleMap
    private lateinit var downloadTask: DownloadOrRetreiveTask
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CustomAdapter
    private val mapFeedParser = MapFeedParser()
    private var callingFromModule = 0
    private var currentCampus: Campus? = null
    /**
     * Filled from the default campus's id in bindData, and compared with building ids in bindData
     * and addPins; it stays uninitialised when no campus is marked default.
     */
    private lateinit var defaultBuildingId: String
    /**
     * When false, a list tap clears the map so only the tapped building's pin shows, and bindData
     * pins only the default building.
     */
    var showAllPins = false
    /**
     * Starts at 19 for the first camera position in onMapReady, then bindData replaces it with the
     * default campus's zoom level.
     */
    private var zoomLevel = 19f
    /**
     * Measured in metres, the unit that Location.distanceBetween fills in, and compared against
     * that result in locationListener.
     */
    private val TEN_MILES: Float = 16090f
    private lateinit var indexLayout: LinearLayout
    private lateinit var imgSearch: ImageView
    /**
     * Maps each distinct string in R.array.alphabet to its first position; only the keys are used,
     * as the letters of the side index.
     */
    private lateinit var mapIndex: LinkedHashMap<String, Int?>
    /**
     * Maps list positions to section letters; the positions count rows in the unfiltered adapter
     * list, headers included.
     */
    private val insertionPoints = LinkedHashMap<Int, Char>()
    private lateinit var locationManager: LocationManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentPane(R.layout.activity_map)

        // Buildings passed in by the caller are put into the parser's feed, so onMapReady can bind
        // them without downloading.
        if(intent?.extras?.get("buildings") != null){
            // Relies on the parser already holding a non-null mapFeed; the !! throws otherwise.
            mapFeedParser.mapFeed!!.buildings = intent.extras?.get("buildings") as MapFeed.Buildings?
        }

        indexLayout = findViewById<LinearLayout>(R.id.side_index)
        indexLayout.setBackgroundColor(ThemeManager.getCustomColor("mirivex_blue"))
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        recyclerView = findViewById(R.id.rv_map_location_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.map_bottom_sheet_layout).setBackgroundColor(ThemeManager
            .getCustomColor("mirivex_blue"))
        var v = findViewById<View>(R.id.xcampusmap_header_map_view)
        v.setOnClickListener(this)
        v = findViewById(R.id.xcampusmap_header_gps)
        // If hideMapGpsIcon is true and checkPermissions is false, the later INVISIBLE wins over
        // GONE, so the icon still takes its space.
        if (resources.getBoolean(R.bool.hideMapGpsIcon)) {
            v.visibility = View.GONE
        }
        v.setOnClickListener(this)
        if (!resources.getBoolean(R.bool.checkPermissions)) {
            v.visibility = View.INVISIBLE
        }
        progressBar = findViewById(R.id.common_baseframe_Progress)
        // Falls back to 7 when the extra is absent; the value goes into the feed's mid parameter
        // and the download task's name.
        callingFromModule = intent.getIntExtra("ModuleID", 7)

        // The map arrives later through onMapReady, so nothing in onCreate may touch map; the !!
        // requires the fragment to be in activity_map.
        var mapFragment = supportFragmentManager
            .findFragmentById(R.id.xcampusmap_main_mapView) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        // init the bottom sheet behavior
        mBottomSheetBehaviour = BottomSheetBehavior.from(findViewById(R.id.map_bottom_sheet_layout))
        // adjust the peek height while the bottom sheet slides
        mBottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior
                .BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The peek height follows the drag, e.g. offset 0.6 gives a 250dp peek and 0.3
                // gives 70dp, so a half-open sheet stays partly visible when released.
                if (slideOffset >= 0.45) {
                    mBottomSheetBehaviour.setPeekHeight(Utils.dipConverter(context, 250f))
                } else {
                    mBottomSheetBehaviour.setPeekHeight(Utils
                        .dipConverter(context, 70f))
                }
            }
        })

        /**
         * Expands the bottom sheet when the search field is focused or clicked
         */
        val etSearch = findViewById<EditText>(R.id.xcampusmap_search_searchText)
        etSearch.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }
        }
        etSearch.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        })
        // Filters the building list on each keystroke and shows the clear icon only while text is
        // present.
        etSearch.addTextChangedListener(SearchTextWatcher())
        // Clear the search text and the filter
        imgSearch = findViewById(R.id.directory_main_searchicon)
        imgSearch.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // Emptying the text also hides this icon through
                // SearchTextWatcher.afterTextChanged.
                etSearch.setText("")
                clearFilter()
            }
        })
    }

    /**
     * Opens the campus list screen with the same buildings object; the title extra falls back to
     * "Title" when the launching intent has none.
     */
    override fun onForwardButtonPressed(v: View) {
        val intent = Intent(this, CampusLocationList::class.java)
        intent.putExtra("buildings", mapFeedParser.mapFeed!!.buildings)
        intent.putExtra("title", getIntent()?.extras?.getString("Title", "Title"))
        startActivity(intent)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isTiltGesturesEnabled = true
        map.uiSettings.isMapToolbarEnabled = false
        // start at the last saved location
        var latitude: String = DataManager.getInstance().getString("key_latitude", "0")
        var longitude: String = DataManager.getInstance().getString("key_longitude", "0")
        val cp = CameraPosition.Builder().zoom(zoomLevel).target(LatLng(latitude.toDouble(),
            longitude.toDouble())).tilt(30f).build()
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cp))
        map.setInfoWindowAdapter(markerLayoutAdapter)
        // With no saved mode the value is "none", which setMapMode treats as a normal map and then
        // stores.
        val mapMode: String? = mPrefs.getString("mapMode", "none")
        setMapMode(mapMode)
        val campusArrayList: ArrayList<Campus?> = mapFeedParser.mapFeed!!.buildings.campus
        // An empty campus list means the intent brought no buildings, so the feed is downloaded
        // and bound in onFeedRetrevied.
        if (campusArrayList.isEmpty()) retrieveData() else {
            progressBar.visibility = View.INVISIBLE
            bindData(mapFeedParser.mapFeed)
        }
    }

    /**
     * Adds one blue pin per building, with the building id as the snippet so the info window click
     * can find it again; a null campus or one with no buildings adds nothing.
     */
    private fun addPins(campus: Campus?) {
        if (campus != null) {
            if (campus.buildings != null && campus.buildings.size > 0) {
                val buildingArrayList: ArrayList<Building?>? = campus.buildings
                for (building in buildingArrayList!!) {
                    val gp: LatLng = LatLng(building!!.latitude.toDouble(), building.longitude
                        .toDouble())
                    // Only the building whose id equals defaultBuildingId opens its info window
                    // and pulls the camera to itself.
                    if (building.id == defaultBuildingId) {
                        map.addMarker(getMarkerOps(gp, building.name, R.drawable.bluepin)
                            .snippet(building.id))?.showInfoWindow()
                        moveMap(gp)
                    } else {
                        map.addMarker(getMarkerOps(gp, building.name, R.drawable.bluepin)
                            .snippet(building.id))
                    }
                    // Setting this inside the loop replaces the previous listener each time,
                    // leaving one listener for all markers.
                    map.setOnInfoWindowClickListener(object :
                        GoogleMap.OnInfoWindowClickListener {
                        override fun onInfoWindowClick(marker: Marker) {
                            val intent: Intent = Intent(this@CampusMap, CampusMapDetail::class
                                .java)
                            val id = marker.snippet
                            var building: Building? = null
                            // The lookup always searches currentCampus, even when addPins was
                            // given the temporary one-building campus from bindData, so the
                            // marker's id must belong to currentCampus.
                            for (b in currentCampus!!.buildings) {
                                if (id == b!!.id) {
                                    building = b
                                    break
                                }
                            }
                            intent.putExtra("building", building)
                            intent.putExtra("zoom", zoomLevel)
                            startActivity(intent)
                            // building!! throws if no building in currentCampus matches the
                            // snippet; by then the detail activity has already been started with a
                            // null building.
                            ApplicationController
                                .sendTrackerEvent("Campus Map", "Location Detail Selected", building!!.name, 0)
                        }
                    })
                }
            }
        }
    }

    /**
     * Builds the marker options shared by addPins and the list row click: position, bitmap icon
     * from the given drawable, and title.
     */
    fun getMarkerOps(gpPos: LatLng, title: String, ballonResId: Int): MarkerOptions {
        return MarkerOptions().position(gpPos).icon(
            BitmapDescriptorFactory.fromBitmap(Utils.getBitmap(context, ballonResId))
        ).title(title)
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Timber.d("current location found:" + location.latitude + "," + location.longitude)
            // Updates are removed on the first callback, so each press of the GPS button yields at
            // most one fix.
            locationManager.removeUpdates(this)
            val gp: LatLng = LatLng(location.latitude, location.longitude)
            try {
                // The fix is saved before the distance check, so the next onMapReady starts there
                // even when the user is off campus.
                DataManager.getInstance().setString("key_latitude", location.latitude.toString())
                DataManager.getInstance().setString("key_longitude", location.longitude.toString())
                val distance = FloatArray(1)
                // The !! on currentCampus throws when no default campus was bound; the catch below
                // swallows it, so the camera does not move.
                Location.distanceBetween(
                    location.latitude,
                    location.longitude,
                    currentCampus?.centerLatitude!!.toDouble(),
                    currentCampus?.centerLongitude!!.toDouble(),
                    distance
                )
                // E.g. a fix 20000 m from the campus centre shows the off-campus dialog and leaves
                // the camera alone, while one 500 m away moves the map to the fix.
                if (distance[0] > TEN_MILES) {
                    AlertDialog.Builder(this@CampusMap).setIcon(R.drawable.icon)
                        .setTitle(resources.getString(R.string.offCampusHeader))
                        .setMessage(resources.getString(R.string.offCampusMessage))
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }).create().show()
                } else {
                    moveMap(gp)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    private fun getCurrentLocation() {
        // These interval and priority values are only sent to the settings check; the updates
        // themselves come from LocationManager with their own zero time and distance.
        val locationRequest: LocationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        val result = LocationServices.getSettingsClient(this)
            .checkLocationSettings(builder.build())
        // Updates start only when location settings are on and both fine and coarse permissions
        // are granted, which are asked for otherwise; the network provider is asked with no
        // minimum time or distance.
        result.addOnSuccessListener(this, object : OnSuccessListener<LocationSettingsResponse?> {
            override fun onSuccess(response: LocationSettingsResponse?) {
                Timber.d("Location is enabled")
                if (ActivityCompat.checkSelfPermission(this@CampusMap,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this@CampusMap,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,
                        0f,
                        locationListener)
                } else ActivityCompat.requestPermissions(this@CampusMap, arrayOf(Manifest.permission
                    .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            }
        })
        // A failed settings check that can be resolved shows the system dialog under request code
        // 202; any other failure is only logged.
        result.addOnFailureListener(this, object : OnFailureListener {
            override fun onFailure(e: Exception) {
                Timber.d("Location is not enabled: " + e.message)
                if (e is ResolvableApiException) {
                    try {
                        e.startResolutionForResult(this@CampusMap, 202)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            }
        })
    }

    /**
     * Centres first and then animates to zoomLevel, so the zoom is the campus value even if the
     * user has zoomed elsewhere.
     */
    private fun moveMap(latLng: LatLng) {
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        //animate to the given zoom
        map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel))
    }

    /**
     * Keeps the first position of each distinct letter; a repeated string in the array is skipped
     * because its key is already present.
     */
    private fun getIndexList() {
        val index: Array<String> = resources.getStringArray(R.array.alphabet)
        val indexSize: Int = index.size
        mapIndex = LinkedHashMap<String, Int?>()
        var i = 0
        while (i < indexSize) {
            if (mapIndex[index[i]] == null) mapIndex.put(index[i], i)
            i++
        }
    }

    /**
     * Adds one TextView per index letter to the side bar, with this activity as its click handler;
     * onClick uses the letter's text to find a list position.
     */
    private fun displayIndex() {
        val indexList = ArrayList(mapIndex.keys)
        for (index in indexList) {
            val textView = layoutInflater.inflate(R.layout.side_index_item, null) as TextView
            textView.text = index
            textView.setOnClickListener(this)
            indexLayout.addView(textView)
        }
    }

    /**
     * The adapter exists only after bindData, so a clear before the first bind does nothing.
     */
    private fun clearFilter() {
        if (::adapter.isInitialized) adapter.getFilter().filter("")
    }

    private fun retrieveData() {
        val params: ArrayList<BasicNameValuePair?> = ArrayList<BasicNameValuePair?>()
        // The module id is sent as the mid parameter, so each module fetches its own map feed.
        params.add(BasicNameValuePair("mid", "" + callingFromModule))
        val feedURL = Utils.buildFeedUrl(this, R.string.mapFeed, params)
        progressBar.visibility = View.VISIBLE
        // The task parses into mapFeedParser and reports back to this activity through
        // onFeedRetrevied.
        downloadTask = DownloadOrRetreiveTask(this,
            "CampusMap_" + callingFromModule, null,
            feedURL, mapFeedParser, false, this)
        downloadTask.execute()
    }

    /**
     * Only a 200 response with at least one campus is bound; anything else shows the same toast,
     * and the spinner is hidden in every case, including after a caught exception.
     */
    override fun onFeedRetrevied(statusCode: Int) {
        try {
            if (statusCode == 200) {
                if (mapFeedParser.mapFeed!!.buildings.campus.isEmpty()) showToast("Unable to retrieve data!") else bindData(mapFeedParser.mapFeed)
            } else {
                showToast("Unable to retrieve data!")
            }
        } catch (e: Exception) {
            Timber.d(e.message)
        }
        progressBar.visibility = View.INVISIBLE
    }

    private fun bindData(data: MapFeed?) {
        // A non-empty defaultView from the feed overrides the map type restored in onMapReady.
        if (!TextUtils.isEmpty(mapFeedParser.mapFeed!!.buildings.defaultView)) {
            setMapMode(mapFeedParser.mapFeed!!.buildings.defaultView)
        }
        var defaultBuilding: Building? = null
        showAllPins = mapFeedParser.mapFeed!!.buildings.isPinsEnabled()
        var campusArrayList: ArrayList<Campus?> = data!!.buildings.campus
        // The first campus marked default wins; if none is, currentCampus stays null and no list
        // or index is built.
        for (campus in campusArrayList) {
            if (campus!!.isDefault()) {
                currentCampus = campus
                defaultBuildingId = campus.id
                zoomLevel = campus.zoomLevel
                break
            }
        }
        forwardTextView.text = "Campuses"
        // The forward button to the campus list appears only when the feed has more than one
        // campus.
        if (data.buildings!!.campus.size > 1) forwardTextView.visibility = View.VISIBLE
        if (currentCampus != null) {
            // Names that start with a digit are moved to the end after the sort, so letter
            // sections come before number sections.
            currentCampus!!.buildings.sort()
            sortNumbersDown(currentCampus!!.buildings)
            var tempAlpha = "@"
            val list: ArrayList<ListItem> = ArrayList()
            val buildingArrayList: ArrayList<Building?>? = currentCampus!!.buildings
            for (building in buildingArrayList!!) {
                // Every building name must be non-empty here, because [0] throws on an empty
                // string.
                val b = building!!.name.uppercase(Locale.getDefault())[0].toString()
                // When centerPointVisible is 0, the default building is kept for pinning but left
                // out of the list.
                if (defaultBuildingId == building.id && currentCampus!!.centerPointVisible == 0) {
                    defaultBuilding = building
                    continue
                } else if (defaultBuildingId == building.id){
                    defaultBuilding = building
                }
                // tempAlpha starts as "@", so the first building always gets a header, and each
                // change of first letter adds a new one, e.g. Admin, Art, Biology gives A, Admin,
                // Art, B, Biology.
                if (tempAlpha != b) {
                    tempAlpha = b
                    list.add(ListSection(b))
                }
                list.add(building)
            }
            insertionPoints.clear()
            // Only buildings are passed, so findSectionCount rebuilds the header positions from
            // the same order that the loop above used.
            findSectionCount(list.filterIsInstance<Building>(), insertionPoints)
            adapter = CustomAdapter(list)
            recyclerView.adapter = adapter
            getIndexList()
            displayIndex()
        }
        indexLayout.visibility = View.VISIBLE
        try {
            // Pins every building of the campus when pins are enabled; otherwise a one-building
            // campus is used so addPins drops just the default building.
            if (showAllPins) addPins(currentCampus) else if (defaultBuilding != null) {
                val campus: Campus = Campus()
                campus.addToBuildings(defaultBuilding)
                addPins(campus)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Records the list position of each section header; names starting with a digit share '#'
    private fun findSectionCount(contacts: List<Building?>, insertionPoints: LinkedHashMap<Int, Char>): Int {
        // Each new letter's header sits at the count of buildings seen so far plus the headers
        // already placed; e.g. Admin, Art, Biology puts A at 0 and B at 2 + 1 = 3, matching the
        // list built in bindData.
        var result = 0
        insertionPoints.clear()
        synchronized(mLock, {
            var index = 0
            var numberAtEnd = false
            for (building in contacts) {
                if (!TextUtils.isEmpty(building!!.name)) {
                    val curAlpha = building.name.uppercase(
                        Locale.getDefault()
                    )[0]
                    // A letter gets an entry only the first time it appears, and all names
                    // starting with a digit share one '#' entry, placed at the first of them.
                    if (!insertionPoints.containsValue(curAlpha)
                        && !Character.isDigit(curAlpha)
                    ) {
                        insertionPoints[index + result] = curAlpha
                        result += 1
                    } else if (Character.isDigit(curAlpha) && !numberAtEnd) {
                        insertionPoints[index + result] = '#'
                        result += 1
                        numberAtEnd = true
                    }
                    // Buildings with an empty name are skipped and do not advance the position.
                    index++
                }
            }

        })
        return result
    }

    private val mLock = Any()
    /**
     * Moves buildings whose name starts with 0 to 9 to the end and keeps the order within each
     * group, e.g. 3 Hall, Admin, 1 Annex becomes Admin, 3 Hall, 1 Annex.
     */
    private fun sortNumbersDown(buildings: ArrayList<Building?>) {
        val tempArryList: ArrayList<Building?> = ArrayList()
        for (building in buildings) {
            // The name must be non-empty, because get(0) throws otherwise.
            val firstChar: Char = building!!.name.get(0)
            if ('0' <= firstChar && '9' >= firstChar) {
                tempArryList.add(building)
            }
        }
        buildings.removeAll(tempArryList)
        buildings.addAll(tempArryList)
    }

    /**
     * Routes the map-type button, the GPS button and the side index letters; a letter scrolls to
     * the first recorded position whose section character matches it, ignoring case.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.xcampusmap_header_map_view)
            showPopup(v)
        else if (v.id == R.id.xcampusmap_header_gps)
            getCurrentLocation()
        else if (v.id == R.id.side_list_item) {
            val letter: String = (v as TextView).text.toString()
            // A letter with no entry, such as one with no buildings, leaves the list where it is.
            for ((key, value) in insertionPoints) {
                if (letter.equals(value.toString(), true)) {
                    recyclerView.scrollToPosition(key)
                    break
                }
            }
        }
    }

    // Map type chooser shown below the anchor over a dimmed background
    private fun showPopup(anchor: View) {
        val container = ImageView(anchor.context)
        //Set a dark background
        container.setBackgroundColor(Color.BLACK)
        val backgound = container.background
        // Alpha 96 out of 255 dims the screen to about 38 percent black behind the map-type menu.
        backgound.alpha = 96
        val popupMap = PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        // The full-screen overlay catches taps outside the menu; tapping it dismisses both popups.
        popupMap.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        val ll = LinearLayout(this)
        val padding = Utils.spConverter(this, 10f)
        ll.setPadding(padding, padding, padding, padding)
        ll.setBackgroundResource(R.drawable.popup)
        ll.orientation = LinearLayout.VERTICAL
        val popup = PopupWindow(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
            .LayoutParams.WRAP_CONTENT)
        popup.showAsDropDown(anchor)
        ll.addView(getLayout("Map", R.drawable.map_map, popup, popupMap))
        ll.addView(getLayout("Satellite", R.drawable.map_satellite, popup, popupMap))
        // Hybrid and Terrain are offered only when this resource is false; their icons reuse the
        // map and satellite drawables.
        if (!resources.getBoolean(R.bool.map_hide_terrain_and_hybrid)) {
            ll.addView(getLayout("Hybrid", R.drawable.map_map, popup, popupMap))
            ll.addView(getLayout("Terrain", R.drawable.map_satellite, popup, popupMap))
        }
        val click = object : OnClickListener {
            override fun onClick(v: View?) {
                popupMap.dismiss()
                popup.dismiss()
            }
        }
        container.setOnClickListener(click)
    }

    /**
     * Builds one row of the map-type menu; tapping it applies the mode named by its label text and
     * closes both the menu and the dimming overlay.
     */
    private fun getLayout(text: String, img: Int, popup: PopupWindow, popupMap: PopupWindow):
            TextView {
        val tvMap = TextView(this)
        val margin = Utils.spConverter(this, 10f)
        tvMap.text = text
        tvMap.gravity = Gravity.CENTER_VERTICAL
        tvMap.compoundDrawablePadding = margin
        tvMap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvMap.setTextColor(Color.WHITE)
        // Padding is a fifth of the 10sp spacing, using integer division.
        val innerPadding = margin / 5
        tvMap.setPadding(innerPadding, innerPadding, innerPadding, innerPadding)
        tvMap.setCompoundDrawablesRelativeWithIntrinsicBounds(img, 0, 0, 0)
        tvMap.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                setMapMode(text)
                popupMap.dismiss()
                popup.dismiss()
            }
        })
        return tvMap
    }

    /**
     * The type is matched without regard to case, so the menu labels and the feed's defaultView
     * both work, and the value is saved exactly as given; only hybrid turns traffic on.
     */
    private fun setMapMode(type: String?) {
        map.isTrafficEnabled = false
        when (type?.lowercase(Locale.getDefault())) {
            "map" -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                mPrefs.edit().putString("mapMode", type).apply()
            }
            "satellite" -> {
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                mPrefs.edit().putString("mapMode", type).apply()
            }
            "terrain" -> {
                map.mapType = GoogleMap.MAP_TYPE_TERRAIN
                mPrefs.edit().putString("mapMode", type).apply()
            }
            "hybrid" -> {
                map.mapType = GoogleMap.MAP_TYPE_HYBRID
                map.isTrafficEnabled = true
                mPrefs.edit().putString("mapMode", type).apply()
            }
            else -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                mPrefs.edit().putString("mapMode", type).apply()
            }
        }
    }

    /**
     * The request code is not checked, and only the first result is read, which is
     * ACCESS_FINE_LOCATION, the first permission requested in getCurrentLocation.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f,
                locationListener)
        }
    }

    /**
     * Supplies the whole info window as a custom view holding the marker title, so getInfoContents
     * is never used and returns null.
     */
    private var markerLayoutAdapter: GoogleMap.InfoWindowAdapter = object : GoogleMap
        .InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View {
            val myContentsView = LayoutInflater.from(context).inflate(R.layout
                .xcampusmap_marker_layout, null)
            val title = myContentsView.findViewById<TextView>(R.id.xcampusmap_marker_item_title)
            title.text = marker.title
            return myContentsView
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }

    /**
     * Does nothing until bindData has created the adapter; an empty query restores the full list.
     */
    private inner class SearchTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            imgSearch.visibility = if (s.length == 0) View.GONE else View.VISIBLE
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!TextUtils.isEmpty(s) && this@CampusMap::adapter.isInitialized) {
                adapter.getFilter().filter(s)
            } else if (this@CampusMap::adapter.isInitialized) {
                adapter.getFilter().filter("")
            }
        }
    }

    /**
     * Holds a flat list of section headers and buildings, with a filtered view of it that the
     * RecyclerView displays.
     */
    inner class CustomAdapter(data: ArrayList<ListItem>) : RecyclerView.Adapter<ViewHolder>(),
        Filterable {
        private val SECTION = 1
        private val ITEM = 2
        /**
         * Never changed after init; every filter runs against this full list.
         */
        private val dataSet: ArrayList<ListItem>
        /**
         * Starts as the same list as dataSet and is replaced by each filter result.
         */
        private var filteredData: ArrayList<ListItem>
        override fun getItemCount(): Int {
            return filteredData.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * A blank query returns the full list with its headers; otherwise only buildings
                 * whose name contains the query, ignoring case, are kept, and all section headers
                 * are dropped.
                 */
                override fun performFiltering(charSequence: CharSequence): FilterResults {
                    var filteredArrayList: ArrayList<ListItem>
                    if (!charSequence.isBlank()) {
                        val filteredList: ArrayList<ListItem> = ArrayList()
                        filteredArrayList = filteredList
                        for (b in dataSet) {
                            if (b is Building) {
                                val title: String = b.name.lowercase(Locale.getDefault())
                                // Both branches yield filteredList, so filteredArrayList always
                                // ends up as that list.
                                filteredArrayList = if (title.contains(charSequence.toString()
                                            .lowercase(Locale.getDefault()))
                                ) filteredList.also {
                                    it.add(b)
                                } else {
                                    filteredList
                                }
                            }
                        }
                    } else {
                        filteredArrayList = dataSet
                    }
                    val results = FilterResults()
                    results.values = filteredArrayList
                    return results
                }

                /**
                 * Runs on the main thread after filtering, swaps in the new list and redraws all
                 * rows.
                 */
                override fun publishResults(charSequence: CharSequence,
                                            filterResults: FilterResults) {
                    filteredData = filterResults.values as ArrayList<ListItem>
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val vh: ViewHolder
            if (viewType == SECTION) {
                val v =
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.xcampusmap_common_listheader, viewGroup, false)
                vh = ListSectionHolder(v)
            } else {
                val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.xcampusmap_common_listrow, viewGroup, false)
                vh = ListItemHolder(v)
            }
            return vh
        }

        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val viewType = getItemViewType(pos)
            if (viewType == SECTION) {
                (holder as ListSectionHolder).tvSection.text = (filteredData[pos] as ListSection)
                    .getSectionChar()
            } else {
                (holder as ListItemHolder).tvLocationName.text = (filteredData[pos] as Building)
                    .name
                // The position is captured at bind time, and filteredData is read again when the
                // row is clicked.
                holder.itemView.setOnClickListener(object : OnClickListener {
                    override fun onClick(view: View) {
                        val b: Building = filteredData[pos] as Building
                        // Without showAllPins the map is cleared first, so only the tapped
                        // building's pin remains.
                        if (!showAllPins) map.clear()
                        // A building with an empty latitude or longitude adds no pin and leaves
                        // the sheet open, though the map may already have been cleared.
                        if (!TextUtils.isEmpty(b.latitude) && !TextUtils.isEmpty(b.longitude)) {
                            val gp = LatLng(b.latitude.toDouble(), b.longitude.toDouble())
                            map.addMarker(getMarkerOps(gp, b.name, R.drawable.bluepin)
                                .snippet(b.id))?.showInfoWindow()
                            map.moveCamera(CameraUpdateFactory.newLatLng(gp))
                            mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                })
            }
        }

        /**
         * Headers and buildings share one list, so each row's type is decided by the class of its
         * item.
         */
        override fun getItemViewType(position: Int): Int {
            return if (filteredData[position] is ListSection) SECTION else ITEM
        }

        init {
            dataSet = data
            filteredData = data
        }
    }

    open class ListItemHolder(itemView: View) :
        ViewHolder(itemView) {
        val tvLocationName: TextView = itemView.findViewById(R.id.xcampusmap_listrow_Entry)
    }

    open class ListSectionHolder(itemView: View) :
        ViewHolder(itemView) {
        val tvSection: TextView = itemView.findViewById(R.id.xcampusmap_listheader_header)

        init {
            // Header rows take the theme's mirivex_blue colour, the same colour as the side index
            // and the bottom sheet.
            itemView.setBackgroundColor(ThemeManager
                .getCustomColor("mirivex_blue"))
        }
    }
}
