package com.lanrarix;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrarix.billing.plan.PlanLimitUpdater;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The servers the tests run beside: a free port, an SMTP server, the EJB container's plan-limit job.
 */
public class TestServices {

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts GreenMail on a free port and points the mail.smtp.* settings at it. */
    public static GreenMail startMail() throws IOException {
        int port = freePort();
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
        return mail;
    }

    /** The deployed PlanLimitUpdater; the application is named after the project's folder. */
    public static PlanLimitUpdater planLimitUpdater(Context context) throws NamingException {
        NamingEnumeration<NameClassPair> apps = context.list("java:global");
        while (apps.hasMore()) {
            try {
                return (PlanLimitUpdater) context.lookup("java:global/" + apps.next().getName() + "/PlanLimitUpdater");
            } catch (NamingException notThisOne) {
            }
        }
        return null;
    }
}
