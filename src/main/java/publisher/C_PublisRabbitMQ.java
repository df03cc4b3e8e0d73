package publisher;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import iop.Iop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/**
 * Publicador de eventos en la cola configurada de RabbitMQ. Sin recuperacion automatica:
 * T_BufferConsumer reconecta.
 */
public final class C_PublisRabbitMQ implements AutoCloseable {
    private final Connection CONEXION;
    private final Channel CANAL;
    private final String COLA;

    /**
     * Conecta y declara la cola
     * @throws IOException Sin conexion a RabbitMQ
     * @throws TimeoutException Sin conexion a RabbitMQ
     */
    public C_PublisRabbitMQ() throws IOException, TimeoutException {
        ConnectionFactory y_fab = new ConnectionFactory();
        y_fab.setHost(Iop.CONF.getValor("RABBIT_HOST"));
        y_fab.setPort(Iop.CONF.getEntero("RABBIT_PUERTO"));
        y_fab.setUsername(Iop.CONF.getValor("RABBIT_USUARIO"));
        y_fab.setPassword(Iop.CONF.getValor("RABBIT_CLAVE"));
        // A lost connection surfaces as IOException from PublicarMQ instead of being repaired in
        // the background.
        y_fab.setAutomaticRecoveryEnabled(false);

        COLA = Iop.CONF.getValor("RABBIT_COLA");
        // NOMBRE labels this connection on the broker side.
        CONEXION = y_fab.newConnection(Iop.CONF.getNombre());
        CANAL = CONEXION.createChannel();
        // The queue is durable, not exclusive, and not auto-deleted. Declaring an existing queue
        // with other flags makes the broker close the channel.
        CANAL.queueDeclare(COLA, true, false, false, null);
    }

    /**
     * @throws IOException Conexion perdida
     */
    public void PublicarMQ(StringBuilder _evento) throws IOException {
        // Uses the default exchange with the queue name as routing key, and persistent delivery
        // mode.
        CANAL.basicPublish("", COLA, MessageProperties.PERSISTENT_TEXT_PLAIN, _evento.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        // Skips close on a connection already lost, since closing it again throws.
        if (CONEXION.isOpen())
            CONEXION.close();
    }
}
