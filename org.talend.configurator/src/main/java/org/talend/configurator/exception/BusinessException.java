package org.talend.configurator.exception;

/**
 * A refusal that the user's input caused, such as a failed login.
 */
public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
