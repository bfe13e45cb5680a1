// Stands in for the campaign and roughness server that the app talks to over HTTPS at
// MyApp.serverUrl: trip sync, campaigns near a place, and a campaign's trips and readings.
// A plain JDK HTTPS server on 127.0.0.1 with the certificate in server.p12 (password "changeit",
// CN and SAN IP 127.0.0.1). It keeps what it is sent in memory and works out every answer from
// that and from the campaigns (business units) in campaigns.json.
package stubs;

import app.util.CountryUnits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CampaignServer implements HttpHandler {

    /** Data files, relative to the project folder (the working folder of runs and tests). */
    static final String DIR = "stubs/server/";

    private static HttpsServer server;
    private static JSONArray campaigns;
    /** Every trip sent, with its buId as sent; a trip's tripId is its index here. */
    private static final List<JSONObject> trips = new ArrayList<>();

    /** Prints the base URL of a server on the port given (none or 0: any free port). */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts a server with nothing stored yet and returns its base URL, for MyApp.serverUrl. */
    public static String start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        campaigns = new JSONArray(new String(Files.readAllBytes(Paths.get(DIR + "campaigns.json")),
                StandardCharsets.UTF_8));
        trips.clear();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new CampaignServer());
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
    }

    /** For tests: every trip stored so far, in the order sent. */
    public static List<JSONObject> trips() {
        return new ArrayList<>(trips);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject reply = null;
        try {
            reply = answer(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
            if (reply == null) {
                code = 404;
            }
        } catch (Exception e) {
            System.err.println("CampaignServer " + path + ": " + e);
            code = 400;
        }
        byte[] body = (code == 200 ? reply.toString() : "{\"status\":" + code + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply to a request on that path, or null for a path this server doesn't have. */
    static JSONObject answer(String path, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("status", 200);
        if (path.equals(CountryUnits.syncTripsUrl)) {
            JSONArray sent = request.getJSONArray("roughnessTrips");
            JSONArray saved = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject trip = sent.getJSONObject(i);
                trip.put("tripId", trips.size());
                trips.add(trip);
                saved.put(new JSONObject().put("tripMobileId", trip.opt("tripMobileId"))
                        .put("tripId", trip.get("tripId")));
            }
            return reply.put("entity", new JSONObject().put("roughnessTrips", saved));
        } else if (path.equals("/bu/latlng")) {
            JSONArray entity = new JSONArray();
            for (JSONObject bu : near(request.getDouble("latitide"), request.getDouble("longitude"))) {
                entity.put(new JSONObject().put("id", bu.getString("id"))
                        .put("buDetails", bu.getString("name")).put("compaignlogo", bu.getString("logo")));
            }
            return reply.put("entity", entity);
        } else if (path.equals("/")) {
            JSONArray names = new JSONArray();
            JSONArray ids = new JSONArray();
            for (JSONObject bu : near(request.getDouble("lat"), request.getDouble("lng"))) {
                names.put(bu.getString("name"));
                ids.put(bu.getString("id"));
            }
            return reply.put("bu_list", names).put("bu_id_list", ids);
        } else if (path.equals("/roughness/trip/statistic/get")) {
            // Dates compare as text: a trip's "yyyy-MM-dd HH:mm:ss" against "yyyy-MM-ddTHH:mm:ss.SSSZ".
            String from = request.getString("startDate");
            String to = request.getString("endDate");
            JSONArray roots = request.getJSONArray("UserAccessibleRootNode");
            JSONArray buObjs = new JSONArray();
            for (int i = 0; i < roots.length(); i++) {
                JSONArray found = new JSONArray();
                for (JSONObject trip : trips) {
                    String date = trip.optString("recordedDate").replace(' ', 'T');
                    if (trip.optString("buId").equals(roots.getString(i))
                            && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                        found.put(new JSONObject().put("tripId", trip.get("tripId"))
                                .put("tripName", trip.opt("tripName")));
                    }
                }
                buObjs.put(new JSONObject().put("buId", roots.getString(i)).put("roughnessTrips", found));
            }
            return reply.put("entity", new JSONObject().put("buObjs", buObjs));
        } else if (path.equals("/roughness/reading/get")) {
            JSONObject trip = trips.get(request.getInt("roughnessTripId"));
            double good = trip.getDouble("goodRange");
            double average = trip.getDouble("averageRange");
            JSONArray sent = trip.getJSONArray("roughnessReadings");
            JSONArray found = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject reading = sent.getJSONObject(i);
                // An index that is no number (NaN) is in no category.
                double index = reading.optDouble("roughnessIndex");
                String category = index < good ? "G" : index < average ? "A" : index >= average ? "P" : "";
                if (category.equals("G") && !request.optBoolean("isGood")
                        || category.equals("A") && !request.optBoolean("isAverage")
                        || category.equals("P") && !request.optBoolean("isBad")) {
                    continue;
                }
                found.put(new JSONObject().put("startLatitude", reading.opt("startLatitude"))
                        .put("endLatitude", reading.opt("endLatitude"))
                        .put("startLongitude", reading.opt("startLongitude"))
                        .put("endLongitude", reading.opt("endLongitude"))
                        .put("roughnessIndex", reading.opt("roughnessIndex"))
                        .put("biIndexCategory", category));
            }
            return reply.put("entity", new JSONObject().put("roughnessReadings", found));
        }
        return null;
    }

    /** The campaigns whose place is within their radius of the point. */
    static List<JSONObject> near(double lat, double lng) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject bu = campaigns.getJSONObject(i);
            double dLat = Math.toRadians(bu.getDouble("lat") - lat);
            double dLng = Math.toRadians(bu.getDouble("lng") - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(bu.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
            if (6371 * 2 * Math.asin(Math.sqrt(h)) <= bu.getDouble("radiusKm")) {
                found.add(bu);
            }
        }
        return found;
    }
}
