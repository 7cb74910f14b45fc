/*
 * Unchecked exception for client failures, carrying a message and optionally the underlying cause.
 */
package com.zentafen.psf.client;

public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
