/*
 * Exception for a login rejected by the server, carrying only its message.
 */
package org.talend.configurator.exception;

public class LoginException extends BusinessException {

    public LoginException(String message) {
        super(message);
    }
}
