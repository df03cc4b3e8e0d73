/*
 * Serves one remote service connection: Servicio picks a handler from the opening code, and each
 * handler reads client input into the shared ENTRADA buffer, turns it into an action JSON and
 * passes it to Accion, which runs it against Redis, the configuration or the connection container.
 * Codigo runs an interactive loop of decoded command lines. AltaBaja, Salidas and Poll first send
 * a random three-digit code that the client must echo back in a JSON reply. Every handler ends by
 * closing the streams and the socket, and Accion can ask the gestor thread to shut down or reboot
 * through T_Gestor.S_OFF.
 */
package process;

import connections.C_Contenedor;

import database.C_Redis;
import database.I_RedisAB;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Clase que atiende los servicios remotos como el Enlace,
 * alta, bajas, OTA, Consultas, etc.
 *
 */
public final class C_Servicio {
    private final Logger LOG = C_Logger.getLogger(C_Servicio.class);
    private final Closeable SOC;
    private final BufferedInputStream ENTT;
    private final BufferedOutputStream SALT;
    private final C_Contenedor CONTE;
    /**
     * Shared work buffer, cleared before each reuse: getJSON and Codigo fill it with client input,
     * the handlers overwrite it with a built action JSON, and Accion and WriteError read it.
     */
    private final StringBuilder ENTRADA = new StringBuilder();
    // "DOUT,X,Y#" en ASCII: [X] y [Y] son un digito, 0x3X
    private final String SAL = ",ota:\"[HEAD]8100100001[ID]01[DOUT]2C3[X]2C3[Y]23\"}";
    /**
     * Poll template with the same [HEAD] and [ID] marks as SAL, but with a fixed payload and no
     * [X] or [Y] marks.
     */
    private final String POL = ",ota:\"[HEAD]8100100001[ID]01676F6F676C6523\"}";
    /**
     * Replaces the [DOUT] mark in SAL.
     */
    private final String DOUT = "444F5554";
    /**
     * Last byte read from ENTT, shared by Codigo and getJSON; a value below zero means end of
     * stream.
     */
    private int x_byte = 0;

    /**
     * @param _soc Socket Activo del canal de Servicios
     * @param _entt Stream de entrada
     * @param _salt Stream de salida
     * @param _conte Contenedor de conexiones
     */
    public C_Servicio(final Socket _soc, final BufferedInputStream _entt, final BufferedOutputStream _salt,
    final C_Contenedor _conte) {
        SOC = _soc;
        ENTT = _entt;
        SALT = _salt;
        CONTE = _conte;
    }

    /**
     * Inicia el Servicio Acorde al codigo recibido
     * @param _code Codigo recibido del cliente
     */
    public void Servicio(final int _code) {
        LOG.info("Start Servicio Remoto");
        // Codes -1 and -2 go to AltaBaja, -3 to Salidas and -4 to Poll; any other value is treated
        // as the key for decoding Codigo's input.
        switch(_code) {
            case -2,-1 -> AltaBaja(_code);
            case -3 -> Salidas();
            case -4 -> Poll();
            default -> Codigo(_code);
        }
    }

    /**
     * Atiende comandos codificados con el codigo recibido
     * @param _code Codigo del usuario
     */
    private void Codigo(final int _code) {
        int y_byte;
        BiFunction<Integer,Integer,Integer> y_ascii;

        try {
            // Echoes the code back to the client, which must encode its command bytes with this
            // same value.
            WritePort("$>{token:"+ _code + '}');
            y_ascii = getASCII();
            // Each pass collects one decoded line and runs it; the session repeats until Accion
            // returns false.
            do {
                if (!ENTRADA.isEmpty())
                    ENTRADA.setLength(0);

                // Bytes are decoded one at a time; a decoded '\n' ends the line, and non-printable
                // decoded bytes are dropped. At end of stream the partial line still goes to
                // Accion.
                do {
                    if ((x_byte=ENTT.read()) >= 0) {
                        if ((y_byte=y_ascii.apply(x_byte,_code)) == '\n')
                            break;
                        
                        if ((y_byte >= ' ') && (y_byte <= '~'))
                            ENTRADA.append((char)y_byte);
                    }
                } while(x_byte >= 0);                            
            } while(Accion());

            // Reached only when Accion returned false without throwing.
            WritePort("$<bye");

        } catch(Exception e) {
            LOG.error("Servicio se desconecto involuntariamente: ".concat(e.getMessage()));

        }finally{
            // Runs on every exit path, so the connection is closed after each service.
            CerrarSocket();

            LOG.info("Servicio Desconectado");
        }
    }

