/*
 * Holds the status code, status message and body text that RestUtil fills in after a request. The
 * getters only return the stored fields, even though two of them declare RestException.
 */
package org.talend.configurator.common.connections.rest;

public class TalendRestResponse implements ITalendRestResponse {

    private int serverCode;

    /**
     * Stays null when the status is exactly 200.
     */
    private String serverMessage;

    private String responseText;

    @Override
    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    @Override
    public int getServerCode() throws RestException {
        return serverCode;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    @Override
    public String getServerMessage() throws RestException {
        return serverMessage;
    }

}
