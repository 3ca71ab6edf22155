/*
 * Stand-in for the push server, for tests and tries on 127.0.0.1 only (the app's PushServer
 * address is the system property "pushserver.ip", which runs point here). It keeps the devices
 * registered through push/device_register.php and the pushes that reach it the way a camera's
 * event would (push/event.php, sent by a test or a user), and answers the app's date and push
 * queries from them: {"ok":true,"data":[...]}, newest first.
 */
package com.bridanix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushServerStandIn implements StandInServer.Handler, AutoCloseable {
    private final StandInServer server = new StandInServer(this);
    /** device id -> push token */
    private final Map<String, String> registered = new LinkedHashMap<String, String>();
    /** each push: device, node ("ipcam"/"dvr"), time "yyyy-mm-dd HH:MM:SS", mac, ch, push */
    private final List<String[]> pushes = new ArrayList<String[]>();

    public int start(int port) throws IOException {
        return server.start(port);
    }

    public void close() {
        server.stop();
    }

    public synchronized Map<String, String> registered() {
        return new LinkedHashMap<String, String>(registered);
    }

    @Override
    public synchronized boolean handle(HttpRequest r) throws IOException {
        String device = r.param("device"), node = r.param("node");
        if (r.path.equals("/push/device_register.php")) {
            registered.put(device, r.param("push"));
            return HttpReply.text(r, "{\"ok\":true}");
        }
        if (r.path.equals("/push/event.php")) {
            pushes.add(0, new String[] {device, node, r.param("time"), r.param("mac"), r.param("ch"), r.param("push")});
            return HttpReply.text(r, "{\"ok\":true}");
        }
        StringBuilder data = new StringBuilder();
        if (r.path.equals("/push/v2/date_query.php")) {
            List<String> dates = new ArrayList<String>();
            for (String[] p : pushes)
                if (p[0].equals(device) && p[1].equals(node) && !dates.contains(p[2].substring(0, 10)))
                    dates.add(p[2].substring(0, 10));
            for (String d : dates)
                data.append(data.length() > 0 ? "," : "").append('"').append(d).append('"');
        } else if (r.path.equals("/push/v2/push_query.php")) {
            String date = r.param("date");
            int limit = r.intParam("limit", 50);
            for (String[] p : pushes)
                if (p[0].equals(device) && p[1].equals(node) && limit-- > 0
                        && (date.equals("recent") || p[2].substring(0, 10).replace("-", "").equals(date)))
                    data.append(data.length() > 0 ? "," : "").append("{\"time\":\"").append(p[2])
                            .append("\",\"mac\":\"").append(p[3]).append("\",\"ch\":\"").append(p[4])
                            .append("\",\"push\":\"").append(p[5]).append("\"}");
        } else {
            return HttpReply.notFound(r);
        }
        return HttpReply.text(r, "{\"ok\":true,\"data\":[" + data + "]}");
    }
}
