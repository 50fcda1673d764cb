package com.pelvitec.Z7.service.resources;

/**
 * Thrown when the data of a resource is not stored locally.
 */
public class ResourceNotFoundException extends Exception {

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
