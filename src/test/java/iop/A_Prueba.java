package iop;

import static org.junit.jupiter.api.Assertions.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

import redis.clients.jedis.RedisClient;

/**
 * Base de las pruebas: arranca el IOP como Iop.main con la configuracion de prueba, junta los
 * eventos de la cola de RabbitMQ y la bitacora, y hace de movil TOPFLY por TCP.
 */
abstract class A_Prueba {
    /**
     * Holds everything written to System.err. It is never cleared, so searches start from a saved
     * length or count.
     */
    static final StringBuffer BITACORA = new StringBuffer();
    static final List<JSONObject> EVENTOS = new CopyOnWriteArrayList<>();
    static final RedisClient REDIS = RedisClient.create("localhost", 6379);
    static final String CONFIG = "target/prueba.properties";
    static final int PUERTO = 5099;

    static {
        PrintStream y_err = System.err;
        // Copies System.err byte by byte, so the logger must write there for log checks to work.
        // Each byte becomes one char, so only ASCII text matches reliably.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int _b) {
                y_err.write(_b);
                BITACORA.append((char) _b);
            }
        }, true));
    }

    /**
     * Limpia Redis y la cola, y arranca el IOP en un hilo; espera "<En Linea>" si _linea
     * @param _param Llave de la configuracion a cambiar, o null
     */
    static Thread Arrancar(String _param, String _val, boolean _linea) throws Exception {
        // Wipes the whole Redis database, including "vid" and "backup", before every start.
        REDIS.flushDB();
        Properties y_conf = new Properties();
        try (InputStream y_ent = A_Prueba.class.getResourceAsStream("/config.properties")) {
            y_conf.load(y_ent);
        }
        if (_param != null)
            y_conf.setProperty(_param, _val);
        try (FileOutputStream y_sal = new FileOutputStream(CONFIG)) {
            y_conf.store(y_sal, null);
        }
        // Purges and subscribes before the IOP starts, so no event of this run is missed and none
        // is left over from the last run.
        if (_linea)
            Consumir();

        // split with -1 keeps trailing pieces, so a log with two markers gives 3, even when it
        // ends with one.
        int y_linea = BITACORA.toString().split("<En Linea>", -1).length;
        Thread y_iop = new Thread(() -> {
            try {
                // Runs in-process, so each start replaces Iop.CONF.
                Iop.main(new String[] {CONFIG});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        y_iop.start();
        if (_linea)
            EsperarLinea(y_linea);
        return y_iop;
    }

    static Thread Arrancar() throws Exception {
        return Arrancar(null, null, true);
    }

    /**
     * Espera hasta 20 seg. que se cumpla la condicion
     */
    static void Hasta(BooleanSupplier _cond) throws InterruptedException {
        // Up to 200 tries of 100 ms each, about 20 s.
        for (int y_i = 0; !_cond.getAsBoolean(); y_i++) {
            assertTrue(y_i < 200, "Condicion no cumplida");
            Thread.sleep(100);
        }
    }

    /**
     * Espera que la bitacora tenga mas de _previas lineas "<En Linea>"
     */
    static void EsperarLinea(int _previas) throws InterruptedException {
        Hasta(() -> BITACORA.toString().split("<En Linea>", -1).length > _previas);
    }

    /**
     * Vacia la cola de prueba y junta en EVENTOS cada evento publicado
     */
    private static void Consumir() throws Exception {
        Channel y_canal = new ConnectionFactory().newConnection().createChannel();
        y_canal.queueDeclare("iop-prueba", true, false, false, null);
        y_canal.queuePurge("iop-prueba");
        // Auto-ack consumer. Each message is parsed as JSON on the client thread.
        y_canal.basicConsume("iop-prueba", true, (T, M) -> EVENTOS.add(new JSONObject(new String(M.getBody(), StandardCharsets.UTF_8))), T -> { });
    }

    /**
     * @return Primer evento que cumple, quitado de EVENTOS (espera hasta 15 seg.)
     */
    static JSONObject Esperar(Predicate<JSONObject> _cond) throws InterruptedException {
        // Up to 150 tries of 100 ms each, about 15 s.
        for (int y_i = 0; y_i < 150; y_i++) {
            // Iteration works on a snapshot, and remove succeeds only once, so an event is never
            // returned twice.
            for (JSONObject y_ev : EVENTOS)
                if (_cond.test(y_ev) && EVENTOS.remove(y_ev))
                    return y_ev;
            Thread.sleep(100);
        }
        return fail("Evento no recibido");
    }

    static JSONObject Evento(long _vid, int _tipo) throws InterruptedException {
        // Events with "mensaje" are skipped, so OTA notices do not count as frame events.
        return Esperar(E -> E.getLong("vid") == _vid && E.getInt("tipo") == _tipo && !E.has("mensaje"));
    }

    static void Alta(long _vid, String _reg) {
        REDIS.hset("vid", String.valueOf(_vid), _reg);
    }

    /**
     * Movil registrado y conectado, con su Login respondido
     */
    static C_Movil Conectado(long _vid) throws Exception {
        Alta(_vid, "{}");
        C_Movil y_mov = new C_Movil();
        // Reads the 15-byte ACK, so later reads start after it.
        y_mov.Trama(Trama(0x25, 0x01, 1, _vid)).Leer(15);
        return y_mov;
    }

    /**
     * Trama TOPFLY: header doble, tipo, longitud, serial, VId en BCD y el resto
     */
    static byte[] Trama(int _header, int _tipo, int _serial, long _vid, int... _resto) {
        ByteBuffer y_tra = ByteBuffer.allocate(15 + _resto.length);
        // Example: VId 861234567890123 becomes "0861234567890123", which is 8 BCD bytes. The
        // length field counts the whole frame, 15 plus _resto.
        y_tra.put((byte) _header).put((byte) _header).put((byte) _tipo)
            .putShort((short) (15 + _resto.length)).putShort((short) _serial)
            .put(HexFormat.of().parseHex(String.format("%016d", _vid)));
        for (int y_b : _resto)
            y_tra.put((byte) y_b);
        return y_tra.array();
    }

    static String Hex(byte[] _bytes) {
        return HexFormat.of().withUpperCase().formatHex(_bytes);
    }

    /**
     * Movil TOPFLY desde la IP local dada
     */
    static final class C_Movil implements AutoCloseable {
        final Socket SOC = new Socket();

        C_Movil(String _ip) throws Exception {
            // The local address must exist on the host. Distinct loopback addresses give distinct
            // IPs for the Lista Roja.
            SOC.bind(new InetSocketAddress(_ip, 0));
            SOC.connect(new InetSocketAddress("127.0.0.1", PUERTO));
            // Blocked reads fail after 8 s instead of hanging the test.
            SOC.setSoTimeout(8000);
        }

        C_Movil() throws Exception {
            this("127.0.0.1");
        }

        C_Movil Enviar(byte[] _bytes) throws Exception {
            SOC.getOutputStream().write(_bytes);
            SOC.getOutputStream().flush();
            return this;
        }

        /**
         * Envia y espera un momento, para que la trama siguiente llegue aparte
         */
        C_Movil Trama(byte[] _bytes) throws Exception {
            Enviar(_bytes);
            Thread.sleep(200);
            return this;
        }

        /**
         * Envia en dos partes, cortadas en _corte, que llegan aparte
         */
        C_Movil Partes(byte[] _bytes, int _corte) throws Exception {
            return Trama(Arrays.copyOf(_bytes, _corte)).Enviar(Arrays.copyOfRange(_bytes, _corte, _bytes.length));
        }

        String Leer(int _n) throws Exception {
            return Hex(SOC.getInputStream().readNBytes(_n));
        }

        String Linea() throws Exception {
            ByteArrayOutputStream y_lin = new ByteArrayOutputStream();
            // A read of -1 fails the assertion instead of looping.
            for (int y_b = SOC.getInputStream().read(); y_b != '\n'; y_b = SOC.getInputStream().read()) {
                assertTrue(y_b >= 0, "Canal cerrado");
                y_lin.write(y_b);
            }
            return y_lin.toString(StandardCharsets.UTF_8).trim();
        }

        boolean Cerrado() throws Exception {
            // Consumes one byte if one arrives. Returns true only at end of stream; a silent open
            // socket times out.
            return SOC.getInputStream().read() < 0;
        }

        @Override
        public void close() throws Exception {
            SOC.close();
        }
    }
}
