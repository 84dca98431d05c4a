package com.kontakt.sdk.android.http;

import com.kontakt.sdk.android.model.BrowserAction;
import com.kontakt.sdk.android.model.ContentAction;
import com.kontakt.sdk.android.model.Device;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the beacon cloud API. An instance makes one request at a time; close ends the
 * connection of the last one.
 */
public class KontaktApiClient {

    /**
     * Address of the beacon cloud API, without a trailing slash.
     */
    public static volatile String apiUrl = "https://api.kontakt.example";

    /**
     * Only the last request's connection is held, which is why close reaches only that one.
     */
    private HttpURLConnection connection;

    private KontaktApiClient() {
    }

    public static KontaktApiClient newInstance() {
        return new KontaktApiClient();
    }

    /**
     * GETs /beacon/actions for the beacon. A 200 answer is a JSON array of action objects, each
     * with "actionType" (CONTENT or BROWSER) and the fields its model reads; any other status
     * gives a result without a value.
     */
    public HttpResult<List<IAction<Device>>> getActionsForDevice(UUID proximityUUID, int major, int minor)
            throws IOException, JSONException {
        // The UUID's string form is hex digits and dashes, and major and minor are decimal, so the
        // query needs no escaping. apiUrl is read at each request.
        connection = (HttpURLConnection) new URL(apiUrl + "/beacon/actions?proximity=" + proximityUUID
                + "&major=" + major + "&minor=" + minor).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        // This sends the request and waits for the status. Failures to connect are thrown as
        // IOException.
        int statusCode = connection.getResponseCode();

        if (statusCode != HttpURLConnection.HTTP_OK) {
            return new HttpResult<List<IAction<Device>>>(statusCode, null);
        }

        // The whole body is read before parsing. Anything that is not a JSON array throws
        // JSONException.
        JSONArray jsonActions = new JSONArray(read(connection.getInputStream()));
        List<IAction<Device>> actions = new ArrayList<IAction<Device>>();

        for (int i = 0; i < jsonActions.length(); i++) {
            JSONObject jsonAction = jsonActions.getJSONObject(i);

            // valueOf throws IllegalArgumentException for an unknown or differently cased name.
            // Every known type other than CONTENT is read as a BrowserAction.
            if (IAction.ActionType.valueOf(jsonAction.getString("actionType")) == IAction.ActionType.CONTENT) {
                actions.add(ContentAction.from(jsonAction, false));
            } else {
                actions.add(BrowserAction.from(jsonAction, false));
            }
        }

        return new HttpResult<List<IAction<Device>>>(statusCode, actions);
    }

    /**
     * This does nothing before the first request.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }

            // The body is decoded as UTF-8 whatever charset the response declares. The stream is
            // closed even when reading fails.
            return bytes.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
