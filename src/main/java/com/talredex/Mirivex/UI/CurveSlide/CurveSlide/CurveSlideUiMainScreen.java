/*
 * The "curveslide" UI name is what ModuleRowAdapter compares with the primary UI to pick icons.
 * Without a coverflow override, rows keep config order.
 */
package com.talredex.Mirivex.UI.CurveSlide.CurveSlide;

import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.UI.SlideMainScreen;

import java.util.ArrayList;

/** "curveslide" main screen: the modules in config order in a ListUI list. */
public class CurveSlideUiMainScreen extends SlideMainScreen {

    public CurveSlideUiMainScreen() {
        super(3, "curveslide");
    }

    @Override
    protected Fragment createList(ArrayList<Module> items) {
        // The ListUI is filled through setters with this screen, the items and a fresh row
        // adapter.
        ListUI list = new ListUI();
        list.setMainScreen(this);
        list.setItems(items);
        list.setRowAdapter(new ListRowAdapter());
        return list;
    }

    public class ListRowAdapter extends ModuleRowAdapter {
    }
}
