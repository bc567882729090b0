/*
 * Sends plugin lifecycle events as JSON to an analytics URL taken from a classpath properties
 * file. The constructor loads announcer-project.properties once. Each post builds the body
 * {"event": name, "data": map} and sends it synchronously through the shared HttpClient. A non-2xx
 * status, an I/O failure or an interruption becomes an IllegalStateException for the caller.
 */
package com.norsabex.analytics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class AnnouncerAnalytics {
    private final Properties properties = new Properties();
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public AnnouncerAnalytics() throws IOException {
        // If the resource is absent the stream is null and Properties.load throws
        // NullPointerException, so construction fails.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("announcer-project.properties")) {
            properties.load(inputStream);
        }
    }

    public void postEventInfo(EventType eventType) {
        postEventInfo(eventType, Collections.emptyMap());
    }

    public void postEventInfo(EventType eventType, Map<String, Object> data) {
        JsonObject event = new JsonObject();
        event.addProperty("event", eventType.name());
        event.add("data", new Gson().toJsonTree(data));
        HttpRequest request = HttpRequest.newBuilder(URI.create(properties.getProperty("norsabex-analytics-url")))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(event.toString())).build();
        try {
            int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division keeps only the hundreds digit, so 204 / 100 = 2 passes while 301 /
            // 100 = 3 throws.
            if (status / 100 != 2) {
                throw new IllegalStateException("HTTP " + status);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
