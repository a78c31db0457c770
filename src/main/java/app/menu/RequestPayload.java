package app.menu;

import java.nio.charset.StandardCharsets;

/**
 * A request's body and its content type.
 */
public class RequestPayload {

    public final String contentType;
    public final byte[] body;

    public RequestPayload(String contentType, String body) {
        this.contentType = contentType;
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }
}
