/*
 * Replays mobile sessions against the service started once in Inicio, giving each test its own vid
 * so that its records are filtered by that vid. Frames built by Trama go over C_Movil sockets, and
 * the ACKs are compared as hex strings. Stored records are then fetched with Evento or Esperar and
 * checked field by field: tango holds the serial given to Trama, consec the running count, and the
 * -1 record the session totals. Tests cover ACK rules per header and type, split frames,
 * duplicates, bad frames, the saved consecutive, TTL expiry and reconnection.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sesiones de moviles: ACK, eventos, duplicados, tramas erroneas, fin de sesion y reconexion
 */
class SesionTest extends A_Prueba {

    @BeforeAll
    static void Inicio() throws Exception {
        Arrancar();
    }

    @Test
    void ackSegunTipoYEventosEnOrden() throws Exception {
        long y_vid = 861234567890101L;
        Alta(y_vid, "{}");
        // 31 payload values, all zero except the last, which the ACK echoes as its final byte 05.
        int[] y_alarma = new int[31];
        y_alarma[30] = 0x05;
        try (C_Movil y_mov = new C_Movil()) {
            // Each 15-byte ACK (30 hex digits) ends with the frame's serial and the vid.
            assertEquals("252501000F00010861234567890101", y_mov.Trama(Trama(0x25, 0x01, 1, y_vid)).Leer(15));
            y_mov.Trama(Trama(0x25, 0x02, 2, y_vid, 1, 2, 3));
            y_mov.Trama(Trama(0x25, 0x04, 3, y_vid, 0, 9));
            // Sin ACK para 0x02 ni 0x04 en 0x25: lo siguiente es el ACK del Heartbeat
            assertEquals("252503000F00040861234567890101", y_mov.Trama(Trama(0x25, 0x03, 4, y_vid)).Leer(15));
            assertEquals("25251400100005086123456789010105", y_mov.Trama(Trama(0x25, 0x14, 5, y_vid, y_alarma)).Leer(16));
        }
        // Records carry consec 1 to 5 in the order the frames were sent, including the frames that
        // got no ACK.
        int[] y_tipos = {0x01, 0x02, 0x04, 0x03, 0x14};
        for (int y_i = 0; y_i < y_tipos.length; y_i++)
            assertEquals(y_i + 1, Evento(y_vid, y_tipos[y_i]).getInt("consec"));

        y_vid = 861234567890102L;
        Alta(y_vid, "{}");
        try (C_Movil y_mov = new C_Movil()) {
            assertEquals("272701000F00010861234567890102", y_mov.Trama(Trama(0x27, 0x01, 1, y_vid)).Leer(15));
            // Under header 0x27 nothing is read after the 0x14 frame. The next 16 bytes must be
            // the ACK of 0x04, which ends with its payload byte 09.
            y_mov.Trama(Trama(0x27, 0x14, 2, y_vid, 0, 9));
            assertEquals("27270400100003086123456789010209", y_mov.Trama(Trama(0x27, 0x04, 3, y_vid, 0, 9)).Leer(16));
        }
        JSONObject y_ev = Evento(y_vid, 0x14);
        // The stored payload is the whole frame in hex, not just its data bytes.
        assertEquals("2727140011000208612345678901020009", y_ev.getString("payload"));
        assertEquals("127.0.0.1", y_ev.getString("ip"));
    }

    @Test
    void tramasEnPartesYVidDeUnDigito() throws Exception {
        long y_vid = 861234567890108L;
        Alta(y_vid, "{}");
        // The login and data frames are each sent in two pieces, split at byte 8 and byte 10
        // respectively.
        byte[] y_log = Trama(0x25, 0x01, 1, y_vid);
        byte[] y_tra = Trama(0x25, 0x03, 2, y_vid, 1, 2);
        try (C_Movil y_mov = new C_Movil()) {
            assertEquals("252501000F00010861234567890108", y_mov.Partes(y_log, 8).Leer(15));
            assertEquals("252503000F00020861234567890108", y_mov.Partes(y_tra, 10).Leer(15));
        }
        // A payload equal to the whole frame shows that the pieces were joined.
        assertEquals(Hex(y_tra), Evento(y_vid, 0x03).getString("payload"));
        // A one-digit vid is zero-padded to 15 digits in the ACK.
        try (C_Movil y_mov = Conectado(7)) {
            assertEquals("252503000F00020000000000000007", y_mov.Trama(Trama(0x25, 0x03, 2, 7)).Leer(15));
        }
    }

