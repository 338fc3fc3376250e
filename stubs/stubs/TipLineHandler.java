/*
 * Stand-in for the feed server's tip line report endpoint (string tipline_report_feed). A POST with categoryId and tip
 * is checked against the categories of the folder's tip line category feed (v1/tipline_categories.json): an unknown
 * category is refused with 400, any other tip is kept, and the reply tells the tip's number and category.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TipLineHandler implements FeedServer.Handler {
    private final FeedServer server;
    /** The tips received, as "category title: tip". */
    private final List<String> tips = new ArrayList<>();

    public TipLineHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) return false;
        String title = null;
        JsonObject feed = server.json("v1/tipline_categories.json");
        String id = params.getOrDefault("categoryId", "");
        if (feed != null) {
            for (JsonElement c : feed.getAsJsonArray("categories")) {
                JsonObject category = c.getAsJsonObject();
                if (category.get("categoryId").getAsString().equals(id)) title = category.get("title").getAsString();
            }
        }
        String reply;
        synchronized (tips) {
            if (title != null) tips.add(title + ": " + params.getOrDefault("tip", ""));
            reply = title == null ? "Unknown tip category " + id
                    : "Thank you. Tip " + tips.size() + " (" + title + ") was received.";
        }
        FeedServer.send(ex, title == null ? 400 : 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
