/*
 * Stand-in for the feed server's calendar events feed (GET /v1/events.json, the app's string calendarFeed).
 * The folder's v1/events.json holds the module's whole calendar: {"showTime", "categories": [{id, name}],
 * "events": [{guid, title, date "yyyy-MM-dd", categoryId, schoolId, ...}]}. A request gets one page of the events,
 * in date order, that fall on or after its "date", are in its "category" and "schools" (comma-separated ids)
 * when given, and contain its "search" text (title, description or location, any case) when given:
 * {"showTime", "page", "totalPages", "categories", "events"}, PAGE_SIZE events a page ("page" counts from 1).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.FeedServer.text;

public class CalendarEventsHandler implements FeedServer.Handler {
    static final int PAGE_SIZE = 8;
    private final FeedServer server;

    public CalendarEventsHandler(FeedServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        JsonObject calendar = server.json(ex.getRequestURI().getPath());
        if (calendar == null) {
            return false; // served as a missing file
        }
        String from = params.getOrDefault("date", "");
        String search = params.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : calendar.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            if (text(event, "date").compareTo(from) >= 0 && in(params.get("category"), text(event, "categoryId"))
                    && in(params.get("schools"), text(event, "schoolId"))
                    && (text(event, "title") + "\n" + text(event, "description") + "\n" + text(event, "location"))
                    .toLowerCase(Locale.ROOT).contains(search)) {
                found.add(event);
            }
        }
        found.sort(Comparator.comparing(event -> text(event, "date"))); // stable: same-day events keep their order
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        JsonArray events = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            events.add(found.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("showTime", calendar.get("showTime"));
        reply.addProperty("page", page);
        reply.addProperty("totalPages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        reply.add("categories", calendar.get("categories"));
        reply.add("events", events);
        FeedServer.sendJson(ex, reply);
        return true;
    }

    /** True when no ids are asked for, or the id is one of them. */
    private static boolean in(String ids, String id) {
        return ids == null || ids.isEmpty() || Arrays.asList(ids.split(",")).contains(id);
    }
}
