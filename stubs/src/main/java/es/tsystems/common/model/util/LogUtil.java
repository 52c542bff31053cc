package es.tsystems.common.model.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Substitut de la utilitat de log del framework comú, que no es pot obtenir: escriu a java.util.logging. */
public final class LogUtil {

    private static final Logger LOG = Logger.getLogger("CEELexnetEJB");

    public static void printaException(Exception e) {
        LOG.log(Level.SEVERE, e.toString(), e);
    }

    public static void info(Object origen, Object[] missatges) {
        LOG.info(origen.getClass().getName() + ": " + Arrays.toString(missatges));
    }
}
