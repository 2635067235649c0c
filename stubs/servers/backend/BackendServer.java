/*
 * Stand-in for the gym's backend (base_url + data_url_*): a small working replacement, JDK only,
 * that answers from the data in stubs/data/backend and keeps what it is sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small stand-in for the gym backend. Run: java -cp target/test-classes backend.BackendServer
 * System properties: backend.port (default 8089), backend.data (default stubs/data/backend).
 */
public final class BackendServer {

    record Gym(int id, String name, String color, String latitude, String longitude, String facebook,
               String facebookId, String twitter, String background, boolean showInstructors) {}
    record User(String token, String name, String facebookId, String twitterId) {}
    record Media(String type, String resourceCode, String preview) {}
    record Activity(int id, String name, String level, String buttonText, String description, List<Media> medias) {}
    record Facility(int id, String title) {}
    record Instructor(int id, String firstname, String lastname, boolean show) {}
    record Event(int id, int activityId, String startTime, int facilityId, int instructorId) {}
    record Change(String type, String startTime, int facilityId, int instructorId) {}
    record Message(int id, String subject, String message, String status) {}
    record Response(int status, String contentType, byte[] body) {}

    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final String JSON = "application/json; charset=utf-8";

    // Shipped data (reloaded by reset()).
    private static final Map<Integer, Gym> gyms = new LinkedHashMap<>();
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<Integer, Activity> activities = new LinkedHashMap<>();
    private static final Map<Integer, Facility> facilities = new LinkedHashMap<>();
    private static final Map<Integer, Instructor> instructors = new LinkedHashMap<>();
    private static final Map<Integer, Event> events = new LinkedHashMap<>();
    private static final Map<Integer, Change> changes = new LinkedHashMap<>();
    // State (initial favourites and messages come from the data).
    private static final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private static final Map<String, List<Integer>> favorites = new LinkedHashMap<>();
    private static final Set<String> participants = new LinkedHashSet<>(); // token|eventId|yyyy-MM-dd
    private static final List<String> loyalty = new ArrayList<>();
    private static int nextMessageId;
    private static boolean loaded;
    private static Path dataDir;
    private static HttpServer server;

    private BackendServer() {}

