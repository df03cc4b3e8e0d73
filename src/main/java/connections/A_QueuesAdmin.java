/*
 * Builds one-line JSON event records for a single device session and offers each to a shared queue
 * passed in at construction. The records cover a frame that failed to convert, a duplicate frame,
 * an error, an OTA result, a reconnection and a disconnection. Every builder clears the reused
 * PAYLOAD buffer and writes the common fields: iop and proto from configuration, z_vid, tipo and
 * the current epoch second. It then adds its own fields and offers the text. A refused offer
 * becomes an Exception. Subclasses fill the z_ fields and TRAMA before calling the builders.
 */
package connections;

import iop.Iop;

import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class A_QueuesAdmin {    
    /**
     * Shared output queue; when offer returns false, the builders throw instead of dropping the
     * record.
     */
    private final AbstractQueue<String> BUFFER;
    private final String IOP;
    private final String PROTO;    
    /**
     * Scratch buffer reused by every builder, so each call overwrites the text of the previous
     * record.
     */
    protected final StringBuilder PAYLOAD = new StringBuilder();
    /**
     * Current raw frame text, kept by the subclass; EncolarError copies it into the payload field.
     */
    protected final StringBuilder TRAMA = new StringBuilder();
    /**
     * Sequence counter; duplicate and error records advance it before writing, so after set(5) the
     * next such record carries consec 6.
     */
    protected AtomicInteger z_consec = new AtomicInteger(0);    
    protected long z_vid;    
    protected String z_ip;
    /**
     * Session start in epoch seconds; EncolarDeconexion subtracts it from the current time to get
     * duracion.
     */
    protected long z_time = 0L;
    /**
     * Session counters reported by EncolarDeconexion as total, duplicados and otas.
     */
    protected int z_total = 0;
    protected int z_dup = 0;
    protected int z_env = 0;
      
    public A_QueuesAdmin(AbstractQueue<String> _buffer) {
        BUFFER = _buffer;
        // Read once here, so a configuration change does not reach an instance that already
        // exists.
        IOP = Iop.CONF.getNombre();
        PROTO = Iop.CONF.getProtocolo();
    }    
    
    /**
     * A null record is not queued. An error record of tipo -2 goes out instead, and false lets the
     * caller log the frame.
     */
    protected boolean Encolar(String _json) throws Exception {
        if (_json == null) {
            EncolarError(-2);
            return false;
        }
        if (!BUFFER.offer(_json)) throw new Exception("\"Saturacion de Buffer\"");
        return true;
    }
      
    /**
     * Records tipo -1 with the OTA outcome. Ota and tag pass through JSONObject.quote, which adds
     * the surrounding quotes and escapes. Mensaje and ip are placed between literal quotes.
     */
    protected void EncolarOta(String _ota, String _tag, String _msg) throws Exception {
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(z_vid).append(",")
            .append("\"tipo\":").append(-1).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"ota\":").append(JSONObject.quote(_ota)).append(",")
            .append("\"tag\":").append(JSONObject.quote(_tag)).append(",")
            .append("\"mensaje\":\"").append(_msg).append("\",")
            .append("\"ip\":\"").append(z_ip).append("\"")
            .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }

    /**
     * Records a repeated frame with the caller's tipo and tango, and increments consec before
     * writing it.
     */
    protected void EncolarDuplicado(int _tipo, int _tan) throws Exception {
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(z_vid).append(",")
            .append("\"tipo\":").append(_tipo).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
            .append("\"tango\":").append(_tan).append(",")
            .append("\"mensaje\":\"duplicado\",")
            .append("\"ip\":\"").append(z_ip).append("\"")
            .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }
    
    /**
     * Records error code _e. The payload field holds TRAMA as it is at call time, so the caller
     * must set TRAMA first.
     */
    protected void EncolarError(int _e) throws Exception {
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(z_vid).append(",")
            .append("\"tipo\":").append(_e).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
            .append("\"payload\":\"").append(TRAMA.toString()).append("\",")
            .append("\"ip\":\"").append(z_ip).append("\"")
            .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }    
    
    /**
     * Records tipo -3 with the new address in ip and the current z_ip in ipprevia, so z_ip must
     * still hold the old address here.
     */
    protected void EncolarReconexion(String _ip) throws Exception {
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(z_vid).append(",")
            .append("\"tipo\":").append(-3).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"ip\":\"").append(_ip).append("\",")
            .append("\"ipprevia\":\"").append(z_ip).append("\"")
            .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
        // Cleared only after a successful offer; R_Runners.Reconexion then stores the new address.
        z_ip = "";
    }
    
    /**
     * Summary record for the end of a session; for example, z_time 1000 and a current time of 1090
     * give duracion 90.
     */
    protected void EncolarDeconexion() throws Exception {
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(z_vid).append(",")
            .append("\"tipo\":").append(-1).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"total\":").append(z_total).append(",")
            .append("\"duracion\":").append(Instant.now().getEpochSecond() - z_time).append(",")
            .append("\"otas\":").append(z_env).append(",")
            .append("\"duplicados\":").append(z_dup).append(",")
            .append("\"ip\":\"").append(z_ip).append("\"")
            .append("}");
        if (!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
        // Reached only when the offer succeeded; a full queue throws first and leaves z_ip
        // unchanged.
        z_ip = "";
    }
              
}
