package com.lanrarix.remote.storage;

/**
 * No storage location can be given for a request.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
