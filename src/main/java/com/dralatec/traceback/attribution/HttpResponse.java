package com.dralatec.traceback.attribution;

/** A server's answer: its body and status code (the status message is not kept). */
public final class HttpResponse {
    private final String body;
    private final StatusLine statusLine;

    public HttpResponse(String body, int statusCode, String message) {
        this.body = body;
        this.statusLine = new StatusLine(statusCode);
    }

    public String getBody() {
        return body;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    /** The status of the answer. */
    public static final class StatusLine {
        private final int statusCode;

        StatusLine(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
