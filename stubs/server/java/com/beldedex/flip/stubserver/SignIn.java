// Stand-in for the servers behind Google's and Microsoft's sign-in: user_login_google plays Google's code exchange
// with the seed's google_codes (server auth code -> account email); Microsoft Graph's /me, at graph_url, answers for
// the access tokens Microsoft's identity service issued, the seed's microsoft_tokens (token -> Graph user).
package com.beldedex.flip.stubserver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SignIn {
    private SignIn() {}

    private static ServerSocket graph;

    static void routes(StubServer s) throws IOException {
        // The second login after an account pick sends the pick's tokenJSON as token, with the chosen username.
        s.route("POST", "user_login_google", r -> {
            List<JSONObject> found = s.picks.remove(r.get("token"));
            if (found == null) {
                found = new ArrayList<>();
                String email = s.seed().getJSONObject("google_codes").optString(r.get("authcode"), null);
                for (JSONObject u : s.users()) if (u.optString("email").equals(email)) found.add(u);
            }
            if (!r.get("username").isEmpty()) found.removeIf(u -> !r.get("username").equals(u.optString("username")));
            return s.login(found);
        });
        // Graph on a port of its own, answered over a plain socket: the Graph SDK reads its answer as JSON only under
        // the header name "Content-Type" as spelt, which com.sun.net.httpserver writes as "Content-type".
        URI root = URI.create(StubServer.setting("graph_url"));
        ServerSocket socket = new ServerSocket(root.getPort(), 50, InetAddress.getLoopbackAddress());
        graph = socket;
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket c = socket.accept()) {
                    me(s, root.getPath() + "/me", c);
                } catch (IOException e) {
                    // closed by stop(), or the client went away
                }
            }
        }, "graph");
        t.setDaemon(true);
        t.start();
    }

    static void stop() {
        try {
            graph.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void me(StubServer s, String path, Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String token = null;
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
            if (line.regionMatches(true, 0, "Authorization: Bearer ", 0, 22)) token = line.substring(22).trim();
        JSONObject user = token == null ? null : s.seed().optJSONObject("microsoft_tokens").optJSONObject(token);
        boolean me = request.length > 1 && request[0].equals("GET") && URI.create(request[1]).getPath().equals(path);
        String status = !me ? "404 Not Found" : user == null ? "401 Unauthorized" : "200 OK";
        byte[] body = (!me ? "{\"error\":{\"code\":\"NotFound\",\"message\":\"Resource not found.\"}}" : user == null
                ? "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty or invalid.\"}}"
                : user.toString()).getBytes(UTF_8);
        OutputStream out = c.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
        out.flush();
    }
}
