/*
 * Walks a MemoryDataProvider tree depth first. Each non-null string goes to the interceptor
 * together with the provider that holds it, and then the walk enters the providers nested under
 * the same name.
 */
package com.lanrarix.template.population;

/**
 * Visits every string value of a provider, nested providers included.
 */
public class StringInterceptorApplicator {

    public static void apply(DataProvider provider, StringInterceptor interceptor) throws StringInterceptorException {
        // Other kinds of provider are skipped, and so is anything nested in them.
        if (!(provider instanceof MemoryDataProvider)) {
            return;
        }
        MemoryDataProvider mdp = (MemoryDataProvider) provider;
        for (String key : mdp.getStringKeys()) {
            String value = mdp.getString(key);
            if (value != null) {
                interceptor.process(key, value, mdp);
            }
            for (DataProvider child : mdp.getDataProviders(key)) {
                apply(child, interceptor);
            }
        }
    }
}
