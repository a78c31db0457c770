/*
 * Request subclass that always sends its endpoint and payload using HTTP PUT.
 */
package app.menu;

public class PutRequest extends Request {

    public PutRequest(ApiClient apiClient, String baseUrl, String endpoint, RequestPayload payload) {

        super(apiClient, baseUrl, endpoint, payload, HttpMethod.PUT);
    }
}
