/*
 * Each test starts a fresh ReportServer on a free port and points the app at it through the
 * berlinkontrolle.server property. It then drives MainActivity and InspectionService under
 * Robolectric while Rider clients act as other riders. Messages are JSON built by connect and
 * report, and a connect is answered with a message starting with bulkOnConnect. Socket traffic
 * arrives on other threads, so tests poll with waitFor, which also runs the main looper so the
 * app's posted work happens. The LocalBroadcastManager singleton and the ReportStorage countdown
 * are reset before each test, and tests read InspectionService's static alarmManager and socket.
 */
package com.beltetra.app.berlinkontrolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetra.berlinkontrolle.R;

import example.reports.ReportServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Announcing, reporting, receiving, starring, keep-alive and reconnecting, against the report
 * server replacement, the test playing the host.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveReportsTest {
    private ReportServer server;
    private URI uri;

    @Before
    public void startServer() throws Exception {
        // A new process of the app: no broadcast receivers, no countdown left from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReportStorage.resetTimer();

        final CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, so the URI is built from getPort only after
        // onStart has counted the latch down.
        server = new ReportServer(0) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        uri = new URI("ws://127.0.0.1:" + server.getPort() + "/ws");
        // The tests rely on the app taking its server address from this property; the
        // slow-reconnect test overwrites it.
        System.setProperty("berlinkontrolle.server", uri.toString());
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    @Test
    public void connectListsTheReportsOfTheLine() throws Exception {
        // Sent before the app connects, so the report can reach the list only through the bulk
        // sent on the app's connect.
        rider("U8", "other").send(report("U8", "Hermannplatz"));

        final MainActivity activity = rideWithService("U8").get();

        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Hermannplatz U-Bahn U8", rowText(activity, 0, R.id.riDetailedInfo));
    }

    @Test
    public void serviceStartedBeforeAnyScreenAnnouncesTheRiderAndLeavesWhenStopped() throws Exception {
        // Started with no screen at all. A non-null attachment is taken as the sign that a
        // connection has announced itself.
        ServiceController<InspectionService> service = service("U8").startCommand(0, 1);
        waitFor(() -> server.getConnections().stream().anyMatch(rider -> rider.getAttachment() != null));

        service.destroy();
        // Passes only if destroying the service closes its connection.
        waitFor(() -> server.getConnections().isEmpty());
    }

    @Test
    public void serviceWithoutTheServerKeepsRunning() throws Exception {
        // Stopped first, so the service's connection and the broadcast send both meet a missing
        // server.
        server.stop(1000);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping background threads are collected instead of ending the run. The
        // previous handler comes back in finally, so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            service("U8").startCommand(0, 1);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("BERLIN_KONTROLLE_BROADCAST_SEND").putExtra("message", report("U8", "Hermannplatz")));
            idle();
            // Gives socket threads time to fail before the crash list is checked.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void closedMainScreenTakesNoMoreReports() {
        // Taken through pause, stop and destroy before the bulk broadcast, so a receiver that was
        // still registered would show up as a row.
        MainActivity activity = ride("S-Bahn", "S7").pause().stop().destroy().get();
        ArrayList<String> bulk = new ArrayList<>(Collections.singletonList("01.01. 10:00#Ostkreuz#S-Bahn#S7#9#0#false"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BERLIN_KONTROLLE_BROADCAST_RECEIVED").putExtra("isBulk", true).putStringArrayListExtra("message", bulk));
        idle();
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void reportFromTheButtonReachesOtherRidersAndComesBack() throws Exception {
        Rider other = rider("U8", "other");
        final MainActivity activity = rideWithService("U8").get();
        // Two announced connections: the other rider and the app's service.
        waitFor(() -> server.getConnections().stream().filter(rider -> rider.getAttachment() != null).count() == 2);

        TextView button = activity.findViewById(R.id.reportInspectionButton);
        button.performClick();
        // The click disables the button and shows the toast at once.
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.inspectionReportedToast), ShadowToast.getTextOfLatestToast());
        idle();

        // Blocks up to five seconds for the live report; the connect reply was already consumed in
        // rider.
        JSONObject received = new JSONObject(other.next());
        assertEquals("Alexanderplatz", received.getString("station"));
        assertEquals("U8", received.getString("line"));
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Alexanderplatz U-Bahn U8", rowText(activity, 0, R.id.riDetailedInfo));

        // The looper clock is advanced, not real time. With 24 or 25 seconds left after 10, the
        // countdown runs about 34 to 35 seconds, so 26 more seconds, 36 in all, must have
        // re-enabled the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int secondsLeft = Integer.parseInt(button.getText().toString());
        assertTrue(secondsLeft == 24 || secondsLeft == 25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.reportInspection), button.getText().toString());
    }

    @Test
    public void othersReportIsListedAndNotifiedOnlyWhileTheScreenIsHidden() throws Exception {
        Rider other = rider("U8", "other");
        ActivityController<MainActivity> controller = rideWithService("U8");
        final MainActivity activity = controller.get();
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        other.send(report("U8", "Kottbusser Tor"));
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Kottbusser Tor U-Bahn U8", rowText(activity, 0, R.id.riDetailedInfo));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Pausing is what counts as hidden for the notification.
        controller.pause();
        other.send(report("U8", "Hermannplatz"));
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Achtung, Kontrolle!", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent must reopen MainActivity on the same line.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("U8", opens.getStringExtra("EXTRA_LINE"));
    }

    @Test
    public void starIsCountedAndShownInTheNextBulk() throws Exception {
        rider("U8", "other").send(report("U8", "Hermannplatz"));
        final MainActivity activity = rideWithService("U8").get();
        waitFor(() -> list(activity).getCount() == 1);

        ListView list = list(activity);
        // A fresh row built with no convertView; the star click and the checks that follow act on
        // this row only.
        android.view.View row = list.getAdapter().getView(0, null, list);
        ImageButton star = row.findViewById(R.id.riImageButton);
        star.performClick();
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) row.findViewById(R.id.faveCount)).getText().toString());
        assertEquals(R.drawable.star_full, shadowOf(star.getDrawable()).getCreatedFromResId());
        idle();

        // The star reaches the server asynchronously, so new riders keep connecting for up to five
        // seconds until a bulk shows it counted. Each one connects with the app's SIM number,
        // sim-app, and hasFaved is then expected true for that SIM.
        long deadline = System.currentTimeMillis() + 5000;
        JSONObject counted;
        do {
            Rider next = new Rider(uri);
            assertTrue(next.connectBlocking(5, TimeUnit.SECONDS));
            next.send(connect("U8", "sim-app"));
            // Drops the bulkOnConnect prefix to parse the JSON after it, then takes the first
            // report of its bulk array.
            counted = new JSONObject(next.next().substring("bulkOnConnect".length())).getJSONArray("bulk").getJSONObject(0);
        } while (counted.getInt("faveCount") == 0 && System.currentTimeMillis() < deadline);
        assertEquals(1, counted.getInt("faveCount"));
        assertTrue(counted.getBoolean("hasFaved"));
    }

    @Test
    public void keepAliveTellsOfConnectionProblemsOnceTheServerIsGone() throws Exception {
        rideWithService("U8");
        AlarmManager alarms = InspectionService.alarmManager;

        // Fires the first keep-alive alarm by sending its PendingIntent directly.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertNull(ShadowToast.getLatestToast());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        // The rescheduled alarm must lie 20 to 25 seconds ahead of now; triggerAtTime is compared
        // against elapsedRealtime.
        long delay = next.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(delay > 20000 && delay <= 25000);

        server.stop(1000);
        // Waits until the service's socket has seen the server go, so the next keep-alive runs
        // against a closed socket.
        waitFor(() -> InspectionService.socket.isClosed());
        next.operation.send();
        idle();
        assertEquals("Connection problems. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectAnnouncesTheNewLineAndClearsStoredReports() throws Exception {
        rider("U8", "other").send(report("U8", "Hermannplatz"));
        rider("S7", "third").send(report("S7", "Ostkreuz"));
        final MainActivity first = rideWithService("U8").get();
        waitFor(() -> list(first).getCount() == 1);

        // Registering InspectionService as running in the shadow ActivityManager lets the second
        // screen find the service already running, which is the reconnect case.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(first, InspectionService.class);
        shadowOf((ActivityManager) first.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        final MainActivity second = ride("S-Bahn", "S7").get();
        // Only the S7 report may be listed: the U8 one stored for the first screen must be gone.
        waitFor(() -> list(second).getCount() == 1 && "Ostkreuz S-Bahn S7".equals(rowText(second, 0, R.id.riDetailedInfo)));
        assertEquals(1, ReportStorage.loadReports(second).size());
    }

    @Test
    public void reconnectLeavesTheScreenFreeWhileTheServerIsSlow() throws Exception {
        service("U8");
        // A backlog of 1 and no accept: the system queues the connection, but the WebSocket
        // handshake is never answered until the thread below closes the socket after 1.5 seconds.
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("berlinkontrolle.server", "ws://127.0.0.1:" + silent.getLocalPort() + "/ws");
        new Thread(() -> {
            try {
                Thread.sleep(1500);
                silent.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("BERLIN_KONTROLLE_BROADCAST_SEND").putExtra("reconnect", true).putExtra("message", connect("U8", "sim-app")));
        long start = System.currentTimeMillis();
        idle();
        // Idling took under a second while the handshake hangs for 1.5, so the reconnect must not
        // block the main thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitFor(() -> silent.isClosed() && InspectionService.socket.isClosed());
    }

    private static String connect(String line, String sim) throws Exception {
        return new JSONObject().put("fn", "connect").put("SIMSN", sim).put("vehicle", vehicle(line)).put("line", line).toString();
    }

    private static String report(String line, String station) throws Exception {
        return new JSONObject().put("vehicle", vehicle(line)).put("line", line).put("station", station).toString();
    }

    private static String vehicle(String line) {
        // Only the first letter decides: S7 gives S-Bahn, while U8 and anything else give U-Bahn.
        return line.startsWith("S") ? "S-Bahn" : "U-Bahn";
    }

    private Rider rider(String line, String sim) throws Exception {
        Rider rider = new Rider(uri);
        assertTrue(rider.connectBlocking(5, TimeUnit.SECONDS));
        rider.send(connect(line, sim));
        // Consumes the connect reply so that later next calls return live messages only.
        assertTrue(rider.next().startsWith("bulkOnConnect"));
        return rider;
    }

    private ActivityController<MainActivity> ride(String vehicle, String line) {
        Intent intent = new Intent().putExtra("EXTRA_VEHICLE", vehicle).putExtra("EXTRA_LINE", line);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Set between build and setup, so the SIM serial is already in place when onCreate runs.
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("sim-app");
        return controller.setup();
    }

    private ActivityController<MainActivity> rideWithService(String line) {
        ActivityController<MainActivity> controller = ride(vehicle(line), line);
        // Robolectric only records startService, so the recorded intent is used to build and start
        // the service by hand.
        Intent started = shadowOf(controller.get()).getNextStartedService();
        Robolectric.buildService(InspectionService.class, started).create().startCommand(0, 1);
        return controller;
    }

    private static ServiceController<InspectionService> service(String line) {
        // The service reads SIMSN, VEHICLE and LINE, unlike the EXTRA_ keys of the screen.
        Intent start = new Intent().putExtra("SIMSN", "sim-app").putExtra("VEHICLE", vehicle(line)).putExtra("LINE", line);
        return Robolectric.buildService(InspectionService.class, start).create();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.receivedNotifications);
    }

    private static String rowText(MainActivity activity, int position, int id) {
        ListView list = list(activity);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to five seconds and runs the main looper each round. The last
     * assertion fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Another rider: a plain WebSocket client of the test. */
    private static class Rider extends WebSocketClient {
        /**
         * Filled by the client's socket thread and drained by the test thread through next.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Rider(URI uri) {
            super(uri);
        }

        String next() throws InterruptedException {
            // poll returns null after five seconds with no message, which fails the assertion.
            String message = received.poll(5, TimeUnit.SECONDS);
            assertTrue(message != null);
            return message;
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
