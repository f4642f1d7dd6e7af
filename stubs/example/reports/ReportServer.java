// Replacement for the report server at ws://reports.example/ws, which can't be had here: a small
// working server on Java-WebSocket that keeps reports and stars in memory. Run it with a port.
package example.reports;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles each text message under one lock: "!" is ignored, "connect" attaches the message to the
 * connection and replies with every stored report of its line, "fave" adds the sender's SIMSN to
 * that report's star set, and any other message becomes a new report numbered count plus one, sent
 * to each connection attached with the same line along with its star count and whether that
 * connection starred it.
 */
public class ReportServer extends WebSocketServer {
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<Long, Set<String>> stars = new HashMap<>();

    public ReportServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new ReportServer(Integer.parseInt(args[0])).run();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        if (message.equals("!")) {
            return;
        }
        try {
            JSONObject in = new JSONObject(message);
            String fn = in.optString("fn");
            if (fn.equals("connect")) {
                conn.setAttachment(in);
                JSONArray bulk = new JSONArray();
                for (JSONObject report : reports) {
                    if (report.getString("line").equals(in.optString("line"))) {
                        bulk.put(forRider(report, in).put("time", report.getString("time")));
                    }
                }
                conn.send("bulkOnConnect" + new JSONObject().put("bulk", bulk));
            } else if (fn.equals("fave")) {
                Set<String> starredBy = stars.get(in.getLong("rid"));
                if (starredBy != null) {
                    starredBy.add(in.optString("SIMSN"));
                }
            } else {
                long id = reports.size() + 1;
                JSONObject report = new JSONObject().put("vehicle", in.getString("vehicle"))
                        .put("line", in.getString("line")).put("station", in.getString("station"))
                        .put("id", id).put("time", new SimpleDateFormat("dd.MM. HH:mm").format(new Date()));
                reports.add(report);
                stars.put(id, new HashSet<String>());
                for (WebSocket rider : getConnections()) {
                    JSONObject riderInfo = rider.getAttachment();
                    if (riderInfo != null && riderInfo.optString("line").equals(report.getString("line"))) {
                        rider.send(forRider(report, riderInfo).toString());
                    }
                }
            }
        } catch (JSONException e) {
            System.err.println("Unreadable message: " + message);
        }
    }

    private JSONObject forRider(JSONObject report, JSONObject rider) throws JSONException {
        Set<String> starredBy = stars.get(report.getLong("id"));
        return new JSONObject().put("vehicle", report.getString("vehicle"))
                .put("line", report.getString("line")).put("station", report.getString("station"))
                .put("id", report.getLong("id")).put("faveCount", starredBy.size())
                .put("hasFaved", starredBy.contains(rider.optString("SIMSN")));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("Report server listening on ws://127.0.0.1:" + getPort() + "/ws");
    }
}
