/*
 * Shows one building's details: a map centred on it with a labelled marker, its picture or
 * initial, its address, phone and description. onCreate reads the Building and zoom from the
 * intent extras, fills the views and requests the map fragment's map asynchronously. onMapReady
 * then uses the same building to place the camera and marker, and restores the map type saved in
 * mPrefs. Header clicks go to onClick, which either opens a popup of map types (each choice goes
 * through setMapMode, which saves it back to mPrefs) or recentres on the stored user position when
 * it lies within TEN_MILES. building must be set in onCreate before the map callback reads it.
 */
package com.talredex.Mirivex.XCampusMap.Activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.mirivex.groupchat.mvp.DataManager
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.talredex.Mirivex.R
import com.talredex.Mirivex.Utils.Utils
import com.talredex.Mirivex.XCampusMap.Model.Building

class CampusMapDetail : BaseFrameActivity(), OnMapReadyCallback, View.OnClickListener {
    /**
     * Assigned only in onMapReady, so setMapMode and the GPS branch of onClick need the map to be
     * ready before they run.
     */
    private lateinit var map: GoogleMap
    /**
     * Set in onCreate only when the intent has extras; without extras the activity finishes
     * instead.
     */
    private lateinit var building: Building
    /**
     * Starts at 15 and is replaced by the "zoom" extra, which also defaults to 15 when absent.
     */
    private var zoomLevel = 15f

    /**
     * Meters, matching the unit of Location.distanceBetween: about 1609 m per mile times 10.
     */
    private val TEN_MILES = 16090.0f

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isTiltGesturesEnabled = true
        map.uiSettings.isMapToolbarEnabled = false
        // The adapter is installed before the marker is added, so the showInfoWindow call below
        // already uses the custom layout.
        map.setInfoWindowAdapter(markerLayoutAdapter)

