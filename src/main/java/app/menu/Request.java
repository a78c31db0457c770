package app.menu;

/**
 * One call to a server: the address (base URL and endpoint), the method and the body, sent by an
 * ApiClient.
 */
public class Request {

    private final ApiClient apiClient;
    private final String url;
    private final RequestPayload payload;
    private final HttpMethod method;

    public Request(ApiClient apiClient, String baseUrl, String endpoint, RequestPayload payload, HttpMethod method) {
        this.apiClient = apiClient;
        this.url = baseUrl + endpoint;
        this.payload = payload;
        this.method = method;
    }

    /**
     * Returns the answer's body, or null when the call failed.
     */
    public String send() {
        return apiClient.execute(url, method, payload);
    }
}
