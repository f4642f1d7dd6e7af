/*
 * Checks the '#'-separated record form of a report: server JSON turns into a record that parses
 * and serializes back unchanged, a record of only four fields still parses, and reports in a
 * TreeSet iterate newest first.
 */
package com.beltetra.app.berlinkontrolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

public class InspectionReportTest {
    @Test
    public void serverReportBecomesARecordAndComesBackTheSame() throws Exception {
        JSONObject fromServer = new JSONObject("{\"time\":\"24.12. 18:05\",\"station\":\"Pankow\",\"vehicle\":\"U-Bahn\","
                + "\"line\":\"U2\",\"id\":7,\"faveCount\":2,\"hasFaved\":true}");
        String record = InspectionReport.toRecordString(fromServer, fromServer.getString("time"));
        // Field order is time, station, vehicle, line, id, faveCount, hasFaved.
        assertEquals("24.12. 18:05#Pankow#U-Bahn#U2#7#2#true", record);

        InspectionReport report = InspectionReport.parseRecord(record);
        assertEquals(Long.valueOf(7), report.getId());
        assertEquals(Integer.valueOf(2), report.getFaveCount());
        assertEquals(record, report.serialize());

        // A four-field record has no id, so getId gives null, and its serialized form parses back
        // to the same label.
        InspectionReport shortRecord = InspectionReport.parseRecord("24.12. 18:05#Pankow#U-Bahn#U2");
        assertEquals("Pankow U-Bahn U2", shortRecord.getDisplayLabel());
        assertNull(shortRecord.getId());
        assertEquals("Pankow U-Bahn U2", InspectionReport.parseRecord(shortRecord.serialize()).getDisplayLabel());
    }

    @Test
    public void reportsSortNewestFirst() {
        // TreeSet orders by InspectionReport's compareTo and drops reports that compare equal.
        TreeSet<InspectionReport> sorted = new TreeSet<>();
        // 25.12. 08:00 must come before 24.12. 18:05 despite its earlier hour, so the date counts
        // before the time.
        for (String time : Arrays.asList("24.12. 09:00", "25.12. 08:00", "24.12. 18:05")) {
            sorted.add(InspectionReport.parseRecord(time + "#Pankow#U-Bahn#U2#1#0#false"));
        }
        List<String> order = new ArrayList<>();
        for (InspectionReport report : sorted) {
            order.add(report.serialize().substring(0, 12));
        }
        assertEquals(Arrays.asList("25.12. 08:00", "24.12. 18:05", "24.12. 09:00"), order);
    }
}
