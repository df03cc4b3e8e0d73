/*
 * Holds one C_Moviles per device id and routes handshakes, OTA requests, ban checks and shutdown
 * to them. An entry is created the first time the I_RedisVID lookup for that id returns ok.
 * setHandShake has two paths. A handshake carrying "code" goes to a C_Servicio on a new virtual
 * thread. Any other handshake registers the device, starts or resumes its session through Tarea
 * and then delivers a pending OTA from the stored record. ScanRedis re-reads every known id, stops
 * sessions whose record is no longer ok and forwards pending OTAs. The map is only read or changed
 * inside synchronized methods.
 */
package connections;

import database.I_RedisVID;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.AbstractQueue;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

import process.C_Servicio;

public final class C_Contenedor implements AutoCloseable {
    private final Logger LOG = C_Logger.getLogger(C_Contenedor.class);    
    /**
     * Budget of concurrent sessions shared by every C_Moviles; a session task decrements it when
     * it starts and increments it when it ends.
     */
    private final AtomicInteger MAX_RUNN = new AtomicInteger(3000);
    /**
     * Entries are added by AltaMovil and never removed by this class, so an id keeps its C_Moviles
     * and runner across sessions.
     */
    private final Map<Long, C_Moviles> MOVILES = new TreeMap<>();
    private final AbstractQueue<String> BUFFER;
    private final I_RedisVID REDIS;
    /**
     * Runs one session task per connected device on its own virtual thread.
     */
    private final ExecutorService MOVIL_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Seconds of read inactivity allowed on a device socket; setHandShake converts it to
     * milliseconds.
     */
    private final int TTL;
    
    public C_Contenedor(AbstractQueue<String> _buffer, I_RedisVID _red) {
        BUFFER = _buffer;
        REDIS = _red;
        TTL = Iop.CONF.getTTL("TTL");
        LOG.info("Tiempo para Lista Roja IPs por VID dado de Baja a " + Iop.CONF.getRojaTimeOut() + " seg.");
        LOG.info("Segundos del Inicial TTL a " + Iop.CONF.getTTL("TTL"));
    }

    /**
     * Returns the stored record for the id and creates the map entry only when the record says ok.
     * Any exception becomes {"ok":false}, which callers treat as a rejected id.
     */
    private JSONObject AltaMovil(long _vid) {
        try {
            JSONObject y_alta = REDIS.getVId(_vid);
            if (!y_alta.getBoolean("ok")) return y_alta;
            if (!MOVILES.containsKey(_vid))
                MOVILES.put(_vid, new C_Moviles(MOVIL_EXECUTOR, BUFFER, MAX_RUNN, this::UpdateMovil));
            return y_alta;
        } catch (Exception e) {
            LOG.error("Alta Movil Interrumpida por " + e.getMessage());
            return new JSONObject().put("ok", false);
        }
    }
    
    /**
     * Not synchronized: a runner ends with this call while ScanRedis holds the lock waiting for it.
     */
    private boolean UpdateMovil(long _vid, JSONObject _reg) {
        try {
            return REDIS.setVId(_vid, _reg);
        } catch (Exception e) {
            LOG.error("Alta Movil Interrumpida por " + e.getMessage());
            return false;
        }
    }    
    
    /**
     * Holding the container lock for the whole scan blocks handshakes and OTA calls until every id
     * has been checked.
     */
    public synchronized void ScanRedis() {
        MOVILES.forEach((V, M) -> {
            JSONObject y_mus = AltaMovil(V);
            // setApagar blocks until that device's session task has finished, which is why
            // UpdateMovil must not need this lock.
            if (!y_mus.getBoolean("ok"))
                M.setApagar();                
            else if (y_mus.has("ota")) {
                if (y_mus.has("tag")) {
                    M.EnviarOTA(V, y_mus.getString("ota"), y_mus.getString("tag"));
                    y_mus.remove("tag");                
                } else M.EnviarOTA(V, y_mus.getString("ota"), "Sin Tag");
                y_mus.remove("ota");
            }
        });
    }
       