    /**
     * Obtiene la funcion que decodifica un byte segun el codigo recibido
     * @return Funcion que decodifica el byte con el codigo
     */
    private BiFunction<Integer, Integer, Integer> getASCII() {
        // Combines the input's low nibble, shifted left by (8 - bits) and kept within one byte,
        // with the input shifted right by bits. For example, with bits 4 and input 0x41, the
        // nibble 0x1 becomes 0x10, 0x41 >>> 4 gives 0x04, and the result is 0x14.
        return (input, bits) -> {
            int y_ab = input & 0x0F;
            y_ab <<= (8 - bits);
            y_ab &= 0xFF;
            input >>>= bits;            
            input |= y_ab;

            return input;
        };
    }

    /**
     * Metodo de Altas o Bajas
     * @param _ab -1 es alta, en otro caso baja 
     */
    private void AltaBaja(final int _ab) {
        Function<JSONObject,Long> y_vid;
        JSONArray y_avi;
        JSONObject y_ab;

        try {
            // Math.random() is in [0,1), so the code ranges over 100 to 999.
            int y_code = (int)(Math.random()*900+100);
            y_vid=getVid();

            if (_ab == -1)
                WritePort("$alta code: " + y_code + '\r');
            else
                WritePort("$baja code: " + y_code + '\r');

            // Handles one client JSON per pass and keeps looping until a reply is invalid or an
            // action asks to stop.
            do {
                y_ab = getJSON();

                // A missing or mismatched code ends the session, so every JSON reply must carry
                // the code sent above.
                if ((y_ab.has("code")) && (y_ab.getInt("code") == y_code)) {
                    String y_imei = getIMEI(y_vid.apply(y_ab));
                    // getIMEI returns an empty string when vid is missing, not a number, or zero.
                    if (y_imei.isEmpty())
                        break;

                    if (!ENTRADA.isEmpty())
                        ENTRADA.setLength(0);

                    // The vid is appended without quotes, so Accion accepts the vid either as a
                    // String or as a Long.
                    if (_ab == -1)
                        ENTRADA.append("{accion:\"alta\",vid:").append(y_imei).append('}');
                    else
                        ENTRADA.append("{accion:\"baja\",vid:").append(y_imei).append('}');

                    // A false result, such as from a JSON error inside Accion, ends the loop
                    // without processing the vids array.
                    if (Accion()) {
                        // Optional extra vids: each entry is wrapped as {vid:entry} so that getVid
                        // and getIMEI handle it the same way as the main vid.
                        if (y_ab.has("vids")) {       
                            boolean y_br = false;                     
                            y_avi = y_ab.getJSONArray("vids");

                            for(int y_i = 0; y_i < y_avi.length(); y_i++) {
                                y_imei = getIMEI(y_vid.apply(new JSONObject().put("vid",y_avi.get(y_i))));

                                if (!ENTRADA.isEmpty())
                                    ENTRADA.setLength(0);

                                if (_ab == -1)
                                    ENTRADA.append("{accion:\"alta\",vid:").append(y_imei).append('}');
                                else
                                    ENTRADA.append("{accion:\"baja\",vid:").append(y_imei).append('}');

                                // Separates the replies of consecutive actions on the client side.
                                WritePort("\r\n");
                                if (!Accion()) {
                                    y_br = true;
                                    break;
                                }
                            }

                            // Leaves the outer loop when an action inside the array stopped the
                            // session; otherwise the loop waits for the next JSON.
                            if (y_br)
                                break;
                        } else
                            continue;
                    } else
                        break;
                } else
                    break;
            } while(true);

            WritePort("\r\n$bye");

        } catch(Exception e) {
            LOG.error("Servicio Alta/baja Desconectado: ".concat(e.getMessage()));

        } finally{
            CerrarSocket();

            LOG.info("Servicio Desconectado");
        }
    }

