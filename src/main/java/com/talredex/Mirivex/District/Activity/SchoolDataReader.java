package com.talredex.Mirivex.District.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.District.Model.School;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The schools of a district app (from the config feed) and, per module, the schools the user
 * chose to see: kept in the preferences file "SchoolPrefs" under "<moduleId>_schools" as
 * comma-separated school ids. A module's feeds are asked for those schools only.
 */
public class SchoolDataReader {

    private static final String PREFS = "SchoolPrefs";

    private final List<School> schools;

    public SchoolDataReader(Context context) {
        // With no config read yet the district has no schools, and the list screens stay empty.
        schools = new ConfigFeedParser().getParsedData() == null ? new ArrayList<School>()
                : new ConfigFeedParser().getParsedData().getSchools();
    }

    public List<School> getSchoolList() {
        return schools;
    }

    /**
     * Ids as strings, the form kept in the preferences and sent in the feed parameter.
     */
    public List<String> getSchoolIds() {
        List<String> ids = new ArrayList<>();
        for (School school : schools) {
            ids.add(String.valueOf(school.getSchoolID()));
        }
        return ids;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The school ids chosen for the module, or null when the user never chose. */
    public static List<String> getSavedCategories(Context context, String moduleId) {
        // Module 12 is kept under "12_schools", e.g. "3,7".
        String saved = prefs(context).getString(moduleId + "_schools", null);
        if (saved == null) {
            return null;
        }
        // A saved empty string gives an empty list, unlike the null of "never chosen". "3,7" gives
        // ["3","7"]. The list is always a new, modifiable one, which cacheCategoryList adds to.
        return saved.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    /** The chosen school ids of the module (an empty list when none). */
    public static List<String> readCategoryfromCache(Context context, String moduleId, String categoryId, String defaultId) {
        List<String> saved = getSavedCategories(context, moduleId);
        return saved == null ? new ArrayList<String>() : saved;
    }

    /** Adds a school to the module's chosen schools. */
    public static void cacheCategoryList(Context context, String moduleId, String categoryId, String schoolId, String name) {
        List<String> saved = readCategoryfromCache(context, moduleId, categoryId, "0");
        // An id already chosen is not added again, so each id is kept once.
        if (!saved.contains(schoolId)) {
            saved.add(schoolId);
        }
        saveCategories(context, moduleId, saved);
    }

    static void saveCategories(Context context, String moduleId, List<String> schoolIds) {
        // apply() writes the file in the background, but later reads of the same preferences see
        // the new value at once. An empty list is stored as "".
        prefs(context).edit().putString(moduleId + "_schools", TextUtils.join(",", schoolIds)).apply();
    }

    /** The chosen school ids, comma-separated, or null when none is chosen. */
    public static String getActiveCategorisId(Context context, String moduleId) {
        List<String> saved = getSavedCategories(context, moduleId);
        // A saved empty choice and no choice at all both give null.
        return saved == null || saved.isEmpty() ? null : TextUtils.join(",", saved);
    }

    /** The "schools" feed parameter of the module, or null when no school is chosen. */
    public static BasicNameValuePair getSchoolFeedParms(Context context, String moduleId) {
        String ids = getActiveCategorisId(context, moduleId);
        // null means the module's feeds are asked without a "schools" parameter.
        return ids == null ? null : new BasicNameValuePair("schools", ids);
    }
}
