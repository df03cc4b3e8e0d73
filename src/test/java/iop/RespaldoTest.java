/*
 * Checks what happens to events leaving the buffer: a UDP copy to port 5098, the WatchDog log
 * line, and the backup in the Redis hash "backup" while RabbitMQ is stopped. Backed-up events are
 * replayed once RabbitMQ starts again.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Salidas del Buffer: copia UDP, WatchDog, y respaldo en Redis sin RabbitMQ
 */
class RespaldoTest extends A_Prueba {

    @BeforeAll
    static void Inicio() throws Exception {
        Arrancar();
    }

    static void Rabbit(String _accion) throws Exception {
        // Stops or starts the RabbitMQ application through rabbitmqctl, which must be on the PATH;
        // a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("rabbitmqctl", "-q", _accion).inheritIO().start().waitFor());
    }

    @Test
    void copiaUDPDeCadaEvento() throws Exception {
        long y_vid = 861234567890401L;
        try (DatagramSocket y_udp = new DatagramSocket(5098, InetAddress.getLoopbackAddress()); C_Movil y_mov = Conectado(y_vid)) {
            y_udp.setSoTimeout(10000);
            JSONObject y_mq = Evento(y_vid, 1);
            DatagramPacket y_dat = new DatagramPacket(new byte[2048], 2048);
            // Datagrams of earlier events may already be waiting, so packets are read until one
            // matches the RabbitMQ event. The 10-second timeout fails the test if none does.
            do {
                y_udp.receive(y_dat);
            } while (!new JSONObject(new String(y_dat.getData(), 0, y_dat.getLength(), StandardCharsets.UTF_8)).similar(y_mq));
        }
    }

    @Test
    void watchDogCuentaPorPeriodo() throws Exception {
        long y_vid = 861234567890402L;
        int y_desde = BITACORA.length();
        try (C_Movil y_mov = Conectado(y_vid)) {
            Evento(y_vid, 1);
        }
        // The pattern needs a nonzero count over a 2-second period, so it relies on WATCHDOG being
        // 2 in the test configuration.
        Pattern y_cuenta = Pattern.compile("WatchDog: [1-9]\\d* eventos en 2 seg\\. Total: [1-9]");
        Hasta(() -> y_cuenta.matcher(BITACORA.substring(y_desde)).find());
    }

    @Test
    void respaldoEnRedisSinRabbitMQ() throws Exception {
        long y_vid = 861234567890403L;
        try (C_Movil y_mov = Conectado(y_vid)) {
            Evento(y_vid, 1);
            Rabbit("stop_app");
            y_mov.Trama(Trama(0x25, 0x02, 2, y_vid, 1));
            // With RabbitMQ stopped, the data frame's event lands in the hash instead of the
            // queue.
            Hasta(() -> REDIS.hlen("backup") == 1);
            try (C_Movil y_otro = new C_Movil()) {
                // While the publisher is down, new connections are closed at once.
                assertTrue(y_otro.Cerrado());
            }
            // El runner termina con la siguiente trama que lee; su resumen se agrega al respaldo
            y_mov.Trama(Trama(0x25, 0x02, 3, y_vid, 1));
            assertTrue(y_mov.Cerrado());
            Hasta(() -> REDIS.hlen("backup") == 2);
        } finally {
            Rabbit("start_app");
        }
        // After the restart, the backed-up data frame (serial 2) and the session summary with
        // total 2 are published, and the hash is emptied.
        assertEquals(2, Evento(y_vid, 2).getInt("tango"));
        assertEquals(2, Evento(y_vid, -1).getInt("total"));
        assertEquals(0, REDIS.hlen("backup"));
    }

    @Test
    void sinRedisElRespaldoQuedaEnMemoria() throws Exception {
        long y_vid = 861234567890404L;
        try (C_Movil y_mov = Conectado(y_vid)) {
            Evento(y_vid, 1);
            int y_desde = BITACORA.length();
            // Redis rechaza toda escritura
            REDIS.configSet("maxmemory", "1");
            Rabbit("stop_app");
            y_mov.Trama(Trama(0x25, 0x02, 2, y_vid, 1));
            // The failed Redis write is seen only through this log line, since nothing reaches the
            // hash.
            Hasta(() -> BITACORA.indexOf("Error de Buffer Backup", y_desde) >= 0);
        } finally {
            // Puts maxmemory back to 0 and restarts RabbitMQ, so later tests find both working.
            REDIS.configSet("maxmemory", "0");
            Rabbit("start_app");
        }
        assertEquals(2, Evento(y_vid, 2).getInt("tango"));
    }
}
