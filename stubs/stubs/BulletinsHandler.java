/*
 * Stand-in for the feed server's bulletin feed of one category: a request for v1/bulletins.json with "feedid" gets
 * the bulletins of the folder's bulletins.json whose "feedId" is that id (the categories of bulletincategories.json
 * name their FeedId). Without feedid the file is served as it is.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class BulletinsHandler implements FeedServer.Handler {
    private final FeedServer server;

    public BulletinsHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        String feedId = params.get("feedid");
        JsonObject feed = feedId == null ? null : server.json("v1/bulletins.json");
        if (feed == null) {
            return false;
        }
        JsonObject item = feed.getAsJsonObject("item");
        JsonArray chosen = new JsonArray();
        for (JsonElement bulletin : item.getAsJsonArray("newsItems")) {
            JsonElement id = bulletin.getAsJsonObject().get("feedId");
            if (id != null && feedId.equals(id.getAsString())) {
                chosen.add(bulletin);
            }
        }
        item.add("newsItems", chosen);
        FeedServer.sendJson(ex, feed);
        return true;
    }
}
