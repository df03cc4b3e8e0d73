package publisher;

import connections.C_ServicioUDP;
import connections.R_Runners;

import database.C_Redis;
import database.I_RedisBKP;

import iop.C_Logger;

import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import process.T_Gestor;
import process.T_Listener;

public final class T_BufferConsumer extends Thread implements AutoCloseable {
    private final Logger LOG = C_Logger.getLogger(T_BufferConsumer.class) ;
    private final AbstractQueue<String> BUFFER = new C_Buffer() ;
    private final AtomicLong TOT ;
    private boolean x_off = false ;
       
    // Thread Constructor
    public T_BufferConsumer ( AtomicLong _tot ) {  
        this.setName( "TH-BUFFER-CONSUMER" ) ;
        TOT = _tot ;
        LOG.info( "Start BufferConsumer..."  ) ;
    }
    
    // Starts the consumer and returns its buffer; exits if a previous run is still alive
    public AbstractQueue<String> getBuffer () throws Exception { 
        // Waits briefly for a previous run to end; a thread still alive here means the process
        // exits rather than starting twice.
        this.join( 500 ) ;
        if ( this.isAlive() ) {
            LOG.error( "Cierre de IOP por BufferConsumer ocupado"  ) ;
            System.exit( 1 ) ;
        }
        this.start(); 
        return BUFFER ; 
    }
    
    // Start Thread: Consumer Buffer 
    @Override
    public void run() {  
        LOG.info("BufferConsumer ON!"  ) ; 
        StringBuilder y_rec = new StringBuilder() ;
        boolean y_1er = true ; x_off = false ;
        do  {
            try ( C_PublisRabbitMQ y_prod = new C_PublisRabbitMQ() ;
                  C_ServicioUDP y_dif = new C_ServicioUDP() ) {    
                LOG.info("Conexion RabbitMQ OK..."  ) ;
                getBackup(); R_Runners.S_FINAL = false ;
                T_Listener.S_ACOPLAR = true ; y_dif.Open() ;  
                if ( y_1er ) { y_1er = false ; }
                do {
                    // Wait for new frames when the buffer is empty
                    if ( BUFFER.isEmpty() ) { this.join(1000) ; }
                    if ( ! BUFFER.isEmpty() ) {
                        if ( ! y_rec.isEmpty() ) { y_rec.setLength( 0 ) ; }
                        y_rec.append( BUFFER.poll() ) ;
                        // The string "off" is the shutdown sentinel pushed by close(); it ends
                        // both loops without being counted or published.
                        if ( y_rec.toString().equals("off") ) { x_off = true ;    }
                        else {  y_prod.PublicarMQ( y_rec ) ;
                                TOT.incrementAndGet() ;
                                y_dif.EmisorUDP( y_rec ) ; y_rec.setLength( 0 ) ; }    
                    }
                } while( ! x_off ) ; 
            }
            catch( Exception e ) {
            if ( ! x_off ) { LOG.error("Sin Conexion de RabbitMQ: ".concat( 
                e.getMessage() != null ? e.getMessage() : "Desconocido" ) ) ; }     
                // A failure on the very first connection attempt ends the consumer for good and
                // sets T_Gestor.S_OFF to -1 instead of retrying.
                if ( y_1er ) { x_off = true ; T_Gestor.S_OFF = -1 ; }
                // The event whose publication failed goes back to the buffer
                if ( ! y_rec.isEmpty() ) { BUFFER.offer( y_rec.toString() ) ; y_rec.setLength( 0 ) ; }
            }
            T_Listener.S_ACOPLAR = false ;
            // After a lost connection the loop waits five seconds, then the pending frames go to
            // Redis right before reconnecting, so a reconnection finds the buffer empty.
            if ( ! x_off ) { R_Runners.S_FINAL = true ;
                try { this.join( 5000 ) ; setBackup() ; }
                catch( InterruptedException e ) {
                    LOG.error("Severidad BufferConsumer (End with S.O.)"  ) ;
                    System.exit(1) ;
                }
            }
        } while( ! x_off ) ;
        LOG.info("BufferConsumer OFF!"  ) ;      
    }
    
    // getBackup(BUFFER <- BKP)
    private void getBackup () {
        LOG.info("Recuperacion de Buffer Backup..."  ) ;
        // Frames still in memory take precedence; the Redis backup is only loaded into an empty
        // buffer.
        if ( ! BUFFER.isEmpty() ) { return ; }
        try ( I_RedisBKP y_red = new C_Redis("backup")) {
            long y_tot = y_red.getTotalBKP() ;
            if ( y_tot > 0 ) {
                // Backup keys are numbered from 1 to the stored total, matching the numbering
                // written by setBackup.
                for ( long y_i = 1; y_i <= y_tot; y_i += 1 ) {
                    BUFFER.offer( y_red.getBKP( y_i ) ) ;
                }
            }
            // The backup is deleted even when the total is zero, so stale entries are never loaded
            // twice.
            y_red.getEliminarBKP() ;
            LOG.info("Buffer Recupero ".concat(
				String.valueOf( y_tot ) ).concat(" Tramas") ) ;
        }
        catch( Exception e ) {
            LOG.error("No se pudo recuperar el Backup "
                      + "de Buffer ".concat( 
                      e.getMessage() != null ? e.getMessage() : "Desconocido" ) ) ;
        }
    }
    
    // setBackup(BKP <- BUFFER)
    private void setBackup () {
        if ( BUFFER.isEmpty() ) { return; }
        try {
        try ( I_RedisBKP y_red = new C_Redis("backup")) {
            LOG.info("Iniciando Backup de Buffer..."  ) ;
            // Appended after the backup of an earlier failed attempt, numbered on from its total.
            int y_i = (int) y_red.getTotalBKP();
            while ( ! BUFFER.isEmpty() ) {
                // Taken from the buffer only once it is saved, so a failed write keeps it
                String y_tra = BUFFER.peek() ;
                // Reaching the sentinel discards the rest and marks the consumer off, leaving the
                // outer loop to exit.
                if (y_tra.equals("off")) { BUFFER.clear();
                    x_off = true ; return ;
                }
                y_red.setBKP( ++y_i , y_tra ); BUFFER.poll() ;
            }
            LOG.info("Se resguardaron en Backup: ".concat( 
                    String.valueOf( y_i ) ).concat(" tramas"));
        } 
        } catch( Exception e ) { 
            // Without Redis the frames stay in memory for the next attempt or the reconnection
            LOG.error("Error de Buffer Backup"  ) ; return ;
        }
        BUFFER.clear();
    }
   
   // Close Object
   @Override
   public void close() throws InterruptedException { 
       // Queues the sentinel and blocks until run() drains up to it and returns.
       BUFFER.add( "off" ); this.join(); BUFFER.clear(); 
   }
}
