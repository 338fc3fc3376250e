/*
 * A list fragment that shows rows from an adapter supplied by its host screen and passes each
 * tapped item back to that screen. The three setters must run before the fragment's activity is
 * created, because onActivityCreated installs the row adapter and a tap reads from the item list.
 */
package com.talredex.Mirivex.UI.CurveSlide.CurveSlide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.util.ArrayList;

public class ListUI extends ListFragment {

    private CurveSlideUiMainScreen mainScreen;
    ArrayList<com.talredex.Mirivex.Config.Model.Module> items;
    private CurveSlideUiMainScreen.ListRowAdapter rowAdapter;

    public ListUI() {
    }

    public void setMainScreen(CurveSlideUiMainScreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    public void setRowAdapter(CurveSlideUiMainScreen.ListRowAdapter modulesListRowAdapter) {
        this.rowAdapter = modulesListRowAdapter;
    }

    public void setItems(ArrayList<com.talredex.Mirivex.Config.Model.Module> items) {
        this.items = items;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(this.rowAdapter);
        // A transparent cache color hint makes the list draw on a transparent background while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tapped position indexes items directly, so the item list must hold the same rows in
        // the same order as the row adapter. The flag is set only after the main screen has
        // handled the item.
        mainScreen.onItemClick(items.get(position));
        ApplicationController.setInSlideUI(true);
    }
}
