/*
 * Lists bulletin categories fetched as JSON for a module and submodule, and opens Bulletins for
 * the chosen category. onCreate reads ModuleID and SubModuleID, starts retreiveFeed and shows the
 * progress bar. The download calls back onGsonReceived, which on status 200 stores the parsed
 * CategoryModel and calls setList. When R.bool.showSingleCourses is set and exactly one category
 * comes back, setList opens it directly and closes this screen.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomBulletinsCategory extends BaseRetrieveListActivity implements OnGsonRetreivedListener {
    CategoryModel categories;
    int mid;
    int smid;
    private boolean showSingleItem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, and retreiveFeed then leaves that parameter
        // out.
        mid = getIntent().getExtras().getInt("ModuleID");
        smid = getIntent().getExtras().getInt("SubModuleID");
        retreiveFeed();
        progressBar.setVisibility(View.VISIBLE);
        showSingleItem = getResources().getBoolean(R.bool.showSingleCourses);
        if (showSingleItem)
            setActivityTitle(R.string.bulletinsheading);
        else
            setActivityTitle(R.string.bulletincategoriesheading);
    }

    @Override
    protected void retreiveFeed() {
        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("format", "json"));
        // mid and smid are only sent when positive, so a request with no ModuleID carries only
        // format=json.
        if (mid > 0)
            params.add(new BasicNameValuePair("mid", String.valueOf(mid)));
        if (smid > 0)
            params.add(new BasicNameValuePair("smid", String.valueOf(smid)));
        String feedUrl = Utils.buildFeedUrl(context, R.string.bulletinscategory, params);
        // The second argument is built from mid alone, e.g. mid 12 gives "bulletins_category_12";
        // this activity receives the parsed CategoryModel through onGsonReceived.
        new DownloadOrRetreiveTask(context, "bulletins_category_" + mid, null, "bulletins_category", feedUrl, new CategoryModel(), CategoryModel.class, true, this).execute();
    }

    @Override
    protected void setList() {
        final CustomAdapter adapter = new CustomAdapter(categories.getCategories(), R.layout.links_links_row);
        listView.setAdapter(adapter);
        // A single category opens directly instead of showing the list
        if (showSingleItem && listView.getCount() == 1) {
            listView.setVisibility(View.GONE);
            // getView with a null convertView inflates a fresh row, so onListClicked has a view to
            // receive even though nothing was tapped.
            final View singleItem = listView.getAdapter().getView(0, null, null);
            // Without the transition, the jump to Bulletins is not animated, and finish removes
            // this screen so Back skips it.
            overridePendingTransition(0, 0);
            onListClicked(0, singleItem);
            finish();
        } else {
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
            setListPositon();
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        onListClicked(position, v);
    }

    private void onListClicked(int position, View v) {
        Intent intent = new Intent(this, Bulletins.class);
        // Passes the category's feed id and name, marks it as not the initial category, and
        // forwards the module id.
        intent.putExtra("feedId", categories.getCategories().get(position).getFeedId());
        intent.putExtra("Title", categories.getCategories().get(position).getName());
        intent.putExtra("isInitialCategory", false);
        intent.putExtra("ModuleID", mid);
        // SubModuleID is forwarded as an int only when the category has a non-empty value.
        if (!TextUtils.isEmpty(categories.getCategories().get(position).getSubModuleId()))
            intent.putExtra("SubModuleID", Integer.parseInt(categories.getCategories().get(position).getSubModuleId()));
        startActivity(intent);
        // The tracker event is sent after the activity starts and uses the screen title and the
        // feed id.
        ApplicationController.sendTrackerEvent("Category Selected", getActivityTitle().toString(), categories.getCategories().get(position).getFeedId(), 0);
    }

    class CustomAdapter extends ArrayAdapter<CategoryModel> {
        private final int resourceID;

        /**
         * Each list element is a CategoryModel entry taken from the response's Categories list.
         */
        CustomAdapter(List<CategoryModel> list, int resourceId) {
            super(context, resourceId, list);
            resourceID = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused; a row is only inflated when the list gives none.
            if (v == null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(resourceID, null);
            }

            TextView txtTitle = (TextView) v.findViewById(R.id.links_row_title);
            txtTitle.setText(getItem(position).getName());

            // The list shows the view returned by the inherited getCustomRow, not the raw inflated
            // row.
            return getCustomRow(context, v);
        }
    }


    @Override
    public void onGsonReceived(Object object, int status) {
        // On any other status, categories stays unset and setList is not called, but the progress
        // bar is still hidden.
        if (status == 200) {
            categories = (CategoryModel) object;
            setList();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFeedRetrevied(int status) {
    }

    /**
     * The same class describes both the response root, whose Categories list holds the entries,
     * and each category entry with its name, feed id and submodule id.
     */
    private class CategoryModel {
        String CampusId;
        List<CategoryModel> Categories;
        String Email;
        String FeedId;
        String InstanceId;
        String ModuleId;
        String Name;
        String SubModuleId;

        public String getFeedId() {
            return FeedId;
        }

        public void setFeedId(String feedId) {
            FeedId = feedId;
        }

        public String getInstanceId() {
            return InstanceId;
        }

        public void setInstanceId(String instanceId) {
            InstanceId = instanceId;
        }

        public String getCampusId() {
            return CampusId;
        }

        public void setCampusId(String campusId) {
            CampusId = campusId;
        }

        public String getSubModuleId() {
            return SubModuleId;
        }

        public void setSubModuleId(String subModuleId) {
            SubModuleId = subModuleId;
        }

        public String getModuleId() {
            return ModuleId;
        }

        public void setModuleId(String moduleId) {
            ModuleId = moduleId;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getEmail() {
            return Email;
        }

        public void setEmail(String email) {
            Email = email;
        }

        public List<CategoryModel> getCategories() {
            return Categories;
        }

        public void setCategories(List<CategoryModel> categories) {
            Categories = categories;
        }

    }
}
