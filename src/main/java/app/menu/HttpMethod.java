package app.menu;

/**
 * The HTTP methods of the requests to the maker's backend.
 */
public enum HttpMethod {
    GET,
    PUT
}
