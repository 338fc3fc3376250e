/*
 * Stand-in for the feed server's directory feed (v1/directory.json): answers the app's directory requests, GET or POST,
 * from the folder's directory.json. A "tag" keeps the contacts carrying that tag; a search "q" of three letters or more
 * keeps those whose name, job title, department, grade, tags or children contain it (any case).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import static stubs.FeedServer.text;

public class DirectoryHandler implements FeedServer.Handler {
    private final FeedServer server;

    public DirectoryHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        JsonObject feed = server.json("v1/directory.json");
        if (feed == null) {
            return false;
        }
        String tag = params.getOrDefault("tag", "").trim();
        String q = params.getOrDefault("q", "").trim().toLowerCase();
        JsonArray kept = new JsonArray();
        for (JsonElement e : feed.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            boolean tagged = tag.isEmpty() || Arrays.stream(text(c, "tags").split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(tag));
            String searched = String.join("\n", text(c, "firstName") + " " + text(c, "lastName"), text(c, "jobTitle"),
                    text(c, "department"), text(c, "grade"), text(c, "tags"), text(c, "children")).toLowerCase();
            if (tagged && (q.length() < 3 || searched.contains(q))) {
                kept.add(c);
            }
        }
        feed.add("contacts", kept);
        System.err.println("FeedServer: directory tag=" + tag + " q=" + q + " -> " + kept.size() + " contacts");
        FeedServer.sendJson(ex, feed);
        return true;
    }
}
