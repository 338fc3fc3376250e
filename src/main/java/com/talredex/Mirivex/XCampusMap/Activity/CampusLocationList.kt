/*
 * Lists the campuses from a MapFeed.Buildings passed in the launching intent and opens the campus
 * map for the one the user taps. onCreate builds a RecyclerView in code, reads the "buildings"
 * extra and gives the adapter its own copy of the campus list. A row tap marks that campus as
 * default, cuts the shared buildings object down to that campus alone, and passes it to CampusMap.
 */
package com.talredex.Mirivex.XCampusMap.Activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mirivex.groupchat.ui.custom.SimpleDividerItemDecoration
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.talredex.Mirivex.R
import com.talredex.Mirivex.XCampusMap.Model.Campus
import com.talredex.Mirivex.XCampusMap.Model.MapFeed

class CampusLocationList : BaseFrameActivity()  {
    /**
     * Set in onCreate and changed by every row tap, so later screens get only the chosen campus.
     */
    var buildings: MapFeed.Buildings? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(SimpleDividerItemDecoration(context, true))
        setContentPane(recyclerView)
        setActivityTitle("Location")
        // The extra must be present, because a null value fails this non-null cast and throws.
        buildings = intent?.extras?.get("buildings") as MapFeed.Buildings
        val campus = buildings!!.campus
        // The copy keeps the rows intact when a tap clears buildings.campus.
        recyclerView.adapter = CampusAdapter(ArrayList(campus))
    }

    inner class CampusAdapter(val campusList: ArrayList<Campus>) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.links_links_row, viewGroup, false))
        }

        override fun getItemCount(): Int {
            return campusList.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, pos: Int) {
            holder.textView.text = campusList[pos]?.name
            holder.itemView.setOnClickListener {
                // Keep only the chosen campus, marked as default, and open the map for it
                val campus = campusList[pos]
                campus.setDefault(true)
                buildings?.campus?.clear()
                buildings?.campus?.add(campus)
                val intent = Intent(context, CampusMap::class.java)
                intent.putExtra("buildings", buildings)
                // Reads the incoming "title" extra, falling back to "Campus Map", and passes it on
                // under the "Title" key.
                intent.putExtra("Title", getIntent()?.extras?.getString("title", "Campus Map"))
                startActivity(intent)
            }
        }
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.links_row_title)
    }
}
