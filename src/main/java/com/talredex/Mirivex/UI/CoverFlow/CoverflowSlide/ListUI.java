package com.talredex.Mirivex.UI.CoverFlow.CoverflowSlide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;

import java.util.ArrayList;

/**
 * List form of the coverflow slide screen; clicks are forwarded to the parent
 * CoverflowSlideMainScreen.
 */
public class ListUI extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rowAdapter must be set, by the constructor or setRowAdapter, before the activity is
		// created.
		setListAdapter(rowAdapter);
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes items directly, so items must line up with the adapter's rows.
		mainScreen.onItemClick(items.get(position));
		ApplicationController.setInSlideUI(true);
	}

	ArrayList<Module> items;
	private CoverflowSlideMainScreen.ListRowAdapter rowAdapter;
	private CoverflowSlideMainScreen mainScreen;


	/**
	 * Fragments are recreated through this empty constructor, which sets no fields, so the setters
	 * must be called again afterwards.
	 */
	public ListUI() {
	}

	public ListUI(CoverflowSlideMainScreen mainScreen,
			ArrayList<Module> items, CoverflowSlideMainScreen.ListRowAdapter rowAdapter) {
		this.items = items;
		this.mainScreen = mainScreen;
		this.rowAdapter = rowAdapter;
	}

	public void setMainScreen(CoverflowSlideMainScreen mainScreen) {
		this.mainScreen = mainScreen;
	}

	public void setRowAdapter(CoverflowSlideMainScreen.ListRowAdapter rowAdapter) {
		this.rowAdapter = rowAdapter;
	}

	public void setItems(ArrayList<Module> items) {
		this.items = items;
	}

}