    /**
     * Metodo de salidas
     */
    private void Salidas() {
        Function<JSONObject,Long> y_vid;
        JSONObject y_out;

        try {
            int y_code = (int)(Math.random()*900+100);
            y_vid=getVid();

            WritePort("$output code: " + y_code + '\r');
                // Only one JSON reply is read, so this service runs a single command per
                // connection.
                y_out = getJSON();

                if (!y_out.has("code"))
                    WritePort("$Codigo invalido");
                else if (y_out.getInt("code") != y_code)
                    WritePort("$Codigo invalido");
                else if (!y_out.has("output"))
                    WritePort("$Output Invalido");
                else {
                    String y_imei = getIMEI(y_vid.apply(y_out));
                    if (y_imei.isEmpty())
                        WritePort("$IMEI Invalido");
                    else {
                        String y_o;

                        if (!ENTRADA.isEmpty())
                            ENTRADA.setLength(0);

                        // La plantilla SAL ya incluye el campo ",ota:"
                        ENTRADA.append("{accion:\"ota\",vid:").append(y_imei);
                        // Fills [HEAD] and [ID] first, then [DOUT], [X] and [Y]. For example,
                        // output 2 with activar false turns "2C3[X]2C3[Y]" into "2C322C30".
                        y_o = getConHeader(SAL,y_imei);
                        y_o = y_o.replace("[DOUT]",DOUT);
                        y_o = y_o.replace("[X]",String.valueOf(y_out.getInt("output")));
                        // When activar is missing, [Y] defaults to "1".
                        if (y_out.has("activar"))
                            y_o = y_o.replace("[Y]",y_out.getBoolean("activar") ? "1" : "0");
                        else
                            y_o = y_o.replace("[Y]","1");

                        ENTRADA.append(y_o);

                        WritePort("\r\n");
                        // The result is ignored because the session ends right after this single
                        // command.
                        Accion();
                    }
                }

            WritePort("\r\n$bye");

        } catch(Exception e) {
            LOG.error("Servicio OTA Desconectado: ".concat(e.getMessage()));

        } finally{
            CerrarSocket();

            LOG.info("Servicio Desconectado");
        }
    }

    /**
     * Metodo para enviar un paquete de POLL al movil solicitado
     */
    private void Poll() {
        Function<JSONObject,Long> y_vid;
        JSONObject y_out;

        try {
            int y_code = (int)(Math.random()*900+100);

            y_vid=getVid();

            WritePort("$poll code: " + y_code + '\r');
            y_out = getJSON();

            if(!y_out.has("code"))
                WritePort("$Codigo invalido");
            else if(y_out.getInt("code")!=y_code)
                WritePort("$Codigo invalido");
            else {
                String y_imei=getIMEI(y_vid.apply(y_out));
                
                if(y_imei.isEmpty())
                    WritePort("$IMEI invalido");
                else {
                    if (!ENTRADA.isEmpty())
                        ENTRADA.setLength(0);

                    // The POL template supplies the ",ota:" field and the closing brace, so the
                    // finished buffer reads {accion:"ota",vid:IMEI,ota:"..."}.
                    ENTRADA.append("{accion:\"ota\",vid:").append(y_imei).append(getConHeader(POL, y_imei));
                    WritePort("\r\n");
                    Accion();
                }
            }

            WritePort("\r\n$bye");

        }catch(Exception e){
            LOG.error("Servicio OTA Desconectado: ".concat(e.getMessage()));

        }finally{
            CerrarSocket();

            LOG.info("Servicio Desconectado");
        }
    }

    /**
     * Obtiene el closuse para recuperar el numero del VId de un json
     * @return Closure
     */
    private Function<JSONObject,Long> getVid() {
        // Returns 0 when vid is absent, is a non-numeric string, or cannot be read as a long, so
        // callers test for 0 (through getIMEI) instead of catching errors.
        return json -> {
            try {
                if (!json.has("vid"))
                    return 0L;

                if (json.get("vid") instanceof String)
                    return Long.valueOf(json.getString("vid"));

                return json.getLong("vid");

            } catch(NumberFormatException | JSONException e) {
                return 0L;
            }
        };
    }