    @Test
    void duplicadoPorChecksumYSerial() throws Exception {
        long y_vid = 861234567890103L;
        Alta(y_vid, "{}");
        byte[] y_tra = Trama(0x25, 0x02, 5, y_vid, 0x10);
        try (C_Movil y_mov = new C_Movil()) {
            y_mov.Trama(Trama(0x25, 0x01, 1, y_vid)).Trama(y_tra).Trama(y_tra);
            // Mismo serial con otro checksum, y mismo checksum con otro serial: no son duplicados
            y_mov.Trama(Trama(0x25, 0x02, 5, y_vid, 0x11)).Trama(Trama(0x25, 0x02, 6, y_vid, 0x0F));
        }
        // The record with a mensaje field reports the repeated serial 5.
        assertEquals(5, Esperar(E -> E.getLong("vid") == y_vid && E.has("mensaje")).getInt("tango"));
        // Four data frames give only three 0x02 records: serial 5 twice (with different payloads)
        // and serial 6. The exact repeat is counted once in duplicados.
        assertEquals(5, Evento(y_vid, 0x02).getInt("tango"));
        assertEquals(5, Evento(y_vid, 0x02).getInt("tango"));
        assertEquals(6, Evento(y_vid, 0x02).getInt("tango"));
        assertEquals(1, Evento(y_vid, -1).getInt("duplicados"));
    }

    @Test
    void tramaErroneaCierraLaSesion() throws Exception {
        long y_vid = 861234567890104L;
        try (C_Movil y_mov = Conectado(y_vid)) {
            // This frame's vid differs from the session's login, which ends the session.
            y_mov.Enviar(Trama(0x25, 0x02, 2, 861234567890199L));
            assertTrue(y_mov.Cerrado());
        }
        // The -3 record is filed under the session's vid but holds the offending frame.
        assertEquals("252502000F00020861234567890199", Evento(y_vid, -3).getString("payload"));
        try (C_Movil y_mov = new C_Movil()) {
            y_mov.Trama(Trama(0x25, 0x01, 3, y_vid)).Leer(15);
            // A four-byte fragment also closes the session, and its record keeps only the first
            // two bytes.
            y_mov.Enviar(new byte[] {0x25, 0x26, 0x02, 0x00});
            assertTrue(y_mov.Cerrado());
        }
        assertEquals("2526", Evento(y_vid, -3).getString("payload"));
        // Basura antes del header: se recupera el header y la trama se toma
        try (C_Movil y_mov = new C_Movil()) {
            byte[] y_tra = Trama(0x25, 0x02, 5, y_vid, 1);
            // A single 0xFF byte precedes an otherwise valid frame.
            y_mov.Trama(Trama(0x25, 0x01, 4, y_vid)).Trama(ByteBuffer.allocate(y_tra.length + 1).put((byte) 0xFF).put(y_tra).array());
        }
        assertEquals(5, Evento(y_vid, 0x02).getInt("tango"));
    }

    @Test
    void finDeSesionGuardaElConsecutivo() throws Exception {
        long y_vid = 861234567890105L;
        Alta(y_vid, "{}");
        try (C_Movil y_mov = new C_Movil()) {
            y_mov.Trama(Trama(0x25, 0x01, 1, y_vid)).Trama(Trama(0x25, 0x02, 2, y_vid, 1));
        }
        JSONObject y_fin = Evento(y_vid, -1);
        // total counts both frames, the login included.
        assertEquals(2, y_fin.getInt("total"));
        assertEquals(0, y_fin.getInt("otas"));
        assertEquals(0, y_fin.getInt("duplicados"));
        assertTrue(y_fin.getLong("duracion") >= 0);
        // Waits until the end of the session has written consec into the vid entry in Redis,
        // before reconnecting.
        Hasta(() -> REDIS.hget("vid", String.valueOf(y_vid)).contains("consec"));
        try (C_Movil y_mov = new C_Movil()) {
            y_mov.Trama(Trama(0x25, 0x01, 3, y_vid));
            // The new session's login gets consec 3, continuing from the saved count.
            assertEquals(3, Esperar(E -> E.getLong("vid") == y_vid && E.optInt("tango") == 3).getInt("consec"));
        }
    }

    @Test
    void ttlSinTramasTerminaLaSesion() throws Exception {
        long y_vid = 861234567890106L;
        // No frames follow the login, so the session must end by TTL with one frame counted and
        // the socket closed.
        try (C_Movil y_mov = Conectado(y_vid)) {
            assertEquals(1, Evento(y_vid, -1).getInt("total"));
            assertTrue(y_mov.Cerrado());
        }
    }

    @Test
    void reconexionSigueEnElNuevoSocket() throws Exception {
        long y_vid = 861234567890107L;
        Alta(y_vid, "{}");
        try (C_Movil y_ant = new C_Movil(); C_Movil y_nvo = new C_Movil("127.0.0.2")) {
            y_ant.Trama(Trama(0x25, 0x01, 1, y_vid)).Leer(15);
            // The login on the new socket is ACKed while the old socket is still open.
            assertEquals("252501000F00020861234567890107", y_nvo.Trama(Trama(0x25, 0x01, 2, y_vid)).Leer(15));
            JSONObject y_ev = Esperar(E -> E.getLong("vid") == y_vid && E.has("ipprevia"));
            assertEquals("127.0.0.2", y_ev.getString("ip"));
            assertEquals("127.0.0.1", y_ev.getString("ipprevia"));
            // The old socket is closed once the vid moves to the new one.
            assertTrue(y_ant.Cerrado());
            y_nvo.Trama(Trama(0x25, 0x02, 3, y_vid, 1));
            // Frames sent on the new socket are still recorded.
            assertEquals(3, Evento(y_vid, 0x02).getInt("tango"));
        }
    }
}
