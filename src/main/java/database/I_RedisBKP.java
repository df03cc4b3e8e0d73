package database;

/**
 * Respaldo del Buffer, numerado desde 1
 */
public interface I_RedisBKP extends AutoCloseable {

    /**
     * Number of stored entries. With indexes 1..n, this is n.
     */
    long getTotalBKP();

    String getBKP(long _i);

    void setBKP(int _i, String _trama);

    void getEliminarBKP();
}
