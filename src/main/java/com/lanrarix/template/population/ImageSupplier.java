package com.lanrarix.template.population;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the images that data values name, such as "logo.png".
 */
public interface ImageSupplier {

    /**
     * @return the image, or null when there is none and a missing image is not an error
     * @throws IOException when the image cannot be read, or is missing and that is an error
     */
    InputStream getImage(String name) throws IOException;
}
