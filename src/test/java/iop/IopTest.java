/*
 * Runs in the order set by @Order. First, an IOP started against an unreachable RabbitMQ port must
 * end its main thread on its own. Then a normal start must answer a TOPFLY login and publish it as
 * an event.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IopTest extends A_Prueba {

    @Test
    @Order(1)
    void sinRabbitMQTerminaSolo() throws Exception {
        Thread y_iop = Arrancar("RABBIT_PUERTO", "1", false);
        y_iop.join(20000);
        assertFalse(y_iop.isAlive());
    }

    @Test
    @Order(2)
    void enLineaTomaElLogin() throws Exception {
        Arrancar();
        Alta(861234567890123L, "{}");
        try (C_Movil y_mov = new C_Movil()) {
            y_mov.Enviar(Trama(0x25, 0x01, 7, 861234567890123L));
            // The 15-byte reply, read back as hex, equals the login frame itself.
            assertEquals("252501000F00070861234567890123", y_mov.Leer(15));
            JSONObject y_ev = Evento(861234567890123L, 1);
            assertEquals("252501000F00070861234567890123", y_ev.getString("payload"));
            assertEquals("IOP-PRUEBA", y_ev.getString("iop"));
            assertEquals(7, y_ev.getInt("tango"));
        }
    }
}
