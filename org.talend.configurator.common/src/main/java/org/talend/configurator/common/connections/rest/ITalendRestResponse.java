/*
 * A response read as status code, status message and body text; any of these reads may throw
 * RestException.
 */
package org.talend.configurator.common.connections.rest;

public interface ITalendRestResponse {

    public int getServerCode() throws RestException;

    public String getServerMessage() throws RestException;

    public String getResponseText() throws RestException;
}
