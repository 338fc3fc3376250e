/*
 * Stand-in for the feed server's contact-form feed (/v1/contact, a contact sub-module's feed URL): keeps each posted
 * message (name, email, message, mid, smid) and answers "1"; a post without a name, email or message is refused with
 * "0". A GET answers the kept messages, one JSON object a line.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContactFormHandler implements FeedServer.Handler {
    private final List<String> messages = new ArrayList<>();

    public ContactFormHandler(FeedServer server) {
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        String reply;
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            reply = String.join("\n", messages);
        } else if (filled(params, "name") && filled(params, "email") && filled(params, "message")) {
            messages.add(new Gson().toJson(new TreeMap<>(params)));
            reply = "1";
        } else {
            reply = "0";
        }
        FeedServer.send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static boolean filled(Map<String, String> params, String name) {
        return params.get(name) != null && !params.get(name).trim().isEmpty();
    }
}
