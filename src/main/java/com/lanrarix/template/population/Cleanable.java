package com.lanrarix.template.population;

/**
 * Something holding resources (such as temporary files) that cleanup releases.
 */
public interface Cleanable {

    void cleanup();
}
