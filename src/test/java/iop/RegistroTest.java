/*
 * Each test uses its own VId against one IOP started once for the class. The tests check
 * registration, the red list, pending OTA frames and the periodic Redis scan through the socket,
 * the published events and the "vid" hash.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registro en Redis: VId rechazado y Lista Roja, OTA pendiente, revision periodica
 */
class RegistroTest extends A_Prueba {
    static final String OTA = "25258100100001086123456789020001474554";

    @BeforeAll
    static void Inicio() throws Exception {
        Arrancar();
    }

    @Test
    void vidNoRegistradoVaALaListaRoja() throws Exception {
        Alta(861234567890202L, "{}");
        try (C_Movil y_mov = new C_Movil("127.0.0.5")) {
            y_mov.Trama(Trama(0x25, 0x01, 1, 861234567890201L)).Leer(15);
            assertTrue(y_mov.Cerrado());
        }
        try (C_Movil y_mov = new C_Movil("127.0.0.5")) {
            // This VId is registered, but the IP is now on the red list, so the socket is closed
            // without a reply.
            y_mov.Enviar(Trama(0x25, 0x01, 2, 861234567890202L));
            assertTrue(y_mov.Cerrado());
        }
        // Waits 3.5 seconds so the red-list entry, whose timeout comes from the test
        // configuration, has expired before the third try.
        Thread.sleep(3500);
        try (C_Movil y_mov = new C_Movil("127.0.0.5")) {
            assertEquals("252501000F00030861234567890202", y_mov.Trama(Trama(0x25, 0x01, 3, 861234567890202L)).Leer(15));
        }
    }

    @Test
    void otaPendienteSeEnviaAlLogin() throws Exception {
        long y_vid = 861234567890203L;
        Alta(y_vid, new JSONObject().put("ota", OTA).put("tag", "t1").toString());
        try (C_Movil y_mov = new C_Movil()) {
            assertEquals("252501000F00010861234567890203", y_mov.Trama(Trama(0x25, 0x01, 1, y_vid)).Leer(15));
            // The OTA hex string holds two characters per byte, so half its length is the number
            // of frame bytes to read.
            assertEquals(OTA, y_mov.Leer(OTA.length() / 2));
            JSONObject y_ev = Esperar(E -> E.getLong("vid") == y_vid && E.has("ota"));
            assertEquals("Enviado", y_ev.getString("mensaje"));
            assertEquals("t1", y_ev.getString("tag"));
            assertFalse(new JSONObject(REDIS.hget("vid", String.valueOf(y_vid))).has("ota"));
        }
    }

    @Test
    void revisionDeRedisEnviaOtaYDesconectaLaBaja() throws Exception {
        long y_vid = 861234567890204L;
        try (C_Movil y_mov = Conectado(y_vid)) {
            Alta(y_vid, new JSONObject().put("ota", OTA).toString());
            assertEquals(OTA, y_mov.Leer(OTA.length() / 2));
            // A record with no tag yields the event tag "Sin Tag".
            assertEquals("Sin Tag", Esperar(E -> E.getLong("vid") == y_vid && E.has("ota")).getString("tag"));

            REDIS.hdel("vid", String.valueOf(y_vid));
            // readAllBytes returns only once the IOP closes the socket, after the scan finds the
            // VId deleted.
            y_mov.SOC.getInputStream().readAllBytes();
            assertEquals(1, Evento(y_vid, -1).getInt("total"));
        }
        // La revision no bloquea nuevos logins, y el fin de la sesion no vuelve a dar de alta el VId
        Alta(861234567890205L, "{}");
        try (C_Movil y_mov = new C_Movil()) {
            assertEquals("252501000F00010861234567890205", y_mov.Trama(Trama(0x25, 0x01, 1, 861234567890205L)).Leer(15));
        }
        assertFalse(REDIS.hexists("vid", String.valueOf(y_vid)));
    }
}
