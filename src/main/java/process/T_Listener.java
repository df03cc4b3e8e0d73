package process;

import connections.C_Contenedor;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Instant;

import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY_LOGIN;

/**
 * Escucha el puerto de los moviles: cada conexion hace su HandShake en su propio hilo virtual
 * y pasa al Contenedor. Revisa Redis cada SCAN segundos.
 */
public final class T_Listener extends Thread implements AutoCloseable {
    private final Logger LOG = C_Logger.getLogger(T_Listener.class);
    /**
     * Set by other code. It is read on every loop and for each new connection.
     */
    public static volatile boolean S_ACOPLAR = false;  // RabbitMQ conectado, se aceptan moviles
    private final C_Contenedor CONTE;
    private final int PUERTO;
    private final int TTL;
    private final int SCAN;
    private volatile boolean x_apagar = false;
    private volatile boolean x_status = false;

    /**
     * @param _conte Contenedor de conexiones
     */
    public T_Listener(C_Contenedor _conte) {
        setName("TH-LISTENER");
        CONTE = _conte;
        PUERTO = Iop.CONF.getEntero("PUERTO");
        TTL = Iop.CONF.getTTL("TTL");
        SCAN = Iop.CONF.getTTL("SCAN");
    }

    @Override
    public void run() {
        try (ServerSocket y_server = new ServerSocket(PUERTO)) {
            // accept wakes every second, so x_apagar, S_ACOPLAR and the SCAN timer are checked
            // even with no traffic.
            y_server.setSoTimeout(1000);
            LOG.info("Listener ON! Puerto " + PUERTO);

            boolean y_1er = true;
            long y_scan = Instant.now().getEpochSecond();
            while (!x_apagar) {
                // Happens only the first time RabbitMQ is seen connected. Later reconnects do not
                // set x_status again.
                if (y_1er && S_ACOPLAR) {
                    y_1er = false;
                    x_status = true;
                }
                if (Instant.now().getEpochSecond() - y_scan >= SCAN) {
                    // Runs on this thread, so no connection is accepted while the scan lasts.
                    CONTE.ScanRedis();
                    y_scan = Instant.now().getEpochSecond();
                }
                try {
                    Atender(y_server.accept());
                } catch (SocketTimeoutException e) {
                    // Sin conexiones en el ultimo segundo
                }
            }
        } catch (Exception e) {
            // Any failure, including a port already in use, ends the listener. It is not restarted
            // here.
            LOG.error("Listener Puerto " + PUERTO + ": " + e.getMessage());
        }
        LOG.info("Listener OFF!");
    }

    /**
     * Rechaza la conexion sin RabbitMQ o de una IP en Lista Roja, en otro caso inicia el HandShake
     */
    private void Atender(Socket _soc) throws IOException {
        String y_ip = _soc.getInetAddress().getHostAddress();

        // The socket is closed before any byte is read: no handshake and no thread.
        if (!S_ACOPLAR || CONTE.getRechazados(y_ip) > 0) {
            _soc.close();
            return;
        }
        Thread.startVirtualThread(() -> {
            C_ProtocoloTOPFLY_LOGIN y_login = new C_ProtocoloTOPFLY_LOGIN();
            try {
                // Example: TTL 60 gives a 60000 ms read timeout, and the socket keeps it after
                // being handed over.
                _soc.setSoTimeout(TTL * 1000);
                // The same buffered streams go to the Contenedor, so bytes read ahead past the
                // login frame are not lost.
                BufferedInputStream y_entt = new BufferedInputStream(_soc.getInputStream());
                BufferedOutputStream y_salt = new BufferedOutputStream(_soc.getOutputStream());
                JSONObject y_hand = y_login.HandShake(y_entt, y_salt).get();

                CONTE.setHandShake(_soc, y_entt, y_salt, y_hand.put("ip", y_ip));
            } catch (Exception e) {
                // Any failure of the handshake, including its get(), closes the socket through
                // SocketOFF.
                LOG.error(y_ip + " " + e.getMessage());
                y_login.SocketOFF(_soc);
            }
        });
    }

    /**
     * @return true una sola vez, al empezar a aceptar moviles
     */
    public boolean getStatus() {
        // Reads and then clears the flag. Since x_status is set only once, this returns true at
        // most once.
        boolean y_status = x_status;
        x_status = false;
        return y_status;
    }

    public void setApagaListener() {
        x_apagar = true;
    }

    @Override
    public void close() throws InterruptedException {
        // Waits for run to return: up to about one accept timeout, plus any scan in progress.
        setApagaListener();
        join();
    }
}