    /**
     * Any exception closes the socket and is rethrown with the original message appended.
     */
    public synchronized void setHandShake(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, JSONObject _handshake) throws Exception {
        try {
            if (_handshake.has("code")) {
                //60000 1 minuto / 300000 5 minutos / 600000 10 minutos
                _soc.setSoTimeout(300000);
                // The service session runs on its own thread, so this method returns without
                // registering any device.
                Thread.startVirtualThread(() -> { 
                    (new C_Servicio(_soc, _entt, _salt, this)).Servicio(_handshake.getInt("code")); 
                });
                return;
            }
            // For example, TTL 120 gives a 120000 ms read timeout.
            _soc.setSoTimeout(TTL * 1000);
            // Drops the first character of InetAddress.toString(), which is "/" when no host name
            // is attached, so "/a.b.c.d" becomes "a.b.c.d".
            String y_ip = _soc.getInetAddress().toString().substring(1);              
            JSONObject y_alta = AltaMovil(_handshake.getLong("vid"));
            
            // A rejected id records a ban for this address and id, then closes the connection.
            if (!y_alta.getBoolean("ok")) { 
                LOG.info("VID Rechazada por Baja " + _handshake.getLong("vid"));
                setRechazados(y_ip, _handshake.getLong("vid"));
                CerrarSocket(_soc, _entt, _salt);
                return; 
            }        
            // The stored consec and csum let the session resume its sequence; both default to 0
            // when the record lacks them.
            if (!MOVILES.get(_handshake.getLong("vid")).Tarea(
                                                                _soc,
                                                                _entt,
                                                                _salt,
                                                                y_ip,
                                                                (y_alta.has("consec") ? y_alta.getInt("consec") :0),
                                                                (y_alta.has("csum") ? y_alta.getInt("csum") :0) ,
                                                                _handshake
                                                            )) {
                // Tarea returns false only when the shared session budget is used up.
                LOG.error("ADVERTENCIA ** Se ha llegado al limite de 3000 Hilos (executor)");
                CerrarSocket(_soc, _entt, _salt);
                return; 
            }
            //OTA Pendientes que quedaron en Suspenso por Dispositivo desconectado, al conectarse intentara enviar la OTA
            if (y_alta.has("ota")) {              
                if (y_alta.has("tag")) {
                    // When EnviarOTA returns true, fail is set to the OTA text. The ota and tag
                    // keys are then removed, and the changed record is written back through
                    // UpdateMovil.
                    if (EnviarOTA(_handshake.getLong("vid"), y_alta.getString("ota"), y_alta.getString("tag"))) y_alta.put("fail", y_alta.getString("ota"));
                    y_alta.remove("tag");                
                } else if (EnviarOTA(_handshake.getLong("vid"), y_alta.getString("ota"), "Sin Tag")) y_alta.put("fail", y_alta.getString("ota"));
                y_alta.remove("ota");
                UpdateMovil(_handshake.getLong("vid"), y_alta);
            }
        } catch (Exception e) {     
            CerrarSocket(_soc, _entt, _salt);
            throw new Exception("HandShake Fallos de proceso: " + e.getMessage());            
        }                 
    }
    
    /**
     * The socket close has its own try, so a failure closing a stream still lets the socket close.
     * If _entt.close throws, _salt.close is skipped.
     */
    private void CerrarSocket(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt) {
        try { _entt.close();  _salt.close(); } catch (IOException e) {LOG.error("Confusion en el cierre de Stream..."); }
        try { _soc.close(); } catch (IOException e) { LOG.error("Confusion en el cierre de Socket..."); }
    }
                    
    public synchronized void setRechazados(String _ip, long _vid) {
        try {
            REDIS.setBaneo(_ip, _vid);
        } catch (Exception e) {
            LOG.error("No se pudo registrar la IP Baneada " + _ip);
        }
    }
    
    /**
     * Returns 0 when the lookup fails, the same value a caller would get for an address with no
     * ban count.
     */
    public synchronized int getRechazados(String _ip) {
        try {
            return REDIS.getBaneo(_ip);
        } catch (Exception e) {
            LOG.error("No se pudo Verificsar si la IP esta Baneada " + _ip);
            return 0;
        }
    }    
    
    /**
     * Returns false for an id that has never been registered.
     */
    public synchronized boolean EnviarOTA(long _vid, String _ota, String _tag) {
        if (MOVILES.containsKey(_vid)) return MOVILES.get(_vid).EnviarOTA(_vid, _ota, _tag);
        return false;
    }        
    
    @Override
    public synchronized void close() {
        // The static flag ends the read loops of all runners. Each setApagar then waits for its
        // session, and shutdown finally stops new submissions.
        R_Runners.S_FINAL = true;
        MOVILES.forEach((V, M) -> M.setApagar());
        MOVIL_EXECUTOR.shutdown();
    }
    
}
