package com.lanrarix.web.service.common;

import java.io.InputStream;
import java.util.function.Function;

/**
 * The coder that turns stored template bytes into template files. Templates are stored as they
 * are.
 */
public class CoderProvider {

    public static Function<InputStream, InputStream> getCoder() {
        return Function.identity();
    }
}