        // The camera target sits 0.0001 degrees of latitude north of the marker (roughly 11 m);
        // for example, a building at latitude 40.0000 gives a target of 40.0001.
        val poiLocation = LatLng(building.latitude!!.toDouble() + 0.0001, building.longitude!!.toDouble())
        val position = CameraPosition.Builder().zoom(zoomLevel).target(poiLocation).tilt(30f).build()
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position))

        //Map mode
        val mapMode = mPrefs.getString("mapMode", "none")
        // With no saved value the default "none" reaches setMapMode's else branch, which shows the
        // normal map and stores "none".
        if (mapMode != null)
            setMapMode(mapMode)

        // The marker uses the exact coordinates; addMarker may return null, hence the safe call
        // before opening its info window.
        map.addMarker(MarkerOptions().position(LatLng(building.latitude!!.toDouble(), building.longitude!!.toDouble()))
                .icon(BitmapDescriptorFactory.fromBitmap(Utils.getBitmap(context, R.drawable.bluepin))).title(building.name))?.showInfoWindow()
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentPane(R.layout.xcampusmap_campusmapdetails_main)
        setActivityTitle(R.string.detailsHeading)

        if (intent.extras != null) {
            // A missing "building" key yields null, and the non-null cast then throws.
            building = intent.extras!!.get("building") as Building
            zoomLevel = intent.extras!!.getFloat("zoom", 15f)
            val mapView = supportFragmentManager.findFragmentById(R.id.xcampusmap_main_mapView) as SupportMapFragment
            // onMapReady runs later, after the rest of onCreate has filled the views.
            mapView.getMapAsync(this)

            findViewById<View>(R.id.xcampusmap_header_map_view).setOnClickListener(this)

            val ivGps = findViewById<View>(R.id.xcampusmap_header_gps)
            if (resources.getBoolean(R.bool.hideMapGpsIcon)) {
                ivGps.visibility = View.GONE
            }
            ivGps.setOnClickListener(this)

            // When hideMapGpsIcon is true and checkPermissions is false, this overrides GONE with
            // INVISIBLE, so the icon stays hidden but keeps its layout space.
            if (!resources.getBoolean(R.bool.checkPermissions)) {
                ivGps.visibility = View.INVISIBLE
            }

            val imgView = inflatedView.findViewById<ImageView>(R.id.xcampusmap_details_image)
            val textView = inflatedView.findViewById<TextView>(R.id.tvNameInitial)

            // The default icon must be a BitmapDrawable for this cast; it is shown as a circle
            // until or unless a remote image replaces it.
            val bg = ContextCompat.getDrawable(context, R.drawable.icon)
            val mBitmap = (bg as BitmapDrawable).bitmap
            val drawable = RoundedBitmapDrawableFactory.create(context.resources, mBitmap)
            drawable.isCircular = true
            imgView.setImageDrawable(drawable)
            imgView.setBackground(null)

            if (!TextUtils.isEmpty(building.imageURL)) {
                // Glide hands the loaded bitmap to setResource, where it is made circular in the
                // same way as the placeholder.
                val target = object : BitmapImageViewTarget(imgView) {
                    override fun setResource(resource: Bitmap) {
                        val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, resource)
                        circularBitmapDrawable.isCircular = true
                        imgView.setImageDrawable(circularBitmapDrawable)
                        imgView.setBackground(null)
                    }
                }
                Glide.with(context).load(building.imageURL).asBitmap().centerCrop().placeholder(drawable).into(target)
                imgView.setPadding(0, 0, 0, 0)
            } else {
                // Without an image URL, a name starting with a letter shows that letter instead of
                // the image; for example, "Library" shows "L", while "3rd Hall" keeps the default
                // icon.
                if (TextUtils.isEmpty(building.imageURL) && !TextUtils.isEmpty(building.name)) {
                    val nameArray = building.name!!.toCharArray()
                    if (Character.isLetter(nameArray[0])) {
                        textView.visibility = View.VISIBLE
                        textView.text = "${nameArray[0]}"
                        imgView.visibility = View.GONE
                    }
                }
            }


            (findViewById<View>(R.id.xcampusmap_details_displayname) as TextView).text = building.name

            val display_Addr1 = findViewById<View>(R.id.xcampusmap_details_displayaddress) as TextView
            val display_Addr2 = findViewById<View>(R.id.xcampusmap_details_displayaddress1) as TextView
            val display_Addr3 = findViewById<View>(R.id.xcampusmap_details_displayaddress2) as TextView
            val display_Phone = findViewById<View>(R.id.xcampusmap_details_displayphone) as TextView
            if (TextUtils.isEmpty(building.address1)) {
                display_Addr1.text = building.city + " " + building.state + " " + building.zip
            } else {
                display_Addr1.text = building.address1
                if (!TextUtils.isEmpty(building.address2)) {
                    display_Addr2.visibility = View.VISIBLE
                    display_Addr2.text = building.address2
                }
                display_Addr3.visibility = View.VISIBLE
                display_Addr3.text = building.city + " " + building.state + " " + building.zip
            }

            // Tapping the address hands the coordinates to an external map app through
            // goToMapView.
            findViewById<View>(R.id.xcampusmap_details_addresslayout).setOnClickListener { goToMapView() }

            if (!TextUtils.isEmpty(building.phone)) {
                val mPhoneLayout = findViewById<View>(R.id.xcampusmap_details_phonelayout) as RelativeLayout
                mPhoneLayout.visibility = View.VISIBLE
                display_Phone.text = building.phone
                mPhoneLayout.setOnClickListener {
                    try {
                        val callTo = display_Phone.text.toString()
                        val intent = Intent(Intent.ACTION_DIAL)
                        // The "tel:" scheme is added unless already present; for example,
                        // "5550100" becomes "tel:5550100".
                        intent.data = Uri.parse(if (!callTo.contains("tel:")) "tel:$callTo" else callTo)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            if (!TextUtils.isEmpty(building.description)) {
                val mDescLayout = findViewById<View>(R.id.xcampusmap_details_descriptionlayout) as LinearLayout
                val txtView = findViewById<View>(R.id.xcampusmap_details_displaydescription) as TextView
                mDescLayout.visibility = View.VISIBLE
                // The description is treated as HTML markup, not plain text.
                txtView.text = Html.fromHtml(building.description)
            }

        } else {
            showToast("No detail info found to display")
            finish()
        }
    }

    /**
     * Builds a geo URI with a labelled query; for example, lat 40.1, lng -88.2 and name "Hall"
     * give "geo:40.1,-88.2?q=" plus the encoded "40.1,-88.2(Hall)" and "&z=15". The zoom is fixed
     * at 15 and does not use zoomLevel.
     */
    private fun goToMapView() {
        val geoUri = "geo:" + building.latitude + "," + building.longitude
        val mapUri = Uri.parse(geoUri + "?q=" + Uri.encode("" + building.latitude + "," +
                building.longitude + "(" + building.name + ")") + "&z=15")
        val intent = Intent(Intent.ACTION_VIEW, mapUri)
        startActivity(intent)
    }

    /**
     * Applies the given map type and stores it as the preferred mode.
     */
    private fun setMapMode(mapMode: String) {
        // Traffic is reset first so that only the hybrid branch leaves it on.
        map.isTrafficEnabled = false

        // Lowercasing lets popup labels such as "Satellite" match, while the saved value keeps its
        // original case and is lowercased again on the next load.
        when (mapMode.lowercase()) {
            "hybrid" -> {
                map.mapType = GoogleMap.MAP_TYPE_HYBRID
                map.isTrafficEnabled = true
                mPrefs.edit().putString("mapMode", mapMode).apply()
            }

            "terrain" -> {
                map.mapType = GoogleMap.MAP_TYPE_TERRAIN
                mPrefs.edit().putString("mapMode", mapMode).apply()
            }

            "map" -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                mPrefs.edit().putString("mapMode", mapMode).apply()
            }

            "satellite" -> {
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                mPrefs.edit().putString("mapMode", mapMode).apply()
            }

            else -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                mPrefs.edit().putString("mapMode", mapMode).apply()
            }
        }
    }

    /**
     * getInfoWindow returns a complete custom view, so the map does not ask getInfoContents for
     * content.
     */
    private val markerLayoutAdapter = object : GoogleMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View? {
            val mapFrame = LayoutInflater.from(context).inflate(R.layout.xcampusmap_marker_layout, null)
            val title = mapFrame.findViewById<TextView>(R.id.xcampusmap_marker_item_title)
            title.text = marker.title
            return mapFrame
        }

        override fun getInfoContents(marker: Marker): View? = null
    }

    override fun onClick(v: View) {
        if (v.id == R.id.xcampusmap_header_map_view) {
            showPopup(v)
        } else if (v.id == R.id.xcampusmap_header_gps) {
            try {
                // Missing values default to "0", giving position 0,0, which is normally far beyond
                // TEN_MILES and so leads to the off-campus dialog; an unparsable value is caught
                // below.
                val lat = DataManager.getInstance().getString("key_latitude", "0")!!.toDouble()
                val lng = DataManager.getInstance().getString("key_longitude", "0")!!.toDouble()

                val distance = FloatArray(1)
                Location.distanceBetween(lat, lng, building.latitude!!.toDouble(), building.longitude!!.toDouble(), distance)
                // distance[0] is in meters; for example, 20000 m exceeds 16090 and shows the
                // dialog instead of moving the camera.
                if (distance[0] > TEN_MILES) {
                    AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(resources
                            .getString(R.string.offCampusHeader)).setMessage(resources
                            .getString(R.string.offCampusMessage)).setPositiveButton("Ok",
                            { dialog, _ -> dialog.dismiss() }).create().show()
                } else {
                    val latLng = LatLng(lat, lng)
                    // Only the target changes; the current zoom and tilt stay as they are.
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Opens two popups: a full-screen dimmed layer behind, and a menu of map types dropped below
     * the anchor.
     */
    private fun showPopup(anchorView: View) {
        val popupBg = ImageView(anchorView.context)
        popupBg.setBackgroundColor(Color.BLACK)
        val transparentBg = popupBg.background
        // An alpha of 96 out of 255 makes the black layer about 38% opaque.
        transparentBg.alpha = 96
        val popupWindowBg = PopupWindow(popupBg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindowBg.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)

        val innerLayout = LinearLayout(this)
        val padding = Utils.spConverter(this, 10f)
        innerLayout.setPadding(padding, padding, padding, padding)
        innerLayout.setBackgroundResource(R.drawable.popup)
        innerLayout.orientation = LinearLayout.VERTICAL

        val popupWindow = PopupWindow(innerLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The menu is shown before its rows are added; the rows added afterwards appear inside the
        // already-shown window.
        popupWindow.showAsDropDown(anchorView)

        innerLayout.addView(getLayout("Map", R.drawable.map_map, popupWindow, popupWindowBg))
        innerLayout.addView(getLayout("Satellite", R.drawable.map_satellite, popupWindow, popupWindowBg))

        // Hybrid and Terrain reuse the map and satellite icons.
        if (!resources.getBoolean(R.bool.map_hide_terrain_and_hybrid)) {
            innerLayout.addView(getLayout("Hybrid", R.drawable.map_map, popupWindow, popupWindowBg))
            innerLayout.addView(getLayout("Terrain", R.drawable.map_satellite, popupWindow, popupWindowBg))
        }

        // Tapping the dimmed background closes both popups
        popupBg.setOnClickListener {
            popupWindowBg.dismiss()
            popupWindow.dismiss()
        }
    }

    /**
     * Each row's label is also the mode string passed to setMapMode, so the labels must match the
     * cases handled there after lowercasing.
     */
    private fun getLayout(text: String, img: Int, popupWindow: PopupWindow, popupBg: PopupWindow): TextView {
        val textView = TextView(this)
        val padding = Utils.spConverter(this, 10f)
        textView.text = text
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.compoundDrawablePadding = padding
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.setTextColor(Color.WHITE)
        // Rows use a fifth of the converted padding; for example, 30 px becomes 6 px.
        val innerPadding = padding / 5
        textView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding)
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(img, 0, 0, 0)
        // Choosing a row applies and saves the mode, then closes both popups.
        textView.setOnClickListener {
            setMapMode(text)
            popupBg.dismiss()
            popupWindow.dismiss()
        }

        return textView
    }
}
