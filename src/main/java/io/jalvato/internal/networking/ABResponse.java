/*
 * Immutable pair of an HTTP status code and a response body.
 */
package io.jalvato.internal.networking;

public class ABResponse {
    public final int status;
    public final String body;

    public ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
