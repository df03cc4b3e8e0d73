package iop;

import process.T_Gestor;

/**
 * Inicio del IOP: carga la configuracion y arranca el Gestor.
 * El proceso termina cuando termina el Gestor.
 */
public final class Iop {
    public static final String S_Version = "1.0";
    /**
     * Set by main before the Gestor starts. Constructors that read it fail while it is still null.
     */
    public static C_Config CONF;

    /**
     * @param args Ruta del archivo de configuracion, config.properties por omision
     * @throws Exception Configuracion no legible
     */
    public static void main(String[] args) throws Exception {
        CONF = new C_Config(args.length > 0 ? args[0] : "config.properties");

        T_Gestor y_gestor = new T_Gestor();
        y_gestor.start();
        // main blocks here, so the process ends only when the Gestor thread ends.
        y_gestor.join();
    }
}
