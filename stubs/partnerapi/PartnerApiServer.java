/*
 * Stand-in for the partner API server (AppConstants.URL_BASE) and for the reverse geocoder
 * (AppConstants.URL_REVERSE_GEO_ADDRESS), which can't be had here. A small server on the JDK's
 * HTTP server: it holds technicians, clients, patients, orders, lab tests, reasons, admins, hubs
 * and message threads in memory, seeded from seed.json beside this file, computes every answer
 * from that state and changes the state as the app asks. The contract is the one the app's code
 * reads (shared/api.md). Images in files/ beside the seed are served at /files/. Run alone: java partnerapi.PartnerApiServer [port].
 */
package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class PartnerApiServer {

    /** Route statuses (scale B); REJECTED is the server's own and never offered by the app. */
    static final int ASSIGNED = 0, ACCEPTED = 1, EN_ROUTE = 2, ARRIVED = 3, COLLECTED = 4, REJECTED = 5;
    static final String[] ROUTE_NAMES = {"Assigned", "Accepted", "En Route", "Arrived", "Collected", "Rejected"};
    static final String[] LEGACY_NAMES = {"New", "Accepted", "In Progress", "In Route", "Arrived", "Performed",
            "Delivered", "Completed"};

    private final HttpServer server;
    private final String seedPath;
    private JSONObject seed;
    private final Map<String, Integer> shift = new HashMap<>();
    private final Map<String, double[]> positions = new HashMap<>();
    private final Map<String, String> playerIds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> notes = new ArrayList<>();
    private final List<JSONObject> collections = new ArrayList<>();
    private int nextMessageId = 1000;

    public PartnerApiServer(int port, String seedPath) throws IOException, JSONException {
        this.seedPath = seedPath;
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        PartnerApiServer api = new PartnerApiServer(port, "stubs/partnerapi/seed.json");
        System.out.println("Partner API stand-in at " + api.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the setting phlebio.url.domain. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** The value for the setting phlebio.url.geocode. */
    public String geocodeUrl() {
        return baseUrl() + "maps/api/geocode/json?latlng=";
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seed's state. */
    public synchronized void reset() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        shift.clear();
        positions.clear();
        playerIds.clear();
        files.clear();
        notes.clear();
        collections.clear();
    }

    // ----- what the server holds, for whoever checks it -----

    public synchronized JSONObject order(int id) throws JSONException {
        return find("orders", "id", String.valueOf(id));
    }

    public synchronized int shiftState(String techId) {
        return shift.getOrDefault(techId, 0);
    }

    public synchronized double[] position(String techId) {
        return positions.get(techId);
    }

    public synchronized String playerId(String techId) {
        return playerIds.get(techId);
    }

    /** The whole state as seeded, for whoever changes it behind the app's back. */
    public synchronized JSONObject data() {
        return seed;
    }

    public synchronized JSONArray threads() throws JSONException {
        return seed.getJSONArray("threads");
    }

    public synchronized List<JSONObject> notesOf(int orderId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject note : notes) {
            if (note.getInt("order_id") == orderId) list.add(note);
        }
        return list;
    }

    public synchronized List<JSONObject> collections() throws JSONException {
        return new ArrayList<>(collections);
    }

    /** A file the app uploaded or a label made here, by the path it is served at. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ----- HTTP -----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int code = 200;
        try {
            if (path.startsWith("/files/") || path.startsWith("/labels/") || path.startsWith("/uploads/")) {
                synchronized (this) {
                    body = files.get(path);
                }
                java.nio.file.Path onDisk = Paths.get(seedPath).resolveSibling(path.substring(1));
                if (body == null && path.startsWith("/files/") && Files.isRegularFile(onDisk)) body = Files.readAllBytes(onDisk);
                if (body == null) {
                    code = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
                type = path.endsWith(".zpl") ? "text/plain" : "application/octet-stream";
            } else if (path.equals("/maps/api/geocode/json")) {
                body = geocode(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/api/partner/")) {
                Map<String, String> form = new HashMap<>();
                Map<String, Upload> uploads = new HashMap<>();
                readBody(exchange, form, uploads);
                JSONObject answer;
                synchronized (this) {
                    answer = endpoint(path.substring("/api/partner/".length()), form, uploads);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = plainError("No such endpoint");
            }
        } catch (JSONException | RuntimeException e) {
            body = plainError("Server error: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] plainError(String message) {
        return ("{\"status\":\"ERROR\",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    static class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Form fields of a url-encoded or multipart (form-data or mixed) body. */
    private static void readBody(HttpExchange exchange, Map<String, String> form, Map<String, Upload> uploads) throws IOException {
        byte[] data = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
            form.putAll(query(new String(data, StandardCharsets.UTF_8)));
            return;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (text.startsWith("--", start)) break;
            int next = text.indexOf(boundary, start);
            if (next < 0) break;
            String part = text.substring(start + 2, next - 2);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                uploads.put(name, new Upload(fileName, content.getBytes(StandardCharsets.ISO_8859_1)));
            } else if (name != null) {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    // ----- helpers over the state -----

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "OK").put("message", message);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray array = seed.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).get(key).toString().equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> orders(String techId, String clientId, String patientId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.getJSONArray("orders");
        for (int i = 0; i < array.length(); i++) {
            JSONObject order = array.getJSONObject(i);
            if (!order.getString("tech_id").equals(techId)) continue;
            if (clientId != null && !order.getString("client_id").equals(clientId)) continue;
            if (patientId != null && !order.getString("patient_id").equals(patientId)) continue;
            list.add(order);
        }
        return list;
    }

    private static List<JSONObject> open(List<JSONObject> orders) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders) {
            if (order.getInt("status") != REJECTED) list.add(order);
        }
        return list;
    }

    /** A group's status: the least advanced of its orders still on the route. */
    private static int groupStatus(List<JSONObject> openOrders) throws JSONException {
        int status = COLLECTED;
        for (JSONObject order : openOrders) status = Math.min(status, order.getInt("status"));
        return status;
    }

    private static int count(List<JSONObject> orders, int status) throws JSONException {
        int n = 0;
        for (JSONObject order : orders) if (order.getInt("status") == status) n++;
        return n;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void note(JSONObject order, String title, String message) throws JSONException {
        notes.add(new JSONObject().put("order_id", order.getInt("id")).put("title", title)
                .put("message", message).put("date", now()));
    }

    private void setStatus(JSONObject order, int status, String notesText) throws JSONException {
        order.put("status", status);
        note(order, ROUTE_NAMES[status], notesText);
    }

    private boolean knownTech(String techId) throws JSONException {
        return techId != null && find("technicians", "id", techId) != null;
    }

    private String distance(String techId, JSONObject client) throws JSONException {
        double[] at = positions.get(techId);
        if (at == null) return "N/A";
        return String.format(Locale.US, "%.1f mi", miles(at[0], at[1], client.getDouble("latitude"), client.getDouble("longitude")));
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String labTestNames(JSONObject order, String separator) throws JSONException {
        StringBuilder names = new StringBuilder();
        JSONArray tests = order.getJSONArray("labtests");
        for (int i = 0; i < tests.length(); i++) {
            if (i > 0) names.append(separator);
            names.append(find("labtests", "id", tests.getString(i)).getString("name"));
        }
        return names.toString();
    }

    // ----- the endpoints -----

    private JSONObject endpoint(String name, Map<String, String> f, Map<String, Upload> uploads) throws JSONException {
        switch (name) {
            case "checklogin": return login(f);
            case "dashboardorders": return route(f.get("tech_id"));
            case "startshift": return startShift(f.get("tech_id"));
            case "Endshift": return endShift(f.get("tech_id"), f.getOrDefault("statusnotes", ""));
            case "dashboardacceptedallroute": return acceptRoute(f.get("tech_id"), f.getOrDefault("statusnotes", ""));
            case "dashboardrejectedallroute": return rejectRoute(f.get("tech_id"), f.getOrDefault("statusnotes", ""));
            case "dashboardclientrejected": return rejectClient(f);
            case "dashboardclientorderstatus": return moveClient(f);
            case "reject_reasons": return new JSONObject().put("status", "OK").put("reasonlist", seed.getJSONArray("reasons"));
            case "patientslist": return patients(f.get("tech_id"), f.get("client_id"));
            case "patientsorderrecords": return patientOrders(f);
            case "patientordercollected": return collectPatient(f);
            case "patientorderrejected": return rejectPatient(f);
            case "order_records_details": return orderDetails(f.get("tech_id"), f.get("order_id"));
            case "collectedstatus": return changeOrder(f, COLLECTED);
            case "orderrejected": return changeOrder(f, REJECTED);
            case "zplfile": return orderLabels(f.get("order_id"), null);
            case "singlezplfile": return orderLabels(f.get("order_id"), f.get("labid"));
            case "patientzplfile": return patientLabels(f);
            case "dashboard": return legacyDashboard(f.get("tech_id"));
            case "order_records": return legacyOrders(f.get("tech_id"), f.get("status"));
            case "Orderstatuschange": return legacyChange(f);
            case "adminlist": return idsAndNames("admins", "adminlist", "admin_id", "admin_name");
            case "servicehub": return idsAndNames("hubs", "servicehublist", "servicehub_id", "servicehub_name");
            case "supplyhub": return supplyHubs();
            case "fetchmessages": return threadsOf(f.get("tech_id"), "");
            case "fetchorderconversation": return threadsOf(f.get("tech_id"), f.getOrDefault("order_id", ""));
            case "storemessage": return storeMessage(f, uploads.get("image"), false);
            case "storeorderconversation": return storeMessage(f, uploads.get("image"), true);
            case "track_location": return track(f);
            default: return error("No such endpoint: " + name);
        }
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        JSONObject tech = find("technicians", "email", f.getOrDefault("email", ""));
        if (tech == null || !tech.getString("password").equals(f.get("password"))) {
            return error("Invalid email or password");
        }
        playerIds.put(tech.getString("id"), f.getOrDefault("player_id", ""));
        JSONObject details = new JSONObject().put("id", tech.getString("id"))
                .put("tech_first_name", tech.getString("first_name")).put("tech_last_name", tech.getString("last_name"))
                .put("tech_email_id", tech.getString("email")).put("tech_phone", tech.getString("phone"))
                .put("tech_image", baseUrl() + "files/" + tech.getString("image"));
        return new JSONObject().put("status", "OK").put("tech_details", details);
    }

    private JSONObject route(String techId) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        JSONArray clients = new JSONArray();
        int patients = 0, orderCount = 0;
        JSONArray allClients = seed.getJSONArray("clients");
        for (int i = 0; i < allClients.length(); i++) {
            JSONObject client = allClients.getJSONObject(i);
            List<JSONObject> open = open(orders(techId, client.getString("id"), null));
            if (open.isEmpty()) continue;
            int status = groupStatus(open);
            List<String> patientIds = new ArrayList<>();
            int drawTime = 0, warning = 0;
            for (JSONObject order : open) {
                if (!patientIds.contains(order.getString("patient_id"))) patientIds.add(order.getString("patient_id"));
                drawTime = Math.max(drawTime, order.getInt("drawtimepicture"));
                warning = Math.max(warning, order.getInt("warningstatus"));
            }
            patients += patientIds.size();
            orderCount += open.size();
            clients.put(new JSONObject().put("client_id", client.getString("id")).put("client_name", client.getString("name"))
                    .put("client_phone", client.getString("phone")).put("address", client.getString("address"))
                    .put("distance", distance(techId, client)).put("statusname", ROUTE_NAMES[status])
                    .put("status", String.valueOf(status)).put("Total_Orders", open.size())
                    .put("Total_collected", count(open, COLLECTED)).put("drawtimepicture", drawTime)
                    .put("warningstatus", warning).put("client_type_status", client.getInt("client_type_status")));
        }
        if (clients.length() == 0) return error("There are no clients on your route today");
        return new JSONObject().put("status", "OK").put("total_clients", clients.length())
                .put("total_stops", clients.length()).put("total_patients", patients).put("total_orders", orderCount)
                .put("tech_background_location_status", shiftState(techId))
                .put("todaydate", new SimpleDateFormat("EEEE\nMMMM dd, yyyy", Locale.US).format(new Date()))
                .put("Client_Details", clients);
    }

    private JSONObject startShift(String techId) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        if (shiftState(techId) == 1) return error("Your shift has already started");
        shift.put(techId, 1);
        return ok("Shift started");
    }

    private JSONObject endShift(String techId, String statusNotes) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        if (shiftState(techId) != 1) return error("Your shift has not started");
        shift.put(techId, 2);
        int rejected = 0;
        for (JSONObject order : orders(techId, null, null)) {
            if (order.getInt("status") < COLLECTED) {
                setStatus(order, REJECTED, statusNotes);
                rejected++;
            }
        }
        return ok("Shift ended, " + rejected + " uncollected orders rejected");
    }

    private JSONObject acceptRoute(String techId, String statusNotes) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        int accepted = 0;
        for (JSONObject order : orders(techId, null, null)) {
            if (order.getInt("status") == ASSIGNED) {
                setStatus(order, ACCEPTED, statusNotes);
                accepted++;
            }
        }
        return accepted == 0 ? error("There are no new orders to accept") : ok(accepted + " orders accepted");
    }

    private JSONObject rejectRoute(String techId, String statusNotes) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        int rejected = 0;
        for (JSONObject order : orders(techId, null, null)) {
            if (order.getInt("status") < COLLECTED) {
                setStatus(order, REJECTED, statusNotes);
                rejected++;
            }
        }
        return rejected == 0 ? error("There are no open orders to reject") : ok(rejected + " orders rejected");
    }

    private JSONObject rejectClient(Map<String, String> f) throws JSONException {
        String techId = f.get("tech_id");
        List<JSONObject> open = open(orders(techId, f.get("client_id"), null));
        if (!knownTech(techId) || open.isEmpty()) return error("This client is not on your route");
        int rejected = 0;
        for (JSONObject order : open) {
            if (order.getInt("status") < COLLECTED) {
                setStatus(order, REJECTED, f.getOrDefault("statusnotes", ""));
                rejected++;
            }
        }
        return rejected == 0 ? error("Every order of this client is collected") : ok("Client rejected");
    }

    private JSONObject moveClient(Map<String, String> f) throws JSONException {
        String techId = f.get("tech_id");
        List<JSONObject> open = open(orders(techId, f.get("client_id"), null));
        if (!knownTech(techId) || open.isEmpty()) return error("This client is not on your route");
        int target;
        try {
            target = Integer.parseInt(f.getOrDefault("status", ""));
        } catch (NumberFormatException e) {
            return error("Unknown status");
        }
        int current = groupStatus(open);
        if (target < ACCEPTED || target > ARRIVED || current != target - 1) {
            return error("Client can't move from " + ROUTE_NAMES[current] + " to "
                    + (target >= 0 && target < ROUTE_NAMES.length ? ROUTE_NAMES[target] : f.get("status")));
        }
        for (JSONObject order : open) {
            if (order.getInt("status") == current) setStatus(order, target, f.getOrDefault("statusnotes", ""));
        }
        return ok("Client is now " + ROUTE_NAMES[target]);
    }

    private JSONObject patients(String techId, String clientId) throws JSONException {
        JSONObject client = find("clients", "id", String.valueOf(clientId));
        if (!knownTech(techId) || client == null) return error("Unknown client");
        Map<String, List<JSONObject>> byPatient = new LinkedHashMap<>();
        for (JSONObject order : open(orders(techId, clientId, null))) {
            byPatient.computeIfAbsent(order.getString("patient_id"), k -> new ArrayList<>()).add(order);
        }
        JSONArray rows = new JSONArray();
        int collected = 0;
        for (Map.Entry<String, List<JSONObject>> entry : byPatient.entrySet()) {
            JSONObject patient = find("patients", "id", entry.getKey());
            List<JSONObject> open = entry.getValue();
            int status = groupStatus(open);
            if (status == COLLECTED) collected++;
            JSONArray orderList = new JSONArray(), labTests = new JSONArray();
            int drawTimePicture = 0, warning = 0;
            String drawTime = "";
            for (JSONObject order : open) {
                orderList.put(new JSONObject().put("ordercode", order.getString("code"))
                        .put("labtestcode", labTestNames(order, ",")).put("orderid", order.getInt("id")));
                JSONArray tests = order.getJSONArray("labtests");
                for (int i = 0; i < tests.length(); i++) {
                    labTests.put(new JSONObject().put("labtestname", find("labtests", "id", tests.getString(i)).getString("name")));
                }
                if (order.getInt("drawtimepicture") == 1) {
                    drawTimePicture = 1;
                    drawTime = order.getString("drawtime");
                }
                warning = Math.max(warning, order.getInt("warningstatus"));
            }
            rows.put(new JSONObject().put("orderlist", orderList).put("labtest", labTests)
                    .put("order_id", open.get(0).getInt("id")).put("client_id", clientId)
                    .put("patient_id", entry.getKey()).put("patient_name", patient.getString("name"))
                    .put("patient_dob", patient.getString("dob")).put("total_orders", String.valueOf(open.size()))
                    .put("room", patient.getString("room")).put("drawtimepicture", drawTimePicture).put("drawtime", drawTime)
                    .put("warningstatus", warning).put("Urgency", open.get(0).getString("urgency"))
                    .put("status", String.valueOf(status)).put("status_name", ROUTE_NAMES[status]));
        }
        return new JSONObject().put("status", "OK").put("client_name", client.getString("name"))
                .put("total_patients", rows.length()).put("total_collectedpatient", collected).put("Order_Details", rows);
    }

    private JSONObject patientOrders(Map<String, String> f) throws JSONException {
        String techId = f.get("tech_id");
        if (!knownTech(techId)) return error("Unknown technician");
        JSONArray rows = new JSONArray();
        for (JSONObject order : orders(techId, f.get("client_id"), f.get("patient_id"))) {
            JSONObject patient = find("patients", "id", order.getString("patient_id"));
            rows.put(new JSONObject().put("order_id", order.getInt("id")).put("order_code", order.getString("code"))
                    .put("labtestcode", labTestNames(order, ",")).put("patient_id", order.getString("patient_id"))
                    .put("patient_name", patient.getString("name")).put("patient_phone", patient.getString("phone")).put("service_date", order.getString("service_date"))
                    .put("statusname", ROUTE_NAMES[order.getInt("status")]).put("room", patient.getString("room"))
                    .put("warningstatus", order.getInt("warningstatus")).put("drawtimepicture", order.getInt("drawtimepicture"))
                    .put("drawtime", order.getString("drawtime")).put("status", order.getInt("status")));
        }
        return new JSONObject().put("status", "OK").put("Order_Details", rows);
    }

    /** The listed orders of this patient, or null when one is not theirs. */
    private List<JSONObject> listed(Map<String, String> f) throws JSONException {
        List<JSONObject> mine = orders(f.get("tech_id"), f.get("client_id"), f.get("patient_id"));
        List<JSONObject> list = new ArrayList<>();
        for (String id : f.getOrDefault("orderids", "").split(",")) {
            JSONObject match = null;
            for (JSONObject order : mine) if (String.valueOf(order.getInt("id")).equals(id.trim())) match = order;
            if (match == null) return null;
            list.add(match);
        }
        return list;
    }

    private JSONObject collectPatient(Map<String, String> f) throws JSONException {
        List<JSONObject> list = listed(f);
        if (list == null) return error("These orders are not on this patient's list");
        for (JSONObject order : list) {
            if (order.getInt("status") != ARRIVED) return error("Order " + order.getString("code") + " is not ready to collect");
        }
        for (JSONObject order : list) collect(order, f);
        return ok(list.size() + " orders collected");
    }

    private void collect(JSONObject order, Map<String, String> f) throws JSONException {
        setStatus(order, COLLECTED, f.getOrDefault("statusnotes", ""));
        collections.add(new JSONObject().put("order_id", order.getInt("id"))
                .put("draw_locality", f.getOrDefault("draw_locality", "")).put("other_data", f.getOrDefault("other_data", ""))
                .put("drawdate", f.getOrDefault("drawdate", "")));
    }

    private JSONObject rejectPatient(Map<String, String> f) throws JSONException {
        if (find("reasons", "id", f.getOrDefault("reason", "")) == null) return error("Choose a reason");
        List<JSONObject> list;
        if (f.containsKey("orderids")) {
            list = listed(f);
            if (list == null) return error("These orders are not on this patient's list");
        } else {
            list = new ArrayList<>();
            for (JSONObject order : orders(f.get("tech_id"), f.get("client_id"), f.get("patient_id"))) {
                if (order.getInt("status") < COLLECTED) list.add(order);
            }
        }
        if (list.isEmpty()) return error("This patient has no open orders");
        String reason = find("reasons", "id", f.get("reason")).getString("reason");
        for (JSONObject order : list) {
            if (order.getInt("status") >= COLLECTED) return error("Order " + order.getString("code") + " can't be rejected");
        }
        for (JSONObject order : list) setStatus(order, REJECTED, reason + ": " + f.getOrDefault("statusnotes", ""));
        return ok(list.size() + " orders rejected");
    }

    private JSONObject orderDetails(String techId, String orderId) throws JSONException {
        JSONObject order = find("orders", "id", String.valueOf(orderId));
        if (order == null || !order.getString("tech_id").equals(techId)) return error("Order not found");
        JSONObject patient = find("patients", "id", order.getString("patient_id"));
        JSONObject client = find("clients", "id", order.getString("client_id"));
        JSONArray tests = new JSONArray();
        JSONArray ids = order.getJSONArray("labtests");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject test = find("labtests", "id", ids.getString(i));
            tests.put(new JSONObject().put("labtest_name", test.getString("name") + ",")
                    .put("labtest_zplfilelink", baseUrl() + "labels/order-" + orderId + "-" + test.getString("id") + ".zpl")
                    .put("labtest_id", test.getString("id")));
        }
        JSONObject progress = new JSONObject();
        int n = 0;
        for (JSONObject note : notesOf(order.getInt("id"))) {
            progress.put(note.getString("title") + "_" + (++n),
                    new JSONObject().put("message", note.getString("message")).put("date", note.getString("date")));
        }
        return new JSONObject().put("status", "OK")
                .put("Order_Details", new JSONObject().put("Order_id", String.valueOf(order.getInt("id")))
                        .put("Order_code", order.getString("code")).put("Service_Date", order.getString("service_date"))
                        .put("Patient_name", patient.getString("name")).put("Patient_Phone", patient.getString("phone"))
                        .put("Client_name", client.getString("name")).put("Address", client.getString("address"))
                        .put("current_status", ROUTE_NAMES[order.getInt("status")])
                        .put("distance", distance(techId, client)).put("status", String.valueOf(order.getInt("status"))))
                .put("Lab_test", tests)
                .put("Patient_details", new JSONObject().put("Patient_dob", patient.getString("dob"))
                        .put("SSN", patient.getString("ssn")).put("Primary_Insurance_name", patient.getString("primary_insurance"))
                        .put("Primary_Insurance_id", patient.getString("primary_insurance_id"))
                        .put("Secondary_Insurance_name", patient.getString("secondary_insurance"))
                        .put("Secondary_Insurance_id", patient.getString("secondary_insurance_id"))
                        .put("Patient_Gender", patient.getString("gender")).put("Facility_Name", patient.getString("facility")))
                .put("Other_Information", new JSONObject().put("Service_name", order.getString("service"))
                        .put("Dx_Code", order.getString("dx_code")).put("Test_Tube", order.getString("test_tube"))
                        .put("Service_Date", order.getString("service_date")).put("Fasting", order.getString("fasting"))
                        .put("Notes", order.getString("notes")).put("Laboratory", order.getString("laboratory"))
                        .put("Lab_Test", labTestNames(order, ", ")).put("Warning", order.getString("warning"))
                        .put("Urgency", order.getString("urgency")).put("Results_CC_Information", order.getString("cc_info"))
                        .put("drawtimepicture", order.getInt("drawtimepicture")).put("drawtime", order.getString("drawtime")))
                .put("Progress_Notes", progress);
    }

    private JSONObject changeOrder(Map<String, String> f, int target) throws JSONException {
        JSONObject order = find("orders", "id", f.getOrDefault("order_id", ""));
        if (order == null || !order.getString("tech_id").equals(f.get("tech_id"))) return error("Order not found");
        int current = order.getInt("status");
        if (!String.valueOf(current).equals(f.get("status"))) return error("The order's status has changed, reload it");
        if (target == COLLECTED && current != ARRIVED) return error("The order is not ready to collect");
        if (target == REJECTED && current >= COLLECTED) return error("The order can't be rejected");
        if (target == COLLECTED) collect(order, f); else setStatus(order, REJECTED, f.getOrDefault("statusnotes", ""));
        return ok("Order " + ROUTE_NAMES[target]);
    }

    // ----- labels -----

    private String label(JSONObject order, JSONObject test) throws JSONException {
        JSONObject patient = find("patients", "id", order.getString("patient_id"));
        return "^XA\n^CI28\n^FO30,30^A0N,32,32^FD" + patient.getString("name") + "^FS\n"
                + "^FO30,70^A0N,26,26^FD" + order.getString("code") + " " + test.getString("name") + "^FS\n"
                + "^FO30,105^A0N,22,22^FDDOB " + patient.getString("dob") + "^FS\n"
                + "^FO30,140^BCN,80,Y,N,N^FD" + order.getString("code") + "-" + test.getString("code") + "^FS\n^XZ\n";
    }

    private String labels(JSONObject order) throws JSONException {
        StringBuilder zpl = new StringBuilder();
        JSONArray ids = order.getJSONArray("labtests");
        for (int i = 0; i < ids.length(); i++) zpl.append(label(order, find("labtests", "id", ids.getString(i))));
        return zpl.toString();
    }

    private JSONObject publish(String name, String zpl) throws JSONException {
        String path = "/labels/" + name + ".zpl";
        files.put(path, zpl.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("status", "OK").put("link", baseUrl() + path.substring(1));
    }

    private JSONObject orderLabels(String orderId, String labId) throws JSONException {
        JSONObject order = find("orders", "id", String.valueOf(orderId));
        if (order == null) return error("Order not found");
        if (labId == null) return publish("order-" + orderId, labels(order));
        JSONArray tests = order.getJSONArray("labtests");
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getString(i).equals(labId)) {
                return publish("order-" + orderId + "-" + labId, label(order, find("labtests", "id", labId)));
            }
        }
        return error("The order has no such lab test");
    }

    private JSONObject patientLabels(Map<String, String> f) throws JSONException {
        StringBuilder zpl = new StringBuilder();
        for (JSONObject order : open(orders(f.get("tech_id"), f.get("client_id"), f.get("patient_id")))) {
            zpl.append(labels(order));
        }
        if (zpl.length() == 0) return error("This patient has no orders");
        return publish("patient-" + f.get("client_id") + "-" + f.get("patient_id"), zpl.toString());
    }

    // ----- the order dashboard (legacy statuses 0..7) -----

    private JSONObject legacyDashboard(String techId) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        int[] counts = new int[8];
        for (JSONObject order : orders(techId, null, null)) counts[order.getInt("legacy_status")]++;
        String[] keys = {"total_new_orders", "total_accepted_order", "total_progress_orders", "total_inroutorder",
                "total_arrived_order", "total_Performed", "total_deliveredorder", "total_completed"};
        JSONObject totals = new JSONObject();
        for (int i = 0; i < keys.length; i++) totals.put(keys[i], counts[i]);
        return new JSONObject().put("status", "OK").put("totalorders", totals);
    }

    private JSONObject legacyOrders(String techId, String status) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        JSONArray rows = new JSONArray();
        for (JSONObject order : orders(techId, null, null)) {
            if (!String.valueOf(order.getInt("legacy_status")).equals(status)) continue;
            JSONObject patient = find("patients", "id", order.getString("patient_id"));
            JSONObject client = find("clients", "id", order.getString("client_id"));
            rows.put(new JSONObject().put("Order_id", String.valueOf(order.getInt("id"))).put("Order_code", order.getString("code"))
                    .put("Service_Date", order.getString("service_date")).put("Patient_name", patient.getString("name"))
                    .put("Patient_phone", patient.getString("phone")).put("Client_name", client.getString("name"))
                    .put("Address", client.getString("address")).put("current_status", LEGACY_NAMES[order.getInt("legacy_status")])
                    .put("distance", distance(techId, client)).put("status", order.getInt("legacy_status")));
        }
        return new JSONObject().put("status", "OK").put("Order_Details", rows);
    }

    private JSONObject legacyChange(Map<String, String> f) throws JSONException {
        JSONObject order = find("orders", "id", f.getOrDefault("order_id", ""));
        if (order == null || !order.getString("tech_id").equals(f.get("tech_id"))) return error("Order not found");
        int current = order.getInt("legacy_status");
        if (current == 7) return error("The order is already completed");
        // The app asks for the status it offered, the one after the status it loaded.
        if (!String.valueOf(current + 1).equals(f.get("status"))) return error("The order's status has changed, reload it");
        order.put("legacy_status", current + 1);
        note(order, LEGACY_NAMES[current + 1], f.getOrDefault("statusnotes", ""));
        return ok("Order is now " + LEGACY_NAMES[current + 1]);
    }

    // ----- admins, hubs and messages -----

    /** The seed's list as [{idKey, nameKey}] under listKey. */
    private JSONObject idsAndNames(String seedList, String listKey, String idKey, String nameKey) throws JSONException {
        JSONArray list = new JSONArray(), items = seed.getJSONArray(seedList);
        for (int i = 0; i < items.length(); i++) {
            list.put(new JSONObject().put(idKey, items.getJSONObject(i).getInt("id"))
                    .put(nameKey, items.getJSONObject(i).getString("name")));
        }
        return new JSONObject().put("status", "OK").put(listKey, list);
    }

    private JSONObject supplyHubs() throws JSONException {
        JSONArray list = new JSONArray(), hubs = seed.getJSONArray("hubs");
        if (hubs.length() == 0) return error("There are no supply hubs");
        for (int i = 0; i < hubs.length(); i++) {
            JSONObject hub = hubs.getJSONObject(i);
            list.put(new JSONObject().put("servicehubname", hub.getString("name")).put("address", hub.getString("address"))
                    .put("latitude", hub.getDouble("latitude")).put("longitude", hub.getDouble("longitude")));
        }
        return new JSONObject().put("status", "OK").put("servicehubdetails", list);
    }

    private JSONObject messageJson(JSONObject thread, JSONObject message, boolean order) throws JSONException {
        JSONObject tech = find("technicians", "id", thread.getString("tech_id"));
        JSONObject admin = find("admins", "id", String.valueOf(thread.getInt("admin_id")));
        boolean mine = message.getString("from").equals("tech");
        int techId = Integer.parseInt(tech.getString("id"));
        String techName = tech.getString("first_name") + " " + tech.getString("last_name");
        String prefix = order ? "conversation_" : "";
        return new JSONObject().put("id", message.getInt("id")).put(order ? "conversation_id" : "message_id", thread.getInt("id"))
                .put("sender_id", mine ? techId : admin.getInt("id")).put("receiver_id", mine ? admin.getInt("id") : techId)
                .put(prefix + "subject", thread.getString("subject")).put(prefix + "message", message.getString("text").replace("src=\"files/", "src=\"" + baseUrl() + "files/"))
                .put("sender_name", mine ? "You" : admin.getString("name")).put("receiver_name", mine ? admin.getString("name") : techName)
                .put("datetime", message.getString("datetime")).put("filelink", message.getString("file"));
    }

    private JSONObject threadsOf(String techId, String orderId) throws JSONException {
        if (!knownTech(techId)) return error("Unknown technician");
        JSONArray list = new JSONArray(), threads = seed.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            if (!thread.getString("tech_id").equals(techId) || !thread.getString("order_id").equals(orderId)) continue;
            JSONArray messages = thread.getJSONArray("messages"), out = new JSONArray();
            for (int j = 0; j < messages.length(); j++) {
                JSONObject message = messages.getJSONObject(j);
                if (!message.has("id")) message.put("id", nextMessageId++);
                out.put(messageJson(thread, message, !orderId.isEmpty()));
            }
            list.put(out);
        }
        return new JSONObject().put("status", "OK").put("message_details", list);
    }

    private JSONObject storeMessage(Map<String, String> f, Upload image, boolean order) throws JSONException {
        String techId = f.get("tech_id");
        String text = f.getOrDefault("message", "").trim();
        if (!knownTech(techId)) return error("Unknown technician");
        if (text.isEmpty()) return error("Write a message");
        String orderId = f.getOrDefault("order_id", "");
        if (order && find("orders", "id", orderId) == null) return error("Order not found");
        JSONObject thread;
        String threadId = f.getOrDefault("message_id", "");
        if (threadId.isEmpty()) {
            if (f.getOrDefault("subject", "").trim().isEmpty()) return error("Write a subject");
            if (find("admins", "id", f.getOrDefault("receiver_id", "")) == null) return error("Choose an admin");
            boolean alert = "1".equals(f.get("supplyalert"));
            if (alert && find("hubs", "id", f.getOrDefault("servicehub", "")) == null) return error("Choose a service hub");
            thread = new JSONObject().put("id", nextMessageId++).put("tech_id", techId)
                    .put("admin_id", Integer.parseInt(f.get("receiver_id"))).put("order_id", order ? orderId : "")
                    .put("subject", f.get("subject").trim()).put("supplyalert", alert ? 1 : 0)
                    .put("servicehub", alert ? f.get("servicehub") : "").put("messages", new JSONArray());
            seed.getJSONArray("threads").put(thread);
        } else {
            thread = find("threads", "id", threadId);
            if (thread == null || !thread.getString("tech_id").equals(techId)) return error("Conversation not found");
        }
        String link = "";
        if (image != null) {
            String path = "/uploads/" + nextMessageId + "/" + image.fileName;
            files.put(path, image.data);
            link = baseUrl() + path.substring(1);
        }
        JSONObject message = new JSONObject().put("id", nextMessageId++).put("from", "tech").put("text", text)
                .put("datetime", now()).put("file", link);
        thread.getJSONArray("messages").put(message);
        return new JSONObject().put("status", "OK").put("message", "Message sent")
                .put("message_details", messageJson(thread, message, order));
    }

    // ----- location -----

    private JSONObject track(Map<String, String> f) throws JSONException {
        String techId = f.get("tech_id");
        if (!knownTech(techId)) return error("Unknown technician");
        try {
            positions.put(techId, new double[]{Double.parseDouble(f.get("latitude")), Double.parseDouble(f.get("longitude"))});
        } catch (RuntimeException e) {
            return error("Latitude and longitude are required");
        }
        return ok("Location saved");
    }

    /** The nearest address the server knows (clients, hubs, places) to latlng. */
    private synchronized JSONObject geocode(Map<String, String> query) throws JSONException {
        // Google's reverse geocoder gives several results, each with address components, geometry
        // and a place id, and it needs an API key. This stub reads only latlng. It builds at most
        // one result, holding just formatted_address: the address of the seeded client, hub or
        // place nearest by great-circle miles, however far away that is.
        JSONArray results = new JSONArray();
        try {
            String[] latLng = query.getOrDefault("latlng", "").split(",");
            double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
            String best = null;
            double bestMiles = Double.MAX_VALUE;
            for (String list : new String[]{"clients", "hubs", "places"}) {
                JSONArray array = seed.getJSONArray(list);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject place = array.getJSONObject(i);
                    double d = miles(lat, lng, place.getDouble("latitude"), place.getDouble("longitude"));
                    if (d < bestMiles) {
                        bestMiles = d;
                        best = place.getString("address");
                    }
                }
            }
            // When the clients, hubs and places lists are all empty, best stays null and
            // org.json's put drops the key. The answer is then status OK with one empty result,
            // where Google answers ZERO_RESULTS for a point it has no address for.
            results.put(new JSONObject().put("formatted_address", best));
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", results);
        }
        return new JSONObject().put("status", "OK").put("results", results);
    }
}
