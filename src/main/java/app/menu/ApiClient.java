package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests over HttpURLConnection, with one timeout for connecting and for reading.
 */
public class ApiClient {

    private final int timeout;

    public ApiClient(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the answer's body as UTF-8 text, or null when the connection fails or the server
     * answers an error status. Spaces and other characters a URL may not hold are escaped first.
     */
    public String execute(String url, HttpMethod method, RequestPayload payload) {
        HttpURLConnection connection = null;
        try {
            StringBuilder safe = new StringBuilder();
            for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
                if (b > 0x20 && b < 0x7f && "\"<>\\^`{|}".indexOf(b) < 0) safe.append((char) b);
                else safe.append(String.format("%%%02X", b & 0xff));
            }
            connection = (HttpURLConnection) new URL(safe.toString()).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method.name());
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", payload.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.body);
                }
            }
            if (connection.getResponseCode() >= 400) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
