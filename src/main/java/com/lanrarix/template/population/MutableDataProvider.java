package com.lanrarix.template.population;

import java.io.IOException;
import java.io.InputStream;

/**
 * A data provider that images can be added to while a render is prepared.
 */
public interface MutableDataProvider extends DataProvider {

    /**
     * Stores the stream's content as the image for the name; the caller closes the stream.
     */
    void setImage(String name, InputStream image) throws IOException;
}
