/*
 * Owns one device's R_Runners and at most one session task on the shared executor. Tarea either
 * hands a new socket to the live runner as a reconnection or submits a task that runs Proceder.
 * That task takes a slot from MAX_RUNN and, when the session ends, persists consec and checksum
 * through DESX. setApagar closes the runner's streams and waits for the task to finish. The same
 * runner is reused for every session of the device.
 */
package connections;

import iop.C_Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.AbstractQueue;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.json.JSONObject;
import org.slf4j.Logger;

public class C_Moviles  {
    private final Logger LOG = C_Logger.getLogger(C_Moviles.class);
    private final ExecutorService EXECUTOR;
    private final R_Runners RUNNER;
    private final AtomicInteger MAX_RUNN;
    /**
     * Callback that stores the final consec and csum for an id; C_Contenedor passes UpdateMovil.
     */
    private final BiFunction<Long, JSONObject, Boolean> DESX;
    /**
     * Empty before the first Tarea and again after setApagar.
     */
    private Optional<Future<?>> x_call; 
      
    public C_Moviles(ExecutorService _exe, AbstractQueue<String> _buffer, AtomicInteger _max, BiFunction<Long, JSONObject, Boolean>  _desx) {
        EXECUTOR = _exe;
        MAX_RUNN = _max;
        DESX = _desx;
        RUNNER = new R_Runners(_buffer);
        x_call = Optional.empty();
    }    

    public boolean Tarea(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _consec, int _csumprevio, JSONObject _handshake) {
        // A task still running means the device reconnected before its old session ended. The
        // socket is handed over instead of starting a second task.
        if (x_call.isPresent() && !x_call.get().isDone()) { 
            RUNNER.Reconexion(_soc, _entt, _salt, _ip, _handshake.getInt("tipo"), _handshake.getInt("tango"), _handshake.getInt("csum"), _handshake.getString("trama"));
            LOG.info(_handshake.getString("ip").concat("-> " + _handshake.get("vid") + " -> Reconnection..."));
            return true; 
        }
        // When the budget is exhausted, false is returned without touching the socket, and the
        // caller closes it.
        if (MAX_RUNN.get() <= 0) return false;
        x_call = Optional.of(EXECUTOR.submit(() -> {            
            MAX_RUNN.decrementAndGet();
            try {
            RUNNER.Proceder(
                                _handshake.getLong("vid"),
                                _handshake.getInt("proto"),
                                _soc,
                                _entt, 
                                _salt, 
                                _ip,
                                _handshake.getInt("tipo"),
                                _handshake.getInt("tango"),
                                _handshake.getInt("csum"),
                                _handshake.getString("trama"), 
                                _consec, 
                                _csumprevio
                            );
            // Persists the last consec and checksum after the session ends so the next Proceder
            // can resume from them.
            DESX.apply(_handshake.getLong("vid"), new JSONObject().put("consec" , RUNNER.getConsec()).put("csum", RUNNER.getCSum()));
            } finally {
                // The slot goes back to the budget even when Proceder or DESX throws.
                MAX_RUNN.incrementAndGet();
            }
        }));    
        // Waits, a second at most, until the runner is on line, so an OTA sent right after Tarea
        // finds the session.
        long y_limite = System.nanoTime() + 1000000000L;
        while (!x_call.get().isDone() && !RUNNER.getOnLine() && System.nanoTime() < y_limite) Thread.onSpinWait();
        return true;
    }
              
    /**
     * Exceptions from the runner are logged and reported as false, so callers see failure and not
     * a throw.
     */
    public boolean EnviarOTA(long _vid, String _ota, String _tag) {
        try {
            return RUNNER.SendOTA(_ota, _tag);
        } catch (Exception e) {
            LOG.error("Moviles: Envio de OTA " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Apagar closes the runner's streams to break its blocking read. The call then waits for the
     * task, and an interruption or a failed task ends the process with status 1.
     */
    public void setApagar() { 
        RUNNER.Apagar();
        if (x_call.isPresent()) {
            try {
                x_call.get().get();
            } catch (InterruptedException e1) {
                LOG.error("Fatal Vitual Thread get1 " + e1.getMessage());
                System.exit(1);
            } catch (ExecutionException e2) {
                LOG.error("Fatal Vitual Thread get2 " + e2.getMessage());
                System.exit(1);
            }
        } 
        // Cleared so the next Tarea submits a fresh task instead of treating this one as live.
        x_call = Optional.empty();
    } 
    
}
