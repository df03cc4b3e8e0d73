package protocol;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Convierte las tramas de una sesion en eventos JSON, al estilo de A_QueuesAdmin
 */
public final class C_ProtocoloJSON {
    /**
     * Reused by every getJSON call, so calls on one instance must not overlap.
     */
    private final StringBuilder PAYLOAD = new StringBuilder();
    private final String IOP;
    private final String PROTO;
    private AtomicInteger x_consec;
    private long x_vid;
    private String x_ip;

    public C_ProtocoloJSON(String _iop, String _proto) {
        IOP = _iop;
        PROTO = _proto;
    }

    /**
     * Datos de la sesion
     * @param _vid VId del movil
     * @param _header Header de la trama
     * @param _consec Consecutivo compartido de la sesion
     * @param _gnss Tramas con posicion GNSS (no cambia el evento)
     * @param _ip IP del movil
     */
    public void Inicializa(long _vid, int _header, AtomicInteger _consec, boolean _gnss, String _ip) {
        x_vid = _vid;
        // Shared counter, so every event of the session takes the next value.
        x_consec = _consec;
        x_ip = _ip;
    }

    /**
     * @param _tipo Tipo de la trama (byte con signo)
     * @return Tipo del evento sin signo
     */
    public int setTipo(int _tipo) {
        // Example: the byte 0x81 read as -127 gives 129.
        return _tipo & 0xFF;
    }

    /**
     * @return Evento JSON de la trama, null si la trama esta vacia
     */
    public String getJSON(int _tipo, int _tango, String _trama) {
        // Empty frames return null and do not use up a consecutive number.
        if (_trama == null || _trama.isEmpty())
            return null;

        PAYLOAD.setLength(0);
        // consec is incremented only here, once per non-empty frame. iux_time is in epoch seconds.
        return PAYLOAD
            .append("{")
            .append("\"iop\":\"").append(IOP).append("\",")
            .append("\"proto\":\"").append(PROTO).append("\",")
            .append("\"vid\":").append(x_vid).append(",")
            .append("\"tipo\":").append(setTipo(_tipo)).append(",")
            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
            .append("\"consec\":").append(x_consec.incrementAndGet()).append(",")
            .append("\"tango\":").append(_tango).append(",")
            .append("\"payload\":\"").append(_trama).append("\",")
            .append("\"ip\":\"").append(x_ip).append("\"")
            .append("}")
            .toString();
    }
}
