/*
 * Keeps per-VId records, backup frames and the VId list as fields of one Redis hash, named by the
 * key given to the constructor. The red list lives in separate expiring keys "roja:<ip>" that hold
 * the VId. Each method issues one Redis command, except setVId, which checks and then writes.
 */
package database;

import iop.Iop;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.RedisClient;

/**
 * Acceso a Redis: el hash con el nombre de la llave ("vid", "backup") guarda los registros,
 * la Lista Roja usa una llave "roja:<ip>" con expiracion. Seguro entre hilos (pool de conexiones).
 */
public final class C_Redis implements I_RedisVID, I_RedisAB, I_RedisBKP {
    private final RedisClient REDIS;
    private final String LLAVE;

    /**
     * @param _llave Nombre del hash en Redis
     */
    public C_Redis(String _llave) {
        LLAVE = _llave;
        REDIS = RedisClient.create(Iop.CONF.getValor("REDIS_HOST"), Iop.CONF.getEntero("REDIS_PUERTO"));
    }

    @Override
    public JSONObject getVId(long _vid) {
        String y_reg = REDIS.hget(LLAVE, String.valueOf(_vid));
        if (y_reg == null)
            return new JSONObject().put("ok", false);
        return new JSONObject(y_reg).put("ok", true);
    }

    @Override
    public boolean setVId(long _vid, JSONObject _reg) {
        // A VId absent from the hash returns false and nothing is written, so this method never
        // creates a record; records are added through setVIdAB.
        if (!REDIS.hexists(LLAVE, String.valueOf(_vid)))
            return false;
        REDIS.hset(LLAVE, String.valueOf(_vid), _reg.toString());
        return true;
    }

    @Override
    public void setBaneo(String _ip, long _vid) {
        REDIS.setex("roja:" + _ip, Iop.CONF.getRojaTimeOut(), String.valueOf(_vid));
    }

    @Override
    public int getBaneo(String _ip) {
        // Redis TTL gives a negative code for a missing key or for a key without expiry, and
        // Math.max turns both into 0, the "not listed" value.
        return (int) Math.max(REDIS.ttl("roja:" + _ip), 0);
    }

    @Override
    public String setVIdAB(String _vid) {
        boolean y_baja = _vid.startsWith("!");
        // Parsing through Long normalizes the number, so "!0123" removes field "123". A
        // non-numeric value throws NumberFormatException.
        String y_vid = String.valueOf(Long.parseLong(y_baja ? _vid.substring(1) : _vid));

        if (y_baja)
            return REDIS.hdel(LLAVE, y_vid) > 0 ? "Baja VId " + y_vid : "VId " + y_vid + " no registrado";
        // hsetnx stores the empty record only when the field is absent, so a repeated alta keeps
        // the existing record.
        return REDIS.hsetnx(LLAVE, y_vid, "{}") > 0 ? "Alta VId " + y_vid : "VId " + y_vid + " ya registrado";
    }

    @Override
    public JSONArray ListVIds() {
        return new JSONArray(REDIS.hkeys(LLAVE));
    }

    @Override
    public long getTotalBKP() {
        return REDIS.hlen(LLAVE);
    }

    @Override
    public String getBKP(long _i) {
        return REDIS.hget(LLAVE, String.valueOf(_i));
    }

    @Override
    public void setBKP(int _i, String _trama) {
        REDIS.hset(LLAVE, String.valueOf(_i), _trama);
    }

    @Override
    public void getEliminarBKP() {
        REDIS.del(LLAVE);
    }

    @Override
    public void close() {
        REDIS.close();
    }
}
