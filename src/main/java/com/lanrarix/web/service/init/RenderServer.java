/*
 * Boots the render service. main copies a properties file into the system properties. start then
 * sets up local server mode or cloud mode, configures the parallel URL image fetcher and mounts
 * the Jersey REST resource in Jetty. The settings must be in the system properties before start
 * runs, since each step reads them from there.
 */
package com.lanrarix.web.service.init;

import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.web.service.common.UrlImageParallelDownloader;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.render.RenderRestfulService;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The start: reads the settings file named by the first argument into the system properties,
 * sets the mode (local server mode when template.sourcePaths is set, else cloud mode) and serves
 * POST /render on server.port.
 */
public class RenderServer {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] is required; without it main fails with ArrayIndexOutOfBoundsException before
        // anything starts.
        try (Reader in = new FileReader(args[0])) {
            settings.load(in);
        }
        // Each setting overrides a system property of the same name that was already set, for
        // example one passed with -D.
        for (String name : settings.stringPropertyNames()) {
            System.setProperty(name, settings.getProperty(name));
        }
        // join blocks the main thread until Jetty stops; server.port falls back to 8080 when it is
        // unset or not an integer.
        start(Integer.getInteger("server.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        String paths = System.getProperty("template.sourcePaths");
        // A blank template.sourcePaths counts as unset and selects cloud mode.
        if (paths != null && !paths.trim().isEmpty()) {
            WebServerContext.setLocalServerContext(paths, TemplateStoreFactory.getStoreFolder().getPath(),
                    System.getProperty("template.markup.prefix", "<<"), System.getProperty("template.markup.suffix", ">>"),
                    ServiceProperties.getBoolean("template.devMode"), ServiceProperties.getBoolean("email.enabled"),
                    ServiceProperties.getBoolean("template.allowPaddedFields"), System.getProperty("server.accessKey"));
        } else {
            // Cloud mode starts the EJB container, which reads the db.* settings, before
            // UsageStatistics; the shutdown hook stops UsageStatistics when the JVM exits.
            PlanLimitContainer.start();
            UsageStatistics.start(Long.getLong("usage.flushSeconds", 60L));
            Runtime.getRuntime().addShutdownHook(new Thread(UsageStatistics::stop));
        }
        // With no settings this gives 10 threads, at most 50, and a 30000 ms timeout.
        UrlImageParallelDownloader.init(Integer.getInteger("urlImage.parallelFetch.threads", 10),
                Integer.getInteger("urlImage.parallelFetch.maxThreads", 50), 60,
                Long.getLong("urlImage.parallelFetch.timeoutMillis", 30000L));

        DefaultResourceConfig config = new DefaultResourceConfig(RenderRestfulService.class);
        // WADL generation is turned off, so Jersey publishes no application description.
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        // start returns once Jetty is running; the caller holds the Server and decides whether to
        // join or stop it.
        server.start();
        return server;
    }
}
