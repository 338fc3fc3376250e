package com.talredex.Mirivex.UI.CoverFlow.CoverflowSlide;

import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.UI.SlideMainScreen;

import java.util.ArrayList;

/** "coverflow" main screen: the modules, first one in the middle, in a ListUI list. */
public class CoverflowSlideMainScreen extends SlideMainScreen {

    public CoverflowSlideMainScreen() {
        // "coverflow" is compared with the config's primary UI to choose between the primary and
        // secondary module icons.
        super(2, "coverflow");
    }

    @Override
    public boolean isCoverflowSort() {
        return true;
    }

    @Override
    protected Fragment createList(ArrayList<Module> items) {
        return new ListUI(this, items, new ListRowAdapter());
    }

    public class ListRowAdapter extends ModuleRowAdapter {
    }
}
