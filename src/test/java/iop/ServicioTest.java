/*
 * Drives the running service through its client channel from a test socket. A '$' request returns
 * a token; JSON commands are then sent with every byte rotated left by that token, and answers are
 * read from lines prefixed "$>". The single-character codes A, B, S and P instead reply with a
 * numeric code, which must be sent back inside the JSON. Results are checked in Redis, in the
 * config file and in the frames a connected mobile receives. The reboot and off tests carry higher
 * Order values, so they run after the default-ordered tests, with off last, because it stops the
 * thread started once in Inicio.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Canal de servicios: '$' codificado con el token, 'A' / 'B', 'S' y 'P', reboot y off
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServicioTest extends A_Prueba {
    /**
     * Thread returned by Arrancar. It is kept so the last test can join it and confirm that the
     * program ended.
     */
    static Thread S_IOP;

    @BeforeAll
    static void Inicio() throws Exception {
        S_IOP = Arrancar();
    }

    /**
     * Abre el canal '$' y devuelve el token
     */
    static int Token(C_Movil _cli) throws Exception {
        _cli.Enviar("$".getBytes());
        // The first two characters of the reply line are dropped, and the rest is parsed as JSON
        // with an integer token field.
        return new JSONObject(_cli.Linea().substring(2)).getInt("token");
    }

    /**
     * Envia el comando codificado con el token: cada byte rotado a la izquierda, en dos partes
     */
    static void Codificado(C_Movil _cli, int _token, String _cmd) throws Exception {
        // The newline terminator is appended before encoding, so it is rotated along with the
        // command.
        byte[] y_cmd = (_cmd + "\n").getBytes(StandardCharsets.US_ASCII);
        // Rotates each byte left by _token within 8 bits: & 0xFF stops sign extension on the right
        // shift, and the cast drops bits shifted past bit 7. For token 3, '{' (0x7B) gives 0xD8 |
        // 0x03 = 0xDB. Tokens 0 and 8 leave the bytes unchanged.
        for (int y_i = 0; y_i < y_cmd.length; y_i++)
            y_cmd[y_i] = (byte) ((y_cmd[y_i] << _token) | ((y_cmd[y_i] & 0xFF) >>> (8 - _token)));
        // Passes half the length, rounded down, as the split point between the two parts.
        _cli.Partes(y_cmd, y_cmd.length / 2);
    }

    /**
     * @return La respuesta "$>" al comando
     */
    static String Comando(C_Movil _cli, int _token, String _cmd) throws Exception {
        Codificado(_cli, _token, _cmd);
        // Lines that do not start with "$>" are skipped, so reading continues until an answer line
        // arrives.
        String y_lin = _cli.Linea();
        while (!y_lin.startsWith("$>"))
            y_lin = _cli.Linea();
        return y_lin.substring(2);
    }

    /**
     * Codigo de un caracter: envia el JSON con el code pedido, y _mas, y devuelve la respuesta
     */
    static String Codigo(C_Movil _cli, String _code, String _json, String _mas) throws Exception {
        _cli.Enviar(_code.getBytes());
        // Every non-digit is stripped from the reply, leaving only the digits of the code to send
        // back.
        String y_code = _cli.Linea().replaceAll("\\D", "");
        // _mas follows the JSON's newline in the same write. Callers pass either nothing or a
        // second JSON object.
        _cli.Enviar(("{code:" + y_code + "," + _json + "}\n" + _mas).getBytes());
        StringBuilder y_res = new StringBuilder();
        // Lines are concatenated without separators until the exact line "$bye".
        for (String y_lin = _cli.Linea(); !y_lin.equals("$bye"); y_lin = _cli.Linea())
            y_res.append(y_lin);
        return y_res.toString();
    }

    @Test
    void canalCodificado() throws Exception {
        // y_mov is connected under a different vid from the one added and removed, and it receives
        // the OTA frame at the end.
        try (C_Movil y_cli = new C_Movil(); C_Movil y_mov = Conectado(861234567890302L)) {
            int y_tok = Token(y_cli);
            // Alta, lista and baja are each confirmed against the Redis hash "vid", not only
            // against the answer text.
            assertTrue(Comando(y_cli, y_tok, "{accion:\"alta\",vid:\"861234567890301\"}").contains("Alta VId 861234567890301"));
            assertTrue(REDIS.hexists("vid", "861234567890301"));
            assertTrue(Comando(y_cli, y_tok, "{accion:\"lista\"}").contains("\"861234567890301\""));
            Comando(y_cli, y_tok, "{accion:\"baja\",vid:\"861234567890301\"}");
            assertFalse(REDIS.hexists("vid", "861234567890301"));

            assertEquals("5099", new JSONObject(Comando(y_cli, y_tok, "{accion:\"config\"}")).getString("PUERTO"));
            // The update answer is the resulting configuration, and the new TTL must also be
            // written to the CONFIG file.
            assertEquals("9", new JSONObject(Comando(y_cli, y_tok, "{accion:\"config\",mov:\"update\",param:\"TTL\",val:9}")).getString("TTL"));
            assertTrue(Files.readString(Path.of(CONFIG)).contains("TTL=9"));
            assertEquals("{\"ver\":\"" + Iop.S_Version + "\"}", Comando(y_cli, y_tok, "{accion:\"version\"}"));

            assertTrue(Comando(y_cli, y_tok, "{accion:\"ota\",vid:861234567890302,ota:\"2525810203\"}").contains("Enviado"));
            // Leer(5) yields ten characters, two hex digits per byte, matching the ota string the
            // command carried.
            assertEquals("2525810203", y_mov.Leer(5));
        }
    }

    @Test
    void erroresDelCanal() throws Exception {
        try (C_Movil y_cli = new C_Movil()) {
            int y_tok = Token(y_cli);
            // Each malformed command still gets a "$>" answer. Only the non-JSON one at the end is
            // followed by "$<bye".
            assertTrue(Comando(y_cli, y_tok, "{vid:1}").contains("Corrija falta de <accion>"));
            // An unknown action comes back under acc as the request JSON, re-serialized with a
            // quoted key.
            assertEquals("{\"accion\":\"nada\"}", new JSONObject(Comando(y_cli, y_tok, "{\"accion\":\"nada\"}")).getString("acc"));
            assertTrue(Comando(y_cli, y_tok, "{accion:\"config\",mov:\"update\",param:\"NADA\",val:1}").contains("No fue posible"));
            // No mobile is connected under this vid.
            assertTrue(Comando(y_cli, y_tok, "{accion:\"ota\",vid:861234567890399,ota:\"2525810203\"}").contains("Movil no Enlazado"));
            assertTrue(Comando(y_cli, y_tok, "accion").contains("Sintaxis"));
            assertEquals("$<bye", y_cli.Linea());
        }
    }

    @Test
    void altaYBajaPorCodigo() throws Exception {
        try (C_Movil y_cli = new C_Movil()) {
            // vids mixes a number and a string, and both forms must be added. The trailing
            // {code:0} object goes out in the same write.
            Codigo(y_cli, "A", "vid:861234567890311,vids:[861234567890312,\"861234567890313\"]", "{code:0}\n");
        }
        List<String> y_vids = List.of("861234567890311", "861234567890312", "861234567890313");
        // Checked after the client has closed: all three vids must exist.
        assertEquals(List.of(true, true, true), y_vids.stream().map(V -> REDIS.hexists("vid", V)).toList());
        try (C_Movil y_cli = new C_Movil()) {
            Codigo(y_cli, "B", "vid:861234567890311,vids:[861234567890312]", "{code:0}\n");
        }
        // B removes vid and the listed vids only, so 861234567890313 stays.
        assertEquals(List.of(false, false, true), y_vids.stream().map(V -> REDIS.hexists("vid", V)).toList());
    }

    @Test
    void salidasYPoll() throws Exception {
        try (C_Movil y_cli = new C_Movil(); C_Movil y_mov = Conectado(861234567890320L)) {
            assertTrue(Codigo(y_cli, "S", "vid:861234567890320,output:2,activar:false", "").contains("Enviado"));
            // The expected frame is 25 bytes: the same 15-byte head layout with the vid, followed
            // by the output payload.
            assertEquals("252581001000010861234567890320" + "01444F55542C322C3023", y_mov.Leer(25));
        }
        try (C_Movil y_cli = new C_Movil(); C_Movil y_mov = Conectado(861234567890321L)) {
            assertTrue(Codigo(y_cli, "P", "vid:861234567890321", "").contains("Enviado"));
            assertEquals("252581001000010861234567890321" + "01676F6F676C6523", y_mov.Leer(23));
        }
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void rebootReiniciaTodo() throws Exception {
        // split with limit -1 returns the count of "<En Linea>" occurrences plus one, trailing
        // ones included. It is taken before the reboot so that EsperarLinea can wait relative to
        // it.
        int y_lineas = BITACORA.toString().split("<En Linea>", -1).length;
        try (C_Movil y_cli = new C_Movil(); C_Movil y_mov = Conectado(861234567890330L)) {
            Codificado(y_cli, Token(y_cli), "{accion:\"reboot\"}");
            assertEquals("$<Reboot now...", y_cli.Linea());
            // The reboot also drops the connected mobile.
            assertTrue(y_mov.Cerrado());
        }
        EsperarLinea(y_lineas);
        try (C_Movil y_mov = new C_Movil()) {
            // A fresh login that gets its ACK after the wait shows the service accepts mobiles
            // again.
            assertEquals("252501000F00020861234567890330", y_mov.Trama(Trama(0x25, 0x01, 2, 861234567890330L)).Leer(15));
        }
    }

    @Test
    @Order(Order.DEFAULT + 2)
    void offTerminaElPrograma() throws Exception {
        try (C_Movil y_cli = new C_Movil()) {
            Codificado(y_cli, Token(y_cli), "{accion:\"off\"}");
            assertEquals("$<Apagando!", y_cli.Linea());
        }
        // Waits at most 20 seconds, after which the thread must have ended.
        S_IOP.join(20000);
        assertFalse(S_IOP.isAlive());
    }
}
