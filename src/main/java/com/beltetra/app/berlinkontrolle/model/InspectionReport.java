/*
 * Holds one inspection report, with station, vehicle, line and time plus optional id, fave count
 * and faved flag, and converts it between JSON, '#'-separated record strings and display text.
 * serialize and parseRecord form the stored round trip, with dates as "dd.MM. HH:mm", which has no
 * year. toRecordString builds the same seven-field layout from JSON and a ready-formatted time,
 * and buildKey a shorter key using only "HH:mm". Ordering is by date, newest first, while equality
 * ignores id and fave data.
 */
package com.beltetra.app.berlinkontrolle.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionReport implements Comparable<InspectionReport> {
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM. HH:mm");
    private String station;
    private Date date;
    private String vehicle;
    private String line;
    /**
     * Null for reports from the four-argument constructor or a four-field record; serialize uses
     * it to choose the short or long layout.
     */
    private Long id;
    private Integer faveCount;
    private boolean hasFaved;

    public InspectionReport(String vehicle, String line, String station, Date date) {
        this.station = station;
        this.date = date;
        this.vehicle = vehicle;
        this.line = line;
    }
    public InspectionReport(String vehicle, String line, String station, Date date, Long id, Integer faveCount, boolean hasFaved) {
        this.station = station;
        this.date = date;
        this.vehicle = vehicle;
        this.line = line;
        this.id = id;
        this.faveCount = faveCount;
        this.hasFaved = hasFaved;
    }

    public boolean isHasFaved() {
        return hasFaved;
    }
    /**
     * Example: when "10.03. 08:15" with station A, vehicle U, line U2, id 5, faveCount 3, hasFaved
     * false gives "10.03. 08:15#A#U#U2#5#3#false". If a key is missing, the exception is printed
     * and the part built so far is returned.
     */
    public static String toRecordString(JSONObject report, String when){
        StringBuilder builder = new StringBuilder();
        builder.append(when);
        builder.append('#');
        try {
            builder.append(report.getString("station"))
                    .append('#')
                    .append(report.getString("vehicle"))
                    .append('#')
                    .append(report.getString("line"))
                    .append('#')
                    .append(report.getLong("id"))
                    .append('#')
                    .append(report.getInt("faveCount"))
                    .append('#')
                    .append(report.getBoolean("hasFaved"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static InspectionReport parseRecord(String record) {
        // Fields by index: 0 date, 1 station, 2 vehicle, 3 line, then 4 id, 5 faveCount, 6
        // hasFaved; the constructor takes vehicle, line, station, so indexes 2, 3, 1 are passed in
        // that order.
        String[] recordArr = record.split("#");
        InspectionReport report = null;
        try {
            // four fields: record without id and fave data
            if (recordArr.length == 4) {
                report = new InspectionReport(recordArr[2], recordArr[3], recordArr[1],
                        dateTimeFormat.parse(recordArr[0]));
            } else {
                // Any field count other than four is read as the full seven-field form.
                report = new InspectionReport(recordArr[2], recordArr[3], recordArr[1],
                        dateTimeFormat.parse(recordArr[0]), Long.valueOf(recordArr[4]),
                        Integer.valueOf(recordArr[5]), Boolean.parseBoolean(recordArr[6]));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null when the date field fails to parse.
        return report;
    }

    public static InspectionReport fromJson (JSONObject jsonReport, Date when){
        InspectionReport report = null;
        try {
            // If any key is missing or has the wrong type, the exception is printed and null is
            // returned.
            report = new InspectionReport(jsonReport.getString("vehicle"), jsonReport.getString("line"), jsonReport.getString("station"),
                        when, jsonReport.getLong("id"), jsonReport.getInt("faveCount"), jsonReport.getBoolean("hasFaved"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }

    /**
     * The seconds and milliseconds are zeroed: 10:15:42.318 becomes 10:15:00.000.
     */
    public static Date truncateToMinute(Date timeToTruncate){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(timeToTruncate);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String buildKey(JSONObject report, Date when){
        StringBuilder builder = new StringBuilder();
        // Only hour and minute go into the key, so reports with equal fields at the same clock
        // minute on different days share a key; fave data is left out.
        builder.append(timeFormat.format(when));
        builder.append('#');
        try {
            builder.append(report.getString("station")).append('#').append(report.getString("vehicle")).append('#').append(report.getString("line")).append('#').append(report.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    @Override
    public int compareTo(InspectionReport another) {
        return compareByDateDescending(another);
    }

    public int compareByDateDescending(InspectionReport another) {
        // Negating reverses Date's ascending order; equal dates still give 0.
        return date.compareTo(another.date) * -1; //multiply by (-1) to get desc order
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        // Writes the fields in the order parseRecord reads them: all seven, or the first four for
        // a report without id and fave data.
        builder.append(dateTimeFormat.format(date)).append('#').append(station).append('#')
                .append(vehicle).append('#').append(line);
        if (id != null) {
            builder.append('#').append(id).append('#').append(faveCount).append('#').append(hasFaved);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Uses the hour-minute format, unlike serialize, and leaves out id and fave data.
        return timeFormat.format(date) + "#" + station + "#" + vehicle + "#" + line;
    }

    public String getDisplayLabel() {
        return station + " " + vehicle + " " + line;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof InspectionReport))
            return false;
        InspectionReport other = (InspectionReport) obj;
        if (station.equals(other.station) && vehicle.equals(other.vehicle) &&
                line.equals(other.line) && (Math.abs(date.getTime() - other.date.getTime()) < 60 * 60 * 1000)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The date is left out, as equals matches reports up to an hour apart.
        int result = 7;
        // Summing ignores order, so swapped values across station, vehicle and line hash alike;
        // equals still tells such reports apart.
        result += station.hashCode();
        result += vehicle.hashCode();
        result += line.hashCode();
        return result;
    }

    public Date getDate(){
        return date;
    }

    public Long getId() {
        return id;
    }

    public Integer getFaveCount() {
        return faveCount;
    }
}
