/*
 * UIActivity.onCreate calls setView. setView reads the sorted modules into items, builds the
 * screen and the bottom bar, wires the clock, switch-UI and info buttons, and hands items to the
 * subclass's createList for the list fragment. Each subclass's row adapter extends
 * ModuleRowAdapter, which reads the same items field, so rows follow getSortedModules order. The
 * clock started in setView is stopped in onStop.
 */
package com.talredex.Mirivex.UI;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

/**
 * Main screen that lists the modules in a ListUI fragment, under a bar with the clock, the
 * switch-UI and the info icons, above the bottom bar.
 */
public abstract class SlideMainScreen extends UIActivity {

    /**
     * Set in setView; ModuleRowAdapter reads it for every row.
     */
    protected ArrayList<Module> items;
    public BottomBar bb;
    /** The UI name this screen has in the config ("coverflow", "curveslide"). */
    private final String uiName;

    public SlideMainScreen(int uiType, String uiName) {
        super(uiType);
        this.uiName = uiName;
    }

    /** The ListUI fragment showing the items. */
    protected abstract Fragment createList(ArrayList<Module> items);

    @Override
    public void setView() {
        items = getSortedModules();
        // With no modules, the screen shows dialog 0, whose OK button finishes the activity, and
        // builds nothing else, so bb stays null.
        if (items.isEmpty()) {
            showDialog(0);
            return;
        }
        RelativeLayout root = new RelativeLayout(this);
        View screen = LayoutInflater.from(this).inflate(R.layout.ui_slide_main, root, false);
        RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Leaves room under the screen for the bottom bar: 40 dp, for example 80 px at density
        // 2.0.
        screenParams.bottomMargin = (int) (density * 40.0F);
        root.addView(screen, screenParams);
        // A main-screen bar with the plain layout, so tapping its main-app icon does nothing here.
        // setupBottomBarResources inflates the bar before the listener receives it.
        bb = new BottomBar(this, true, false);
        bb.setupBottomBarResources();
        bb.setBottomBarListener(ApplicationController.customListener);
        RelativeLayout.LayoutParams bbParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(bb, bbParams);
        customizeLayout(screen);
        setContentView(root);

        ((TextView) findViewById(R.id.ui_slide_title)).setText(R.string.app_name);
        // These lookups come after setContentView because findViewById searches the activity's
        // content view.
        time = (TextView) findViewById(R.id.ui_slide_time);
        renewTime();
        findViewById(R.id.ui_slide_toggle).setOnClickListener(v -> toggleUI());
        findViewById(R.id.ui_slide_info).setOnClickListener(v -> switchToInfo());
        getSupportFragmentManager().beginTransaction().replace(R.id.ui_slide_list, createList(items)).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the front hands this screen's bar and the activity to the app-wide
        // listener again, so it points at the visible screen. bb is null when setView stopped at
        // the empty-modules dialog.
        if (ApplicationController.customListener != null && bb != null) {
            ApplicationController.customListener.setBB(bb);
            ApplicationController.customListener.setContext(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime();
    }

    /** One row per module: its icon and its name. */
    public class ModuleRowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.ui_curvedlist_row, parent, false);
            Module module = items.get(position);
            // The primary icon is used when this screen's UI name matches
            // ApplicationController.primaryUI ignoring case, for example "coverflow" against
            // "CoverFlow"; otherwise the secondary icon is used.
            Drawable icon = Utils.getCustomDrawable(context, uiName.equalsIgnoreCase(ApplicationController.primaryUI)
                    ? module.getPrimaryicon() : module.getSecondaryicon());
            // Falls back to the icon registered for the module id, or to links_wheel when none was
            // registered.
            if (icon == null)
                icon = ContextCompat.getDrawable(context, getMenuIconDrawable(module.getId()));
            ((ImageView) convertView.findViewById(R.id.ui_curvedlist_icon)).setImageDrawable(icon);
            TextView title = (TextView) convertView.findViewById(R.id.ui_curvedlist_title);
            title.setText(module.getDisplayName());
            title.setTextColor(ContextCompat.getColor(context, R.color.white));
            return convertView;
        }
    }
}
