/*
 * Stand-in for the feed server's athletics feeds of a campus or a sport: the category feed
 * (athletics_categories.json?CampusId=) and the schedule (athletics_schedule.json?SportID=&CampusId=). Answers with the
 * folder's file of that name, keeping in its "categories" and "games" only the entries of the campus (campusID) and
 * sport (sportID) asked for; an entry without that field, and the campus list, stay.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class AthleticsFeedHandler implements FeedServer.Handler {
    private final FeedServer server;

    public AthleticsFeedHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        JsonObject feed = server.json(ex.getRequestURI().getPath());
        if (feed == null) {
            return false;
        }
        for (String list : new String[]{"categories", "games"}) {
            if (!feed.has(list)) {
                continue;
            }
            JsonArray kept = new JsonArray();
            for (JsonElement entry : feed.getAsJsonArray(list)) {
                if (matches(entry.getAsJsonObject(), "campusID", params.get("CampusId"))
                        && matches(entry.getAsJsonObject(), "sportID", params.get("SportID"))) {
                    kept.add(entry);
                }
            }
            feed.add(list, kept);
        }
        FeedServer.sendJson(ex, feed);
        return true;
    }

    private static boolean matches(JsonObject entry, String field, String wanted) {
        return wanted == null || wanted.isEmpty() || !entry.has(field) || wanted.equals(entry.get(field).getAsString());
    }
}
