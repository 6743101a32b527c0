package com.lanrarix.remote.storage;

/**
 * The failures of a remote storage service.
 */
public class RemoteService {

    /** The service could not be reached or did not work. */
    public static class ServiceFailureException extends Exception {
        private static final long serialVersionUID = 1L;

        public ServiceFailureException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The service has nothing at the location. */
    public static class ServiceNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public ServiceNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The service refused the request. */
    public static class ServiceResponseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ServiceResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The content could not be moved to or from the service. */
    public static class ServiceTransferException extends Exception {
        private static final long serialVersionUID = 1L;

        public ServiceTransferException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
