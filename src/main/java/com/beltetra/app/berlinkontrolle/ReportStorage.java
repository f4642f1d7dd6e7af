/*
 * Persists inspection reports in one private SharedPreferences file: from Honeycomb on as a string
 * set under "inspectionReports", before it as one '@'-joined string under "setOldSdk". saveReports
 * serializes each report and rewrites the file; loadReports parses the strings back into a set
 * ordered newest first, and containsReport checks a raw string against what is stored. The static
 * remainingMillis holds the countdown's time left.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ReportStorage {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Milliseconds left on the report countdown: 35,000 after startTimer, updated each tick, 0
     * initially and after resetTimer.
     */
    public static long remainingMillis = 0;

    public static Map cache = new HashMap();

    public ReportStorage() {
    }

    public static Set<InspectionReport> loadReports(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.example.kontrolle.sharedpref", Context.MODE_PRIVATE);

        Set<String> reportsSet;
        // Honeycomb (API 11) added getStringSet and putStringSet, so older versions use the joined
        // string instead.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            reportsSet = loadOldSdkReports(sharedPref);
        } else {
            reportsSet = sharedPref.getStringSet("inspectionReports",
                    new HashSet<String>());
        }

        // The TreeSet orders by compareTo, newest first; two reports with the same date compare as
        // 0, so only the first one added is kept.
        SortedSet<InspectionReport> reports = new TreeSet<>();

        for (String reportStr : reportsSet) {
            reports.add(InspectionReport.parseRecord(reportStr));
        }
        return reports;

    }

    private static Set<String> loadOldSdkReports(SharedPreferences sharedPref) {
        String reportAggregate = sharedPref.getString("setOldSdk", "");
        Set<String> reports = new HashSet<String>();
        // Without this check an empty stored value would split into one empty string and be parsed
        // as a report.
        if (!reportAggregate.isEmpty()) {
            reports.addAll(Arrays.asList(reportAggregate.split("@")));
        }
        return reports;
    }

    public static void startTimer() {
        remainingMillis = 35 * 1000;
    }

    public static void saveReports(Context context, Set<InspectionReport> reportSet) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.example.kontrolle.sharedpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clearing first removes every key in the file, including the other format's key, so only
        // the set written below remains.
        editor.clear();
        Set<String> reportsAsStrings = new HashSet<String>();

        Iterator<InspectionReport> iterator = reportSet.iterator();

        while (iterator.hasNext()) {
            InspectionReport report = iterator.next();
            String reportString = report.serialize();
            reportsAsStrings.add(reportString);
        }
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            saveOldSdkReports(editor, reportsAsStrings);
        } else {
            editor.putStringSet("inspectionReports", reportsAsStrings);
        }
        editor.commit();
    }

    private static void saveOldSdkReports(SharedPreferences.Editor editor, Set reportsAsStrings) {
        StringBuilder reportAggregate = new StringBuilder();
        Iterator it = reportsAsStrings.iterator();
        while (it.hasNext()) {
            reportAggregate.append(it.next());
            // Example: strings a and b give "a@b@" here, then "a@b" once the trailing separator is
            // dropped.
            reportAggregate.append('@');
        }
        // drop the trailing separator
        if (reportAggregate.length() > 0) {
            reportAggregate.deleteCharAt(reportAggregate.length() - 1);
        }
        editor.putString("setOldSdk", reportAggregate.toString());
    }

    public static boolean containsReport(Context context, String report) {
        SharedPreferences sharedPref = context
                .getSharedPreferences("com.example.kontrolle.sharedpref",
                        Context.MODE_PRIVATE);

        Set sharedPrefReports;
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            sharedPrefReports = loadOldSdkReports(sharedPref);
        } else {
            sharedPrefReports = sharedPref.getStringSet("inspectionReports",
                    new HashSet<String>());
        }

        // Matches the exact serialized string, not InspectionReport.equals, so a report differing
        // only in time or fave data does not count.
        return sharedPrefReports.contains(report);
    }

    public static void resetTimer() {
        remainingMillis = 0;
    }

    public static void clearReports(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.example.kontrolle.sharedpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }
}
