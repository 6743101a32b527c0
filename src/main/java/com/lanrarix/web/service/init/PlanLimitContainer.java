package com.lanrarix.web.service.init;

import com.lanrarix.billing.plan.PlanLimitUpdater;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.ejb.embeddable.EJBContainer;

/**
 * Starts the embedded EJB container (OpenEJB) that runs PlanLimitUpdater's timer, with a JTA
 * DataSource for the db.* settings, and points Database at that DataSource.
 */
public class PlanLimitContainer {

    public static final String DATASOURCE = "lanrarixDb";

    public static EJBContainer start() throws URISyntaxException {
        // module scanning fails on empty class path entries
        System.setProperty("java.class.path", Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(s -> !s.isEmpty()).collect(Collectors.joining(File.pathSeparator)));
        Properties p = new Properties();
        p.put(EJBContainer.MODULES,
                new File(PlanLimitUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        p.put(DATASOURCE, "new://Resource?type=DataSource");
        p.put(DATASOURCE + ".JdbcDriver", "org.mariadb.jdbc.Driver");
        p.put(DATASOURCE + ".JdbcUrl", System.getProperty("db.url"));
        p.put(DATASOURCE + ".UserName", System.getProperty("db.user"));
        p.put(DATASOURCE + ".Password", System.getProperty("db.password"));
        p.put(DATASOURCE + ".JtaManaged", "true");
        // a rolled-back run waits for the next one rather than being retried at once
        p.put("EjbTimer.RetryAttempts", "0");
        EJBContainer container = EJBContainer.createEJBContainer(p);
        System.setProperty("db.jndiName", "java:openejb/Resource/" + DATASOURCE);
        return container;
    }
}