    public static void main(String[] args) {
        start();
        System.out.println("Backend listening on http://127.0.0.1:" + port() + "/api/ (data: " + dataDir.toAbsolutePath() + ")");
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        if (!loaded) load();
        int wanted = port();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/api/", BackendServer::handle);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + wanted, e);
        }
    }

    /** Reloads the shipped data and forgets everything stored. */
    public static synchronized void reset() {
        load();
    }

    /** The port actually listened on (or the configured one before start()). */
    public static synchronized int port() {
        return server != null ? server.getAddress().getPort() : Integer.getInteger("backend.port", 8089);
    }

    /** Date as dd-MM-yyyy. */
    public static synchronized boolean isParticipant(String token, int eventId, String ddMMyyyy) {
        LocalDate date = parseDate(ddMMyyyy, DMY);
        return date != null && participants.contains(token + "|" + eventId + "|" + date);
    }

    public static synchronized List<Integer> favorites(String token) {
        ensureLoaded();
        return new ArrayList<>(favorites.getOrDefault(token, List.of()));
    }

    /** Each entry "token|Type|SubjectId", in arrival order. */
    public static synchronized List<String> loyalty() {
        return new ArrayList<>(loyalty);
    }

    /** Each entry {subject, message, status}. */
    public static synchronized List<String[]> messages(String token) {
        ensureLoaded();
        List<String[]> out = new ArrayList<>();
        for (Message m : messages.getOrDefault(token, List.of())) out.add(new String[] {m.subject(), m.message(), m.status()});
        return out;
    }


    // ---------------------------------------------------------------- data

    private static void ensureLoaded() {
        if (!loaded) load();
    }

    private static void load() {
        for (Map<?, ?> m : List.of(gyms, users, activities, facilities, instructors, events, changes, messages, favorites)) m.clear();
        participants.clear();
        loyalty.clear();
        nextMessageId = 1;
        dataDir = Path.of(System.getProperty("backend.data", "stubs/data/backend"));
        Path file = dataDir.resolve("backend.txt");
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file.toAbsolutePath(), e);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.replace("\\n", "\n").split("\\|", -1);
            try {
                switch (f[0]) {
                    case "gym" -> gyms.put(num(f[1]), new Gym(num(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], Boolean.parseBoolean(f[10])));
                    case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4]));
                    case "message" -> {
                        messages.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Message(num(f[2]), f[3], f[4], f[5]));
                        nextMessageId = Math.max(nextMessageId, num(f[2]) + 1);
                    }
                    case "favorite" -> favorites.computeIfAbsent(f[1], k -> new ArrayList<>()).add(num(f[2]));
                    case "activity" -> activities.put(num(f[1]), new Activity(num(f[1]), f[2], f[3], f[4], f[5], new ArrayList<>()));
                    case "media" -> activities.get(num(f[1])).medias().add(new Media(f[2], f[3], f[4]));
                    case "facility" -> facilities.put(num(f[1]), new Facility(num(f[1]), f[2]));
                    case "instructor" -> instructors.put(num(f[1]), new Instructor(num(f[1]), f[2], f[3], Boolean.parseBoolean(f[4])));
                    case "event" -> events.put(num(f[1]), new Event(num(f[1]), num(f[2]), f[3], num(f[4]), num(f[5])));
                    case "change" -> changes.put(num(f[1]), new Change(f[2], f[3], num(f[4]), num(f[5])));
                    default -> throw new IllegalArgumentException("unknown record type");
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException(file + " line " + (i + 1) + ": " + e, e);
            }
        }
        loaded = true;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Response(500, JSON, ("[" + str("Serverfout: " + e) + "]").getBytes(StandardCharsets.UTF_8));
        }
        try (ex) {
            if (r.contentType() != null) ex.getResponseHeaders().set("Content-Type", r.contentType());
            if (r.body().length == 0) {
                ex.sendResponseHeaders(r.status(), -1);
            } else {
                ex.sendResponseHeaders(r.status(), r.body().length);
                ex.getResponseBody().write(r.body());
            }
        }
    }

    private static synchronized Response route(String method, String path, String rawQuery, String contentType, byte[] body) {
        String[] p = path.substring("/api/".length()).split("/");
        boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
        Map<String, String> params = new LinkedHashMap<>();
        parseUrlEncoded(rawQuery, params);
        if (!multipart && body.length > 0) parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params); // query wins
        String token = params.get("SecurityToken");
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");

        if (get && p.length == 2 && p[0].equals("gyms")) {
            Gym g = gyms.get(num(p[1], -1));
            return g == null ? empty(404) : json(200, gymJson(g));
        }
        if (get && p.length == 3 && p[0].equals("events")) {
            Event e = events.get(num(p[1], -1));
            LocalDate date = parseDate(p[2], YMD);
            if (e == null || date == null) return empty(404);
            return json(200, eventJson(e, date, token, true));
        }
        if ((post || delete) && p.length == 4 && p[0].equals("events") && p[1].equals("participants")) {
            return participate(post, token, num(p[2], -1), p[3]);
        }
        if (p.length >= 2 && p[0].equals("activities") && p[1].equals("favorites")) {
            if (get && p.length == 2) {
                if (!users.containsKey(token)) return empty(401);
                return json(200, favorites.getOrDefault(token, List.of()).toString().replace(" ", ""));
            }
            if ((post || delete) && p.length == 3) return favorite(post, token, num(p[2], -1));
        }
        if (post && p.length == 1 && (p[0].equals("loyalty") || p[0].equals("activities"))) {
            if (!users.containsKey(token)) return empty(401);
            String type = params.get("Type"), subject = params.get("SubjectId");
            if (type == null || type.isEmpty() || subject == null || subject.isEmpty()) return empty(400);
            loyalty.add(token + "|" + type + "|" + subject);
            return empty(201);
        }
        if (get && p.length == 1 && p[0].equals("messages")) {
            if (!users.containsKey(token)) return empty(401);
            String gymId = params.get("GymId");
            if (gymId != null && !gyms.containsKey(num(gymId, -1))) return empty(404);
            List<String> items = new ArrayList<>();
            for (Message m : messages.getOrDefault(token, List.of())) {
                items.add("{\"id\":" + m.id() + ",\"subject\":" + str(m.subject()) + ",\"message\":" + str(m.message())
                        + ",\"status\":" + str(m.status()) + "}");
            }
            return json(200, "[" + String.join(",", items) + "]");
        }
        if (post && p.length == 2 && p[0].equals("messages") && p[1].equals("invitations")) {
            Map<String, String> parts = multipart ? parseMultipart(contentType, body) : null;
            return parts == null ? empty(400) : invite(parts);
        }
        if (get && p.length == 2 && p[0].equals("images") && p[1].matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            Path file = dataDir.resolve("images").resolve(p[1]);
            try {
                return Files.isRegularFile(file) ? new Response(200, "image/png", Files.readAllBytes(file)) : empty(404);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return empty(404);
    }

    private static Response participate(boolean add, String token, int eventId, String dateText) {
        if (!users.containsKey(token)) return empty(401);
        Event e = events.get(eventId);
        LocalDate date = parseDate(dateText, DMY);
        if (e == null || date == null) return empty(404);
        Change c = changes.get(eventId);
        String start = c != null && c.type().equals("changed") ? c.startTime() : e.startTime();
        ZonedDateTime begins = LocalDateTime.of(date, LocalTime.parse(start)).atZone(ZoneId.systemDefault());
        if (!begins.isAfter(ZonedDateTime.now())) return empty(403);
        String key = token + "|" + eventId + "|" + date;
        if (add) {
            participants.add(key);
            return empty(201);
        }
        participants.remove(key);
        return empty(200);
    }

    private static Response favorite(boolean add, String token, int activityId) {
        if (!users.containsKey(token)) return empty(401);
        if (!activities.containsKey(activityId)) return empty(404);
        List<Integer> list = favorites.computeIfAbsent(token, k -> new ArrayList<>());
        if (add) {
            if (!list.contains(activityId)) list.add(activityId);
            return empty(201);
        }
        list.remove(Integer.valueOf(activityId));
        return empty(200);
    }

    private static Response invite(Map<String, String> parts) {
        User sender = users.get(parts.get("SecurityToken"));
        if (sender == null) return json(200, "[" + str("Ongeldige sessie") + "]");
        List<String> errors = new ArrayList<>();
        String fb = parts.getOrDefault("FacebookId", ""), tw = parts.getOrDefault("TwitterId", "");
        User friend = null;
        for (User u : users.values()) {
            if ((!fb.isEmpty() && fb.equals(u.facebookId())) || (fb.isEmpty() && !tw.isEmpty() && tw.equals(u.twitterId()))) friend = u;
        }
        if (fb.isEmpty() && tw.isEmpty()) errors.add("Geen vriend gekozen");
        else if (friend == null) errors.add("Deze vriend gebruikt de app nog niet");
        else if (friend == sender) errors.add("Je kunt jezelf niet uitnodigen");
        String eventId = parts.getOrDefault("EventId", ""), eventDate = parts.getOrDefault("EventDate", "");
        if (!events.containsKey(num(eventId, -1))) errors.add("Deze les bestaat niet");
        if (parseDate(eventDate, YMD) == null) errors.add("Ongeldige datum");
        String subject = parts.getOrDefault("Subject", ""), message = parts.getOrDefault("Message", "");
        if (subject.isBlank()) errors.add("Onderwerp ontbreekt");
        if (message.isBlank()) errors.add("Bericht ontbreekt");
        if (!errors.isEmpty()) {
            List<String> quoted = new ArrayList<>();
            for (String e : errors) quoted.add(str(e));
            return json(200, "[" + String.join(",", quoted) + "]");
        }
        messages.computeIfAbsent(friend.token(), k -> new ArrayList<>()).add(new Message(nextMessageId++, subject, message, "unread"));
        return json(200, "[]");
    }

    // ---------------------------------------------------------------- JSON

    private static String gymJson(Gym g) {
        return "{\"id\":" + g.id() + ",\"name\":" + str(g.name()) + ",\"color\":" + str(g.color())
                + ",\"latitude\":" + str(g.latitude()) + ",\"longitude\":" + str(g.longitude())
                + ",\"facebook\":" + str(g.facebook()) + ",\"facebookId\":" + str(g.facebookId())
                + ",\"twitter\":" + str(g.twitter()) + ",\"background\":" + str(imageUrl(g.background()))
                + ",\"showInstructors\":" + g.showInstructors() + "}";
    }

    private static String eventJson(Event e, LocalDate date, String token, boolean withRelative) {
        Activity a = activities.get(e.activityId());
        List<String> medias = new ArrayList<>();
        for (Media m : a.medias()) {
            medias.add("{\"type\":" + str(m.type()) + ",\"resourceCode\":" + str(m.resourceCode())
                    + ",\"preview\":" + str(imageUrl(m.preview())) + "}");
        }
        Change c = changes.get(e.id());
        String change = c == null ? "null" : "{\"type\":" + str(c.type()) + ",\"startTime\":" + str(c.startTime())
                + ",\"facility\":" + facilityJson(c.facilityId()) + ",\"instructor\":" + instructorJson(c.instructorId()) + "}";
        List<String> relative = new ArrayList<>();
        if (withRelative) {
            events.values().stream()
                    .filter(o -> o.activityId() == e.activityId() && o.id() != e.id())
                    .sorted(Comparator.comparing(Event::startTime).reversed()) // unsorted on purpose: the app sorts
                    .forEach(o -> relative.add(eventJson(o, date, token, false)));
        }
        return "{\"id\":" + e.id() + ",\"date\":" + str(DMY.format(date)) + ",\"startTime\":" + str(e.startTime())
                + ",\"participating\":" + participants.contains(token + "|" + e.id() + "|" + date)
                + ",\"activity\":{\"id\":" + a.id() + ",\"name\":" + str(a.name()) + ",\"level\":" + str(a.level())
                + ",\"description\":" + str(a.description()) + ",\"buttonText\":" + str(a.buttonText())
                + ",\"medias\":[" + String.join(",", medias) + "]}"
                + ",\"facility\":" + facilityJson(e.facilityId()) + ",\"instructor\":" + instructorJson(e.instructorId())
                + ",\"change\":" + change + ",\"relative\":[" + String.join(",", relative) + "]}";
    }

    private static String facilityJson(int id) {
        Facility f = facilities.get(id);
        return f == null ? "null" : "{\"id\":" + f.id() + ",\"title\":" + str(f.title()) + "}";
    }

    private static String instructorJson(int id) {
        Instructor i = instructors.get(id);
        return i == null ? "null" : "{\"id\":" + i.id() + ",\"firstname\":" + str(i.firstname())
                + ",\"lastname\":" + str(i.lastname()) + ",\"showInstructor\":" + i.show() + "}";
    }

    private static String imageUrl(String name) {
        return name.startsWith("http") ? name : "http://localhost:" + port() + "/api/images/" + name;
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.append('"').toString();
    }

    // ---------------------------------------------------------------- parsing helpers

    private static Response json(int status, String body) {
        return new Response(status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response empty(int status) {
        return new Response(status, null, new byte[0]);
    }

    private static int num(String s) {
        return Integer.parseInt(s.strip());
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.strip());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static LocalDate parseDate(String s, DateTimeFormatter format) {
        try {
            return s == null ? null : LocalDate.parse(s, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Adds name=value pairs; names already present (e.g. from the query) are kept. */
    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(name, value);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?;\\s*name=(\"([^\"]*)\"|[^;\\s]+)");

    /** multipart/form-data: part name to text value (UTF-8); for repeated names the last one counts. Null if malformed. */
    static Map<String, String> parseMultipart(String contentType, byte[] body) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return null;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        Map<String, String> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) return null;
        while (true) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, blankLine, start);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int valueStart = headersEnd + 4;
                int valueEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
                Matcher nm = PART_NAME.matcher(headers);
                if (nm.find()) {
                    String name = nm.group(2) != null ? nm.group(2) : nm.group(1);
                    parts.put(name, new String(body, valueStart, Math.max(0, valueEnd - valueStart), StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
