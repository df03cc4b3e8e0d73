package process;

import iop.C_Logger;
import iop.Iop;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Cuenta de eventos publicados por periodo WATCHDOG (segundos)
 */
public final class C_WatchDog {
    private final Logger LOG = C_Logger.getLogger(C_WatchDog.class);
    private final AtomicLong TOT;
    private final int PERIODO;
    /**
     * These fields are not atomic, so monitor must be called from one thread only.
     */
    private long x_inicio = Instant.now().getEpochSecond();
    private long x_previo = 0;

    /**
     * @param _tot Total de eventos publicados
     */
    public C_WatchDog(AtomicLong _tot) {
        TOT = _tot;
        PERIODO = Iop.CONF.getTTL("WATCHDOG");
    }

    /**
     * Llamado cada segundo: una vez por periodo registra los eventos publicados en el y el total
     */
    public void monitor() {
        long y_ahora = Instant.now().getEpochSecond();
        // With PERIODO 2, a call made 1 s after the last log returns early.
        if (y_ahora - x_inicio < PERIODO)
            return;

        long y_tot = TOT.get();
        // Example: total 10 and previous 4 log "6 eventos en 2 seg. Total: 10".
        LOG.info("WatchDog: " + (y_tot - x_previo) + " eventos en " + PERIODO + " seg. Total: " + y_tot);
        // The window restarts at the time of the call, so a late call also delays the next log.
        x_inicio = y_ahora;
        x_previo = y_tot;
    }
}
