/*
 * Sends one POST per postJson call and reads the whole reply into a JSONObject. The static helper
 * opens the connection, and every failure is caught and logged inside postJson, so a caller only
 * ever sees a JSONObject or null.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.lanrino.roadbouncesocial.ui.MyApp;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Talks JSON to the server at MyApp.serverUrl over HTTPS.
 */
public class RestClient {

    private Context context;

    public RestClient(Context context) {
        this.context = context;
    }

    /**
     * Posts the payload to serverUrl + syncTripsUrl and returns the reply's JSON, or null when the
     * post fails, the server answers an error status or the reply is not JSON.
     */
    public JSONObject postJson(JSONObject payload) {
        try {
            // serverUrl is read from the MyApp instance on each call, so a changed address applies
            // to the next post.
            HttpsURLConnection conn = openSecureConnection(context,
                    MyApp.getInstance().serverUrl + CountryUnits.syncTripsUrl);
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream. The body is written and closed before
            // getInputStream sends the request, and getInputStream throws for an error status.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(payload.toString().getBytes("UTF-8"));
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON does not need between tokens.
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
            reader.close();
            return new JSONObject(reply.toString());
        } catch (Exception e) {
            Log.d("RestClient", "postJson: " + e);
            return null;
        }
    }

    /**
     * Opens an HTTPS connection to url; the caller sets the method, headers and body.
     */
    public static HttpsURLConnection openSecureConnection(Context context, String url) throws IOException {
        return (HttpsURLConnection) new URL(url).openConnection();
    }
}
