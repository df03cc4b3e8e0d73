/*
 * Runs one device session's read loop and turns each frame into queue records. Proceder resets the
 * session state, initializes the protocol reader and JSON builder, and handles the handshake
 * frame. It then keeps reading frames through PROTO.getTramas and dispatching on the result code
 * until a disconnecting code, an exception or S_FINAL. Reconexion, called from another thread,
 * swaps in a new socket mid-session. It closes the old streams, sets x_coli and hands the new
 * first result through COLIX, which the loop collects in Colision. Apagar closes the streams from
 * outside. The finally block always attempts a disconnection record.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import protocol.C_ProtocoloJSON;
import protocol.C_ProtocoloTOPFLY;
import protocol.C_ProtocoloTOPFLY_IO;

public final class R_Runners extends A_QueuesAdmin {    
    private final Logger LOG = C_Logger.getLogger(R_Runners.class);                          
    /**
     * Static, so one assignment by C_Contenedor.close reaches every runner.
     */
    public static volatile boolean S_FINAL;
    /**
     * Hand-off with no capacity: an offer succeeds only while the loop is polling in Colision.
     */
    private final BlockingQueue<Integer> COLIX = new SynchronousQueue<>();
    private final C_ProtocoloTOPFLY_IO PROTO;
    private final C_ProtocoloJSON JSON;    
    private final int TERR;
    private volatile boolean x_apagar = false;
    private volatile boolean x_coli = false;
    /**
     * Result code of the latest frame: -5, -4, -3 and -2 are handled specially, and any other
     * value is a normal frame.
     */
    private volatile int x_res = 0;
    /**
     * True only while the loop runs; it gates SendOTA and Reconexion, and C_Moviles waits on it
     * after submitting.
     */
    private volatile boolean x_run = false;
    private Socket x_soc;      
    
    public R_Runners(AbstractQueue<String> _buffer) {
        super(_buffer);
        TERR = Iop.CONF.getMonitorError();        
        PROTO = new C_ProtocoloTOPFLY_IO();     
        JSON = new C_ProtocoloJSON(Iop.CONF.getNombre(), Iop.CONF.getProtocolo());
    }
    
    public void Proceder(long _vid, int _proto, Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, 
            String _ip, int _tipo, int _tango, int _csum, String _trama, int _consec, int _csumprevio) {
        z_vid = _vid;
        z_ip = _ip;
        z_consec.set(_consec);
        z_time = Instant.now().getEpochSecond();
        z_total = 0; z_env = 0; z_dup = 0;
        x_apagar = false;
        x_coli = false;
        x_soc = _soc;        
        // The JSON builder receives this same z_consec object, not a copy of its value.
        JSON.Inicializa(_vid, _proto, z_consec, C_ProtocoloTOPFLY.getHaveGNSS(_proto), _ip);
        // The code for the handshake frame is dispatched in the first pass before any further
        // read.
        x_res = PROTO.Iniciar(_vid, _proto, _entt, _salt, _tipo, _tango, _csum, _csumprevio);            
        if (!TRAMA.isEmpty()) TRAMA.setLength(0);
        TRAMA.append(_trama);
        x_run = true;
        LOG.info(_ip + " -> " + _vid + " -> On Line...");
            try {
                do {       
                    // Checked before the switch, so a reconnection's result replaces x_res for
                    // this pass.
                    boolean y_off = x_coli ? Colision() : false; //Marca la Colision sin romper el ciclo do-while, al regresar completa el Switch
                    switch (x_res) {
                        case -5: y_off = true; //TTL Expiro
                            LOG.info ("Cliente: " + z_ip + " del Vid: " +  z_vid + " Inactivo en Time Out (TTL Expiro)");
                            break;                        
                        case -4: z_dup++;
                            super.EncolarDuplicado(JSON.setTipo(PROTO.getTipo()), PROTO.getTango());
                            LOG.info("Vid: " +  z_vid + " Trama Duplicada: " + TRAMA);
                            break;
                        case -3: super.EncolarError(-3);
                            y_off = true; //Deconectar
                            LOG.info("Trama Erronea: ".concat(String.valueOf(TERR)).concat(": ").concat(TRAMA.toString()));
                            break;
                        case -2: y_off = true; //Se perdio comunicacion
                            break;
                        default:
                            // Encolar returns false only for a null conversion, after queuing an
                            // error record of tipo -2.
                            if (!super.Encolar(JSON.getJSON(PROTO.getTipo(), PROTO.getTango(), TRAMA.toString())))
                                LOG.error("Trama Irregular: " + TRAMA.toString());
                            break;
                    }
                    // Returning here still runs the finally block; the ending frame is not counted
                    // in z_total.
                    if (y_off) return;  
                    z_total++;
                    x_res = PROTO.getTramas(TRAMA);
                } while (!S_FINAL || !x_run);      
            } catch (Exception e2) { 
                LOG.error(z_vid + " Run IO desconexion " + z_ip +" : " + e2.getMessage());   
            } finally {
                // Cleared first, so Reconexion and SendOTA refuse the session while it is being
                // torn down.
                x_run = false;
                try {
                    if (!x_apagar) CierraStreams(); //Apagar ya fue llamado, evitar duplicidad
                    super.EncolarDeconexion();
                } catch (Exception e3) {
                    LOG.error(this.getClass().getName() + " Secuencia de conexion " + e3.getMessage());
                }                     
                LOG.info("Cliente " + z_ip + " del Vid: " + z_vid + " se Desconecto");
            }                 
    }
    
    public int getConsec() {
        return z_consec.get();
    }
    
    public int getCSum() {
        return PROTO.getCSum();
    }

    public boolean getOnLine() {
        return x_run;
    }
            
    /**
     * Runs on the handshake thread while the loop may be blocked reading the old socket.
     */
    public void Reconexion(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _tipo, int _tango, int _cks, String _trama) {
        // Too late if the loop has already ended; the new socket is closed and the device connects
        // again.
        if (!x_run) {
            LOG.info("VId: " +  z_vid + " Reconexion Fallida (thread termino antes de actuar) " + z_ip + " --> " + _ip);
            try { _soc.close(); } catch (Exception e) { LOG.error("ReConexion {}", e.getMessage()); }
            return;
        }
        try {
            LOG.info("VId: " +  z_vid + " Reconexion IP change: " + z_ip + " --> " + _ip);            
            // Written before z_ip changes, so ipprevia holds the old address.
            super.EncolarReconexion(_ip);  
            // Set before the old streams close, so the loop's next pass waits in Colision for the
            // new result and does not end the session.
            x_coli = true;//runnig colision i/o
            CierraStreams();
            x_soc = _soc;
            z_ip = _ip;
            if (!TRAMA.isEmpty()) TRAMA.setLength(0);
            TRAMA.append(_trama);
            // Waits at most 2 seconds for the loop to take the result; the outcome of offer is not
            // checked.
            COLIX.offer(PROTO.Reactivar(_entt, _salt, _tipo, _tango, _cks), 2, TimeUnit.SECONDS); //Retorno colision
        } catch (Exception e) {
            try {CierraStreams();} catch (Exception e1) { LOG.error("Notificacion de OTA no enviado por saturacion de Buffer"); }                
            LOG.error("ReConexion {}", e.getMessage());
        }
    }
    
    /**
     * Rejects the request when no session is running or the OTA is null or shorter than 5
     * characters after trimming, for example "ab12". Otherwise it records either "Enviado" or "NO
     * Enviado", and only a sent OTA adds to z_env.
     */
    public boolean SendOTA(String _ota, String _tag) throws Exception {
        if (!x_run) return false;
        if (_ota == null) return false;
        if (_ota.trim().length() < 5) return false;
        if (PROTO.setEnviaOTA(_ota.trim())) {
            super.EncolarOta(_ota, _tag, "Enviado");
            z_env++;
            return true;
        }
        else super.EncolarOta(_ota, _tag, "NO Enviado");
        return false;
    }
    
    /**
     * x_apagar tells the finally block the streams are already closed; if closing throws, x_run is
     * cleared directly.
     */
    public void Apagar() { //Cierre de Streams, se rompe el ciclo de lectura del socket queda en NILL todo
        x_apagar = true;
        try {
            CierraStreams();
        } catch (Exception e) {
            x_run = false;
        }
    }
    
    /**
     * Synchronized because the loop thread, Apagar and Reconexion can all close at the same time.
     * The protocol streams close before the socket, and a null socket means no session has started
     * yet.
     */
    private synchronized void CierraStreams() throws Exception {
        try {
            PROTO.Cerrar();
        } catch (Exception e) { LOG.error("IOstream Close {}", e.getMessage()); }
        if (x_soc == null) return; //redis puede mandar Cierre de Streams (secuencia) sin estar disponibles todavia        
        if (x_soc.isClosed()) return; //De golpe por si acaso no brinca error por cerrar un socket ya cerrado      
        else x_soc.close();
    }         
    
    /**
     * Polls in 1-second steps until a result arrives and returns true when S_FINAL is set while
     * waiting. Otherwise it adopts the result and clears x_coli.
     */
    private boolean Colision() throws InterruptedException  {
        Integer y_res;
        for (y_res = COLIX.poll(1, TimeUnit.SECONDS); y_res == null; y_res = COLIX.poll(1, TimeUnit.SECONDS)) {
            if (S_FINAL) return true;
        }
        x_res = y_res;
        x_coli = false;
        return false;
    }
    
}