    /**
     * Lee el JSON de Entrada
     * @return JSONObject del recibo
     * @throws Exception
     */
    private JSONObject getJSON() throws Exception {
        // Nesting depth starts at 1 because the opening brace is added to ENTRADA directly, not
        // through the counting loop.
        int y_level=1;

        if (!ENTRADA.isEmpty())
            ENTRADA.setLength(0);

        ENTRADA.append('{');
        // Skips blank lines left over from earlier input before the object starts.
        do {
            x_byte=ENTT.read();

        } while (x_byte == '\n');
        if (x_byte == '{') {
            do {
                // Newlines inside the object are dropped. Every '{' and '}' byte changes the
                // depth, including those inside string values.
                if ((x_byte=ENTT.read()) != '\n') {
                    // Any control byte, including '\r' and the -1 returned at end of stream,
                    // aborts with an exception.
                    if ((x_byte < ' ') || (x_byte > '~'))
                        throw new Exception("JSON Invalido");
                    else {
                        if (x_byte == '{')
                            ++y_level;
                        else if (x_byte == '}')
                            --y_level;

                        ENTRADA.append((char)x_byte);
                    }
                }

            } while(y_level > 0);
        } else 
            throw new Exception("JSON Invalido");
        
            // The buffer holds exactly the balanced object, from the first '{' to its matching
            // '}'.
            return new JSONObject(ENTRADA.toString());
    }

    /**
     * Metodo para obtener el IMEI de la transforamcion
     * de un numero como cadena
     * @param _vid Numero del VId
     * @return Cadena del VId como IMEI
     */
    private String getIMEI(final long _vid) {
        // Zero means no valid vid (see getVid), and the empty string signals this to the callers.
        if (_vid==0)
            return "";

        // Left-pads with zeros and keeps the last 16 characters; for example, 123456 becomes
        // "0000000000123456".
        String y_o = "000000000000000000".concat(String.valueOf(_vid));
        return y_o.substring(y_o.length()-16);
    }

    /**
     * Comando OTA con Cabecera <HEAD>
     * @param _ota Plantilla del comando OTA con marcas [HEAD] e [ID]
     * @param _imei IMEI que reemplaza la marca [ID]
     * @return Cmando OTA con Cabecera
     */
    private String getConHeader(final String _ota, final String _imei) {
        String y_o = _ota;
        String y_h = Iop.CONF.getHeader();
        // The configured header is placed twice in the [HEAD] mark.
        y_h = y_h.concat(y_h);

        y_o=y_o.replace("[HEAD]",y_h);
        y_o=y_o.replace("[ID]",_imei);

        return y_o;
    }

