package protocol;

import java.util.List;

/**
 * Reglas del protocolo TOPFLY por header (0x25 o 0x27)
 */
public final class C_ProtocoloTOPFLY {

    /**
     * @param _header Header de la trama
     * @return Tipos de trama que se responden con el ACK de 15 bytes (Login y Heartbeat)
     */
    public static List<Integer> getNeedACK(int _header) {
        // Any other header gets an empty, immutable list, so none of its frames is acknowledged.
        if (_header == 0x25 || _header == 0x27)
            return List.of(0x01, 0x03);
        return List.of();
    }

    /**
     * @param _header Header de la trama
     * @return true si las tramas del header llevan posicion GNSS
     */
    public static boolean getHaveGNSS(int _header) {
        // Uses the same header set as getNeedACK.
        return _header == 0x25 || _header == 0x27;
    }
}
