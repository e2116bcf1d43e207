// Stands in for one backend PHP endpoint: takes the opened JSON body and the caller's account, returns the whole reply.
package com.daldenia.stub;

import org.json.JSONObject;

/**
 * A POST endpoint. Return the reply body (usually Json.ok(data)); throw ApiError for a failure
 * reply with its HTTP status. The Backend seals whatever is returned.
 */
@FunctionalInterface
public interface Endpoint {
    JSONObject handle(Call call) throws Exception;

    /**
     * A streaming endpoint (AuthApi.postStream): send frames through {@code out}, then return the
     * body of the closing "done" frame. An ApiError thrown before the first frame becomes a whole
     * non-2xx reply; thrown later, an "error" frame carrying its status and body.
     */
    @FunctionalInterface
    interface Stream {
        JSONObject stream(Call call, Frames out) throws Exception;
    }

    /** Sink for stream frames; each send is written and flushed as one Base64 line. */
    interface Frames {
        void send(JSONObject frame) throws Exception;
    }

    /** A plain request answered without the envelope (GET pages and downloads). */
    @FunctionalInterface
    interface Raw {
        void handle(com.sun.net.httpserver.HttpExchange exchange, Backend backend) throws Exception;
    }
}
