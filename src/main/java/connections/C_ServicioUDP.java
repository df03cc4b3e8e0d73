/*
 * Sends each published event as one UTF-8 datagram to the host and port read from UDP_HOST and
 * UDP_PUERTO. Open must run before EmisorUDP, because EmisorUDP uses the socket, host and port
 * that Open sets; close releases the socket.
 */
package connections;

import iop.Iop;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Difusion de cada evento publicado como un datagrama UDP al host y puerto configurados
 */
public final class C_ServicioUDP implements AutoCloseable {
    private DatagramSocket x_soc;
    private InetAddress x_host;
    private int x_puerto;

    /**
     * Until this runs, x_soc is null and EmisorUDP fails on the first send.
     */
    public void Open() throws IOException {
        x_host = InetAddress.getByName(Iop.CONF.getValor("UDP_HOST"));
        x_puerto = Iop.CONF.getEntero("UDP_PUERTO");
        x_soc = new DatagramSocket();
    }

    public void EmisorUDP(StringBuilder _evento) throws IOException {
        byte[] y_bytes = _evento.toString().getBytes(StandardCharsets.UTF_8);
        x_soc.send(new DatagramPacket(y_bytes, y_bytes.length, x_host, x_puerto));
    }

    @Override
    public void close() {
        if (x_soc != null)
            x_soc.close();
    }
}
