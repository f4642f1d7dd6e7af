/*
 * Keeps one WebSocket to the report server and bridges it to the app through local broadcasts.
 * Incoming text is sorted three ways: greetings are dropped, "bulkOnConnect" batches become a list
 * of record strings, and single reports are de-duplicated, shown as a notification while the main
 * screen is hidden, and rebroadcast as BERLIN_KONTROLLE_BROADCAST_RECEIVED. Outgoing
 * BERLIN_KONTROLLE_BROADCAST_SEND messages run on a single-thread executor, which can first close
 * and reopen the socket. onHandleIntent sends the first "connect" message, and a self-rearming
 * alarm pings the socket every 25 seconds.
 */
package com.beltetra.app.berlinkontrolle;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.beltetra.app.berlinkontrolle.model.InspectionReport;
import com.beltetra.berlinkontrolle.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionService extends IntentService {
    /**
     * Static and replaced on each connect(), so every sender uses the socket that was opened last.
     */
    static WebSocketClient socket;
    static NotificationManager notificationManager;
    static AlarmManager alarmManager;
    static PendingIntent alarmIntent;
    static LocalBroadcastManager broadcastManager;
    private BroadcastReceiver reportReceiver;
    private BroadcastReceiver alarmReceiver;
    // Sends and reconnects in order, off the main thread, as the socket blocks while it connects.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public InspectionService() {
        super("InspectionRetrieverService");
        // The socket is created and connected during construction, before onCreate runs, so it
        // exists by the time onHandleIntent sends on it, unless the URI fails to parse.
        connect();
    }

    final void connect() {
        URI uri;
        try {
            // The server address can be overridden through the system property
            // berlinkontrolle.server. A malformed value leaves socket unchanged and returns
            // without connecting.
            uri = new URI(System.getProperty("berlinkontrolle.server", "ws://reports.example/ws"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        socket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.i("Websocket", "Opened");

            }

            @Override
            public void onMessage(String message) {
                // Server greeting lines carry no report and are ignored.
                if (message.startsWith("A new reporter")) {
                    return;
                } else if (message.startsWith("bulkOnConnect")) {
                    // Strip the "bulkOnConnect" prefix
                    String jsonData = message.substring(13);
                    // Each bulk element becomes one record string. If parsing fails partway, the
                    // records built so far are still broadcast below, and an unparsable envelope
                    // sends an empty list.
                    ArrayList<String> result = new ArrayList<>();

                    try {
                        JSONObject outerObject = new JSONObject(jsonData);
                        JSONArray bulks = outerObject.getJSONArray("bulk");

                        for (int i = 0; i < bulks.length(); i++) {
                            JSONObject object = bulks.getJSONObject(i);
                            System.out.println(object);
                            // time is cast to String, so a non-string time field throws
                            // ClassCastException rather than JSONException.
                            String time = (String) object.get("time");
                            result.add(InspectionReport.toRecordString(object, time));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent broadcast = new Intent("BERLIN_KONTROLLE_BROADCAST_RECEIVED");
                    // This extra makes MainActivityReceiver call mergeReports instead of
                    // addReport. Only its presence is checked there.
                    broadcast.putExtra("isBulk", true);
                    broadcast.putStringArrayListExtra("message", result);
                    InspectionService.broadcastManager.sendBroadcast(broadcast);
                } else {
                    // This intent reopens MainActivity with the reported vehicle and line when the
                    // notification is tapped. SINGLE_TOP reuses an instance that is already on
                    // top.
                    Intent startActivity = new Intent(InspectionService.this, MainActivity.class);
                    JSONObject object;
                    try {
                        object = new JSONObject(message);
                        startActivity.putExtra("EXTRA_VEHICLE", (String) object.get("vehicle"));
                        startActivity.putExtra("EXTRA_LINE", (String) object.get("line"));
                        startActivity.putExtra("fromNotification", true);
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The key is built from the message and the current time truncated to the
                        // minute. If ReportStorage already holds it, the message is dropped before
                        // any notification or broadcast.
                        String key = InspectionReport.buildKey(object, InspectionReport.truncateToMinute(new Date()));
                        if (ReportStorage.containsReport(InspectionService.this, key)) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A system notification is raised only while MainActivity is paused. When the
                    // screen is visible, the broadcast below updates the list directly.
                    if (!ActivityState.visible) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(InspectionService.this);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(R.drawable.ic_launcher);
                        builder.setLights(Color.BLUE, 4000, 4000);
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        builder.setContentTitle("Achtung, Kontrolle!");
                        builder.setContentText("Eine neue Kontrolle wurde gemeldet!");
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
                        // carries this report's extras. Notification id 1 means each new report
                        // replaces the previous notification.
                        builder.setContentIntent(PendingIntent.getActivity(InspectionService.this, 0, startActivity, PendingIntent.FLAG_CANCEL_CURRENT));
                        notificationManager.notify(1, builder.getNotification());
                    }

                    Intent broadcast = new Intent("BERLIN_KONTROLLE_BROADCAST_RECEIVED");
                    broadcast.putExtra("message", message);
                    InspectionService.broadcastManager.sendBroadcast(broadcast);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Websocket", "Error " + ex.getMessage());
            }
        };
        Log.i("Websocket", "About to connect...");

        try {
            // An interrupt during the wait is only logged. The method then returns with the socket
            // possibly not open, and later sends raise WebsocketNotConnectedException.
            socket.connectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.i("Websocket", "After connect");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static so that the socket callbacks, which post through
        // InspectionService.broadcastManager, reach this same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        alarmReceiver = new AlarmReceiver();
        // The alarm arrives as a system broadcast through the PendingIntent, so it is registered
        // on the context and not on the local manager.
        registerReceiver(alarmReceiver, new IntentFilter("com.example.app.berlinkontrolle.ALARM"));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        reportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                sender.execute(new Runnable() {
                    @Override
                    public void run() {
                        // InspectionServiceStarter sets reconnect when the service is already
                        // running. The socket is closed and reopened first, so the "connect"
                        // message goes over the new connection.
                        boolean reconnect = intent.getBooleanExtra("reconnect", false);
                        if (reconnect) {
                            try {
                                Log.i("Websocket", "Closing the connection");
                                socket.closeBlocking();

                                Log.i("Websocket", "Opening a new one...");
                                connect();

                                Log.i("Websocket", "New connection established");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // The message is sent as it arrived. If the socket is not open, the
                            // exception is only logged and the message is lost.
                            socket.send(intent.getStringExtra("message"));
                        } catch (WebsocketNotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        broadcastManager.registerReceiver(reportReceiver, new IntentFilter("BERLIN_KONTROLLE_BROADCAST_SEND"));

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent that AlarmReceiver
        // re-arms and that onDestroy and onTaskRemoved cancel.
        alarmIntent = PendingIntent.getBroadcast(this, 1, new Intent("com.example.app.berlinkontrolle.ALARM"), PendingIntent.FLAG_UPDATE_CURRENT);
        // setExact exists from KitKat on and keeps the alarm from being batched. The first ping
        // fires 500 ms after creation, and AlarmReceiver schedules every later one.
        if (ReportStorage.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        unregisterReceiver(alarmReceiver);
        broadcastManager.unregisterReceiver(reportReceiver);
        sender.shutdown();
        // close() does not wait, unlike the closeBlocking used for reconnects.
        socket.close();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The first message announces this device and its chosen vehicle and line with fn
        // "connect". InspectionServiceStarter builds the same shape for a reconnect.
        JSONObject message = new JSONObject();
        try {
            message.put("fn", "connect");
            message.put("SIMSN", intent.getStringExtra("SIMSN"));
            message.put("vehicle", intent.getStringExtra("VEHICLE"));
            message.put("line", intent.getStringExtra("LINE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            socket.send(message.toString());
        } catch (WebsocketNotConnectedException e) {
            e.printStackTrace();
        }

        // Keep the worker thread alive, even after an interrupt
        while (true) {
            try {
                while (true) {
                    Thread.sleep(25000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Keep-alive loop: each alarm sends "!" over the socket and schedules the next alarm 25 s
     * later. Pings continue until the alarm is cancelled, and if no socket exists yet it connects
     * first.
     */
    public class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (socket == null) {
                connect();
            }

            try {
                InspectionService.socket.send("!");
            } catch (WebsocketNotConnectedException e) {
                // A failed ping only shows a toast. The alarm is still re-armed below, so the ping
                // is retried 25 s later on the same socket.
                Toast.makeText(context, "Connection problems. Try again later.", Toast.LENGTH_SHORT).show();
            }

            if (ReportStorage.sdkVersion >= Build.VERSION_CODES.KITKAT) {
                InspectionService.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 25000, InspectionService.alarmIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 25000, InspectionService.alarmIntent);
            }
        }
    }
}
