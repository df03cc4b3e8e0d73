/*
 * Runs as the TH-GESTOR thread, rebuilding the buffer consumer, Redis link, connection container
 * and listener in nested loops. The listener is polled about once per second, with a watchdog
 * check on each tick. A non-zero S_OFF stops the listener: -1 ends the thread, and 1 rebuilds
 * every resource.
 */
package process;

import connections.C_Contenedor;
import connections.R_Runners;

import database.C_Redis;
import database.I_RedisVID;

import iop.C_Logger;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import publisher.T_BufferConsumer;

/**
 * Clase que gestiona las tramas del Socket
 */
public final class T_Gestor extends Thread {
    private final Logger LOG=C_Logger.getLogger(T_Gestor.class);
    /**
     * Written by C_Servicio: 0 means run, -1 means shut down, and 1 means reboot.
     */
    public static volatile int S_OFF=0;         // Apagado de iop

    /**
     * Thread Principal
     */
    public T_Gestor() {
        setName("TH-GESTOR");
        LOG.info("Start Gestor...");
    }
    
    @Override
    public void run() {
        LOG.info("Gestor ON!");

        AtomicLong y_tot = new AtomicLong(0);
        R_Runners.S_FINAL=false;
        C_WatchDog y_watch=new C_WatchDog(y_tot);

        do {
            // Clears a reboot request so the rebuilt resources start in the running state.
            S_OFF = 0;

            try(T_BufferConsumer y_desencolador = new T_BufferConsumer(y_tot); I_RedisVID y_red = new C_Redis("vid")) {
                try {
                    try(C_Contenedor y_conte = new C_Contenedor(y_desencolador.getBuffer(),y_red)) {
                        do {
                            try(T_Listener y_liste = new T_Listener(y_conte)) {
                                y_liste.start();
                                while(y_liste.isAlive()) {
                                    if (y_liste.getStatus())
                                        LOG.info("<En Linea>");

                                    // Joining the running thread itself only waits for the
                                    // timeout, so this works as a one-second sleep.
                                    join(1000L);
                                    y_watch.monitor();

                                    if (S_OFF != 0)
                                        y_liste.setApagaListener();
                                }
                            } catch(Exception e3) {
                                LOG.error(e3.getMessage() != null ? e3.getMessage() : "Desconocido");
                            }

                            // When the listener stops without a shutdown or reboot request, it is
                            // restarted with the same container after five seconds.
                            if (S_OFF == 0) {
                                LOG.info("Reintento de Abrir el Socket. Espere 5 seg...");
                                
                                join(5000L);
                            } else
                                break;

                        } while(true);

                    }
                } catch(Exception e2) {
                    LOG.error("REGULADOR "+(e2.getMessage() != null ? e2.getMessage() : "Desconocido"));
                }
            } catch(Exception e1) {
                LOG.error("BUFFERCONSUMER "+(e1.getMessage() != null ? e1.getMessage() : "Desconocido"));
            }
        
        } while(S_OFF >= 0);

        LOG.info("Gestor OFF!");
    }
}
