package iop;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Configuracion del IOP, leida del archivo [config.properties]
 */
public final class C_Config {
    private final Logger LOG = C_Logger.getLogger(C_Config.class);
    private final Properties PROPS = new Properties();
    private final String ARCHIVO;

    /**
     * @param _archivo Ruta del archivo de configuracion
     * @throws IOException Archivo no legible
     */
    public C_Config(String _archivo) throws IOException {
        ARCHIVO = _archivo;
        // An unreadable file fails the constructor with IOException, so nothing is loaded.
        try (FileInputStream y_ent = new FileInputStream(_archivo)) {
            PROPS.load(y_ent);
        }
        LOG.info("Configuracion de " + _archivo);
    }

    public String getValor(String _param) {
        // A missing key gives "" after trim, so getEntero on it throws NumberFormatException.
        return PROPS.getProperty(_param, "").trim();
    }

    public int getEntero(String _param) {
        // No range check here. Callers decide what zero or a negative value means.
        return Integer.parseInt(getValor(_param));
    }

    public String getNombre() {
        return getValor("NOMBRE");
    }

    public String getProtocolo() {
        return getValor("PROTOCOLO");
    }

    public String getHeader() {
        return getValor("HEADER");
    }

    /**
     * @param _key Llave de la configuracion
     * @return Segundos de la llave
     */
    public int getTTL(String _key) {
        // Same as getEntero. Only the meaning of seconds is added.
        return getEntero(_key);
    }

    public int getRojaTimeOut() {
        return getEntero("ROJA");
    }

    public int getMonitorError() {
        return getEntero("MONITOR");
    }

    /**
     * Consulta o modifica la configuracion
     * @param _param "query" consulta todo, en otro caso la llave a modificar
     * @param _val Nuevo valor de la llave
     * @return JSON con ok y los valores
     */
    public synchronized JSONObject Actualizar(String _param, String _val) {
        JSONObject y_res = new JSONObject();

        // "query" is never stored as a key. It returns every property plus ok.
        if (_param.equals("query")) {
            PROPS.forEach((K, V) -> y_res.put(K.toString(), V));
            return y_res.put("ok", true);
        }
        // Only keys already in the file can change. Unknown keys answer ok false.
        if (!PROPS.containsKey(_param))
            return y_res.put("ok", false);

        PROPS.setProperty(_param, _val);
        // Rewrites the whole file from PROPS. Comments and key order of the original file are not
        // kept.
        try (FileOutputStream y_sal = new FileOutputStream(ARCHIVO)) {
            PROPS.store(y_sal, "IOP");
        } catch (IOException e) {
            LOG.error("No se pudo escribir " + ARCHIVO + ": " + e.getMessage());
            // PROPS already holds the new value at this point, even though the write failed.
            return y_res.put("ok", false);
        }
        return y_res.put("ok", true).put(_param, _val);
    }
}
