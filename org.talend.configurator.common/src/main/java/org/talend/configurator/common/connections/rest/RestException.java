package org.talend.configurator.common.connections.rest;

/**
 * Failure of a REST call, with the HTTP status of the reply when there was one.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private int httpCode;

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
