package com.lanrarix.web.service.init;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of the host the service runs on.
 */
public class HostnameResolver {

    /**
     * @return the host name, or null when it cannot be resolved
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
