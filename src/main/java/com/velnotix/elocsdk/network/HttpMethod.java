package com.velnotix.elocsdk.network;

public class HttpMethod {
    // Parameters go in the body for these methods and in the query string for the others.
    public static boolean hasBody(String method) {
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
    }
}
