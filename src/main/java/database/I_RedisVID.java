package database;

import org.json.JSONObject;

/**
 * Registro de VIds y Lista Roja de IPs
 */
public interface I_RedisVID extends AutoCloseable {

    /**
     * @param _vid VId del movil
     * @return Registro del VId con ok true, o {"ok":false} si no esta registrado
     */
    JSONObject getVId(long _vid);

    /**
     * Reemplaza el registro de un VId registrado, un VId sin registro no se crea
     * @return true si se reemplazo
     */
    boolean setVId(long _vid, JSONObject _reg);

    /**
     * Agrega la IP a la Lista Roja por los segundos de getRojaTimeOut()
     */
    void setBaneo(String _ip, long _vid);

    /**
     * @return Segundos que la IP sigue en la Lista Roja, 0 si no esta
     */
    int getBaneo(String _ip);
}
