package database;

import org.json.JSONArray;

/**
 * Altas, Bajas y Lista de VIds
 */
public interface I_RedisAB extends AutoCloseable {

    /**
     * @param _vid "123" es alta del VId 123, "!123" es baja
     * @return Mensaje para el cliente
     */
    String setVIdAB(String _vid);

    /**
     * Returns every VId field of the hash, in no set order.
     */
    JSONArray ListVIds();
}
