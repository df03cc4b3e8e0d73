/*
 * Hands out slf4j loggers named after the given class, one per IOP class.
 */
package iop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitacora del IOP (slf4j)
 */
public final class C_Logger {

    public static Logger getLogger(Class<?> _clase) {
        return LoggerFactory.getLogger(_clase);
    }
}
