package com.talredex.Mirivex.Calendar.Activity;

import android.content.Intent;
import android.view.View;

import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;

/**
 * A district app's events: chooses the schools whose events the calendar shows (the district's
 * school list), then opens the calendar list again (the list closed itself to come here) with the
 * same extras and the module's name as its title.
 */
public class EventCalanderListActivity extends SchoolCategoryListActivity {

    @Override
    protected void onForwardButtonPressed(View v) {
        // The school choice's own handling runs before the calendar is started.
        super.onForwardButtonPressed(v);
        // Copies every incoming extra, so the list reopens with the same module and arguments.
        Intent calendar = new Intent(this, Calendar.class).putExtras(getIntent());
        int moduleId = getIntent().getIntExtra("ModuleID", 3);
        // When no module matches the id, the incoming Title is kept.
        for (Module module : new ConfigFeedParser().getParsedData().getModules()) {
            if (module.getId() == moduleId) {
                calendar.putExtra("Title", module.getDisplayName());
            }
        }
        startActivity(calendar);
    }
}
