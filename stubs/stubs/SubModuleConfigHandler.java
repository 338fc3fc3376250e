/*
 * Stand-in for the feed server's sub-module config feed (submodules.json?mid=<module>[&CampusId=<campus>]): answers with
 * the sample folder's v1/submodules_<mid>.json (v1/submodules_<mid>_<campus>.json for a campus), 404 when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class SubModuleConfigHandler implements FeedServer.Handler {
    private final FeedServer server;

    public SubModuleConfigHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        String campus = params.getOrDefault("CampusId", "").replaceAll("\\D", "");
        File file = new File(server.folder(), "v1/submodules_" + params.getOrDefault("mid", "").replaceAll("\\D", "")
                + (campus.isEmpty() ? "" : "_" + campus) + ".json");
        if (file.isFile()) {
            FeedServer.send(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
        } else {
            FeedServer.send(ex, 404, "text/plain", "no sub-modules".getBytes());
        }
        return true;
    }
}
