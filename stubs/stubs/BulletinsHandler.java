/*
 * Stand-in for the feed server's bulletin feed of one category: a request for v1/bulletins.json with "feedid" gets
 * the bulletins of the folder's bulletins.json whose "feedId" is that id (the categories of bulletincategories.json
 * name their FeedId). Without feedid the file is served as it is.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class BulletinsHandler implements FeedServer.Handler {
    private final FeedServer server;

    public BulletinsHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        File file = new File(server.folder(), "v1/bulletins.json");
        String feedId = params.get("feedid");
        if (feedId == null || !file.isFile()) {
            return false;
        }
        JsonObject feed = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        JsonObject item = feed.getAsJsonObject("item");
        JsonArray chosen = new JsonArray();
        for (JsonElement bulletin : item.getAsJsonArray("newsItems")) {
            JsonElement id = bulletin.getAsJsonObject().get("feedId");
            if (id != null && feedId.equals(id.getAsString())) {
                chosen.add(bulletin);
            }
        }
        item.add("newsItems", chosen);
        FeedServer.send(ex, 200, "application/json", feed.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
