package com.talredex.Mirivex.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.Config.Model.Config;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the main screens: the config's modules, opening a module's screen, switching between
 * the primary and the secondary UI, the clock and the module icons.
 */
public abstract class UIActivity extends BaseActivity {

    public Context context;
    public float density;
    public TextView time;
    public boolean isBadgeIndicatorOn;

    private final SparseIntArray menuIcons = new SparseIntArray();
    /**
     * Bound to the main looper so the clock ticks run on the UI thread.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks finds the pending tick.
     */
    private final Runnable clockTick = this::renewTime;

    /** uiType: UI kind of the screen (1 = curve). */
    public UIActivity(int uiType) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setView(), since the row adapters inflate and load resources through it.
        context = this;
        density = ApplicationController.density;
        Config config = configFeedParser.getParsedData();
        // Without a parsed config the badge indicator is off.
        isBadgeIndicatorOn = config != null && config.isBadgeIndicatorOn();
        // The icon table is filled before setView() builds the rows that read it.
        insertMenuIcon();
        setView();
        ApplicationController.sendTrackerAppScreen(this, getActivityName());
    }

    /** Builds the screen. */
    public abstract void setView();

    /** Fills the module id -> icon table with putMenuIconDrawable. */
    public void insertMenuIcon() {
    }

    protected String getActivityName() {
        return getResources().getString(R.string.app_name) + " - " + getClass().getSimpleName();
    }

    /** True: the first module goes in the middle and the next ones alternate right and left of it. */
    public boolean isCoverflowSort() {
        return false;
    }

    public void putMenuIconDrawable(int moduleId, int drawableRes) {
        menuIcons.put(moduleId, drawableRes);
    }

    /** The icon of a module id; links_wheel for ids without one. */
    public int getMenuIconDrawable(int moduleId) {
        return menuIcons.get(moduleId, R.drawable.links_wheel);
    }

    /** The config's modules, in config order or in coverflow order. */
    public ArrayList<Module> getSortedModules() {
        Config config = configFeedParser.getParsedData();
        // A missing config gives no modules, and setView then shows the "No modules" dialog.
        List<Module> modules = config == null ? new ArrayList<>() : config.getModules();
        if (!isCoverflowSort())
            return new ArrayList<>(modules);
        ArrayList<Module> sorted = new ArrayList<>();
        // Odd indexes are appended, even ones prepended. A,B,C,D,E gives [E,C,A,B,D]: A lands in
        // the middle and the others alternate around it.
        for (int i = 0; i < modules.size(); i++) {
            if (i % 2 == 1)
                sorted.add(modules.get(i));
            else
                sorted.add(0, modules.get(i));
        }
        return sorted;
    }

    /** Position of the config's first module in getSortedModules(). */
    public int getDefaultPos() {
        int count = getSortedModules().size();
        // The first module's index after coverflow sorting: 5 modules give 2, 4 give 1
        // ([C,A,B,D]), 0 gives 0.
        return isCoverflowSort() && count > 0 ? (count - 1) / 2 : 0;
    }

    /** Opens the module's screen (its login screen first when the module is secured). */
    public void onItemClick(Module module) {
        // No screen for this module: a toast is shown and nothing opens.
        Class<?> screen = ActivityPicker.getModuleClass(this, module.getId(), module);
        if (screen == null) {
            Toast.makeText(this, module.getDisplayName() + " is not available", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, screen);
        // ModuleID and BaseModuleID both carry the module's own id here.
        intent.putExtra("ModuleID", module.getId());
        intent.putExtra("BaseModuleID", module.getId());
        intent.putExtra("Title", module.getDisplayName());
        intent.putExtra("Link", module.getLink());
        startActivity(intent);
    }

    public void setContextMenuView(View view) {
        registerForContextMenu(view);
    }

    /** Shows the time and keeps it current until stopTime(). */
    public void renewTime() {
        // Removes any pending tick first, so repeated calls keep a single tick chain.
        clockHandler.removeCallbacks(clockTick);
        if (time != null)
            time.setText(new SimpleDateFormat("h:mm a").format(new Date()));
        // Waits until the next full minute of currentTimeMillis(): at 42,300 ms into a minute the
        // delay is 17,700 ms.
        clockHandler.postDelayed(clockTick, 60000 - System.currentTimeMillis() % 60000);
    }

    public void stopTime() {
        clockHandler.removeCallbacks(clockTick);
    }

    /** The app's name and version. */
    public void switchToInfo() {
        // Stays empty when the package info cannot be read, so the dialog shows "Version ".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Version " + version)
                .setPositiveButton("OK", null).show();
    }

    /** Switches between the primary and the secondary main screen (when the config names one). */
    public void toggleUI() {
        // With no secondary UI in the config, toggling does nothing.
        if (TextUtils.isEmpty(ApplicationController.secondaryUI))
            return;
        // The flag flips first because switchMainScreen picks the screen from the new state. This
        // screen is then finished so it is not left in the back stack.
        ApplicationController.setInPrimaryUI(!ApplicationController.isInPrimaryUI());
        startActivity(Utils.switchMainScreen(ApplicationController.getInstance(), this,
                ApplicationController.isInPrimaryUI()));
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 cannot be cancelled; its OK button closes the screen.
        if (id == 0)
            return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage("No modules are available.").setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> finish()).create();
        return super.onCreateDialog(id);
    }
}