    /**
     * Ejecucion de una accion.
     * Alta, Baja, OTA, Lista, Config, Version, Reboot, Exit, etc.
     * @return Opcion de seguir recibiendo otro comando
     * @throws Exception 
     */
    private boolean Accion() throws Exception {
        JSONObject y_acc,y_otr;

        try {
            // Every caller fills ENTRADA before calling, so the action always comes from the
            // shared buffer.
            y_acc=new JSONObject(ENTRADA.toString());

            if (y_acc.has("accion")) {
                // Action names are matched without regard to case. Each case returns, so no case
                // falls through to the next.
                switch(y_acc.getString("accion").toLowerCase()) {
                    case "baja":
                        y_otr=new JSONObject().put("acc","baja");

                        WritePort("$<Proceso de Baja... Espere Respuesta!");
                        if (y_acc.has("vid")) {                            
                            try(I_RedisAB y_red=new C_Redis("vid")) {
                                // A baja is sent as the same setVIdAB call as an alta, with "!"
                                // added before the vid.
                                if (y_acc.get("vid") instanceof String)
                                    y_otr.put("msg",y_red.setVIdAB("!"+y_acc.getString("vid")));
                                else if (y_acc.get("vid") instanceof Long)
                                    y_otr.put("msg",y_red.setVIdAB("!"+y_acc.getLong("vid")));

                                WritePort("$>"+y_otr.toString());
                                LOG.info("Baja VId: "+ENTRADA);

                            } catch(Exception e) {
                                WriteError("Proceso de Baja <vid>:");
                                LOG.info("Error del proceso de Baja: "+ENTRADA);
                            }

                        } else
                            WriteError("Baja, Corrija falta <vid>: ");

                        return true;

                    case "alta":
                        y_otr=new JSONObject().put("acc","alta");

                        WritePort("$<Proceso de Alta... Espere Respuesta!");
                        if (y_acc.has("vid")) {                            
                            try(I_RedisAB y_red=new C_Redis("vid")) {
                                if (y_acc.get("vid") instanceof String)
                                    y_otr.put("msg",y_red.setVIdAB(y_acc.getString("vid")));
                                else if (y_acc.get("vid") instanceof Long)
                                    y_otr.put("msg",y_red.setVIdAB(String.valueOf(y_acc.getLong("vid"))));

                                WritePort("$>"+y_otr.toString());
                                LOG.info("Alta VId: "+ENTRADA);

                            } catch(Exception e) {
                                WriteError("Proceso de Alta <vid>:");
                                LOG.info("Error del proceso de Alta: "+ENTRADA);
                            }

                        } else
                            WriteError("Alta, Corrija falta de <vid>:");

                        return true;

                    // All of these words stop the session and set S_OFF to -1, which ends
                    // T_Gestor's outer loop for good.
                    case "off","shutdown","salir","apagar","exit","bye","fin":
                        WritePort("$<Apagando!");
                        LOG.info("APAGADO REMOTO...");
                        T_Gestor.S_OFF=-1;
                        return false;

                    case "config":
                        // When mov is missing, the config action defaults to a query.
                        if (!y_acc.has("mov"))
                            y_acc.put("mov","query");

                        switch(y_acc.getString("mov")) {
                            case "query" -> {
                                WritePort("$<Query al Archivo [config.properties]... Espere Respuesta!");
                                // Actualizar is also used for reading; its result must carry an
                                // "ok" flag, which is removed before the reply is sent.
                                y_otr = Iop.CONF.Actualizar("query","");
                                if (y_otr.getBoolean("ok")) {
                                    y_otr.remove("ok");
                                    y_otr.put("acc","query");

                                    WritePort("$>"+y_otr.toString());
                                } else
                                    WriteError("No hay resultados de Configuracion");
                            }
                            case "update" -> {
                                if (y_acc.has("param")) {
                                    if (y_acc.has("val")) {
                                        WritePort("$<Modificacion del [config.properties]... Espere Respuesta!");
                                        // Any val type is accepted and stored as its toString
                                        // form.
                                        y_otr=Iop.CONF.Actualizar(y_acc.getString("param"),y_acc.get("val").toString());
                                        if (y_otr.getBoolean("ok")) {
                                            y_otr.remove("ok");
                                            y_otr.put("acc","conf");

                                            WritePort("$>"+y_otr.toString());

                                            LOG.info("Se modifico [config.properties] "+ENTRADA);
                                        } else {
                                            WriteError("No fue posible modificae la Configuracion");
                                            LOG.info("No fue posible modificar [config.properties] "+ENTRADA);
                                        }
                                    } else  {
                                        WriteError("[config.properties] <val:.> requerido: ");
                                        LOG.info("[config.properties] <val:.> no incluido"+ENTRADA);
                                    }
                                } else {
                                    WriteError("[config.properties] <param:.> requerido: ");
                                    LOG.info("[config.properties] <param:.> no incluido"+ENTRADA);
                                }
                            }
                            default -> {
                                WriteError("[config.properties] <val:.> requerido: ");
                                LOG.info("[config.properties] <val:.> no incluido"+ENTRADA);
                            }
                        }

                        return true;

                    case "lista":
                        WritePort("$<Proceso de Lista de moviles... Espere Respuesta!");
                        try(I_RedisAB y_red=new C_Redis("vid")) {
                            WritePort("$>"+y_red.ListVIds().toString());
                        } catch(Exception e) {
                            WriteError("Proceso de Listado de Moviles");
                            LOG.info("Error del proceso de Lista de VIDs: "+ENTRADA);
                        }

                        return true;

                    case "ota":
                        y_otr=new JSONObject().put("acc","ota");
                        if (!y_acc.has("vid"))
                            WriteError("Corrija <vid> de OTA: ");

                        else {
                            if (!y_acc.has("ota"))
                                WriteError("Corrija <ota>: ");
                            else {
                                boolean y_rota = false;

                                WritePort("$<Enviando OTA... Espere Respuesta!\r\n");

                                long y_vid = 0;
                                // A String vid that is not a number throws NumberFormatException
                                // here, which ends the session through the catch below.
                                if (y_acc.get("vid") instanceof Long)
                                    y_vid = y_acc.getLong("vid");
                                else if (y_acc.get("vid") instanceof String)
                                    y_vid = Long.parseLong(y_acc.getString("vid"));

                                // Only a positive vid is sent; otherwise y_rota stays false and
                                // the client gets the "not linked" error.
                                if (y_vid > 0) {
                                    // The tag is optional and defaults to an empty string.
                                    y_rota=CONTE.EnviarOTA(y_vid,y_acc.getString("ota"),y_acc.has("tag") ? y_acc.getString("tag") : "");
                                }
                                if (y_rota) {
                                    y_otr.put("msg", y_acc.getString("ota") + " Enviado");
                                    WritePort("\r\n$>" + y_otr.toString());

                                    LOG.info("OTA a sido Enviado: " + ENTRADA);
                                } else {
                                    WriteError("Movil no Enlazado, OTA No pudo ser enviado, intente mas tarde");
                                    LOG.info("Movil no Enlazado OTA NO pudo ser Enviado: " + ENTRADA);
                                }
                            }
                        }

                        return true;

                    case "version":
                        WritePort("$>{\"ver\":\""+Iop.S_Version+"\"}");

                        return true;

                    case "reboot":
                        WritePort("$<Reboot now...");

                        LOG.info("REBOOT Aplicado...");

                        // A positive S_OFF makes T_Gestor rebuild its resources instead of
                        // stopping.
                        T_Gestor.S_OFF=1;
                        return false;
                    
                    default:
                        WriteError("<accion> ");
                        LOG.info("Error en JSON del Servicio Remoto");

                        return true;
                }

            } else {
                WriteError("Corrija falta de <accion>: ");
                LOG.info("Error de Falta de ACCION: "+ENTRADA);

                return true;
            }
        } catch(IOException | NumberFormatException | JSONException e) {
            WriteError("Comando Sintaxis JSON:  CORRIJA ");
            LOG.info("Error de sintaxis JSON en comando accion"+ENTRADA);

            return false;
        }
    }

