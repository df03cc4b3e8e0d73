package publisher;

import iop.Iop;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Buffer de eventos acotado por la configuracion BUFFER, seguro entre hilos:
 * offer responde false cuando esta lleno.
 */
public final class C_Buffer extends AbstractQueue<String> {
    /**
     * Capacity is read once, at creation. CONF must be loaded and BUFFER must be positive, or
     * construction throws.
     */
    private final LinkedBlockingQueue<String> COLA = new LinkedBlockingQueue<>(Iop.CONF.getEntero("BUFFER"));

    @Override
    public boolean offer(String _evento) {
        // Never blocks. A null event throws NullPointerException.
        return COLA.offer(_evento);
    }

    @Override
    public String poll() {
        return COLA.poll();
    }

    @Override
    public String peek() {
        return COLA.peek();
    }

    @Override
    public int size() {
        return COLA.size();
    }

    @Override
    public Iterator<String> iterator() {
        // Weakly consistent: it may see part of concurrent changes, and it never throws
        // ConcurrentModificationException.
        return COLA.iterator();
    }
}