    /**
     * Escribir en el puerto de respuesta al cliente del servicio
     * @param y_msg Mensaje a enviar
     * @throws IOException
     */
    private void WritePort(String y_msg) throws IOException {
        // Every message ends with '\n' and is flushed right away, so the client gets each reply as
        // soon as it is written.
        y_msg=y_msg.concat("\n");
        SALT.write(y_msg.getBytes());
        SALT.flush();
    }

    /**
     * Envia un error al cliente como un JSON
     * @param _err Descripcion del error
     * @throws IOException
     */
    private void WriteError(final String _err) throws IOException {
        // The err text goes into the JSON without escaping, so it must not contain quotes. The acc
        // field echoes the offending buffer, quoted.
        WritePort("$>{\"err\":\""+_err+"\", \"acc\":"+JSONObject.quote(ENTRADA.toString())+"}");
    }

    /**
     * Cierre del socket entrante para el servicio
     */
    private void CerrarSocket() {
        // Both streams are closed in one try, so a failure closing ENTT skips closing SALT.
        try {
            ENTT.close();
            SALT.close();
        } catch (IOException e) {
            LOG.error("Confusion en el cierre de Stream del SERVICIO...");
        }try {
            // Runs in its own try, so the socket is still closed when closing a stream fails.
            SOC.close();
        } catch (IOException e) {
            LOG.error("Confusion en el cierre de Socket del SERVICIO...");
        }
    }
}
