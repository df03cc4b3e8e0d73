/*
 * Reads the first frame on a new device connection, extracts the header byte, type, serial, device
 * id and checksum, sends an acknowledgement and returns those values through a JSON supplier.
 * HandShake drives the byte-by-byte parse, calls ErrorTrama to resync after a bad first byte and
 * calls Acknowledge once the frame is complete. The parse counters are fields that HandShake never
 * resets, so an instance handles one handshake. The returned values line up with the parameters of
 * C_ProtocoloTOPFLY_IO.Iniciar.
 */
package protocol;

import iop.C_Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;

public class C_ProtocoloTOPFLY_LOGIN {
	
	//============================================================================
	// VARIABLES LOCALES Y GLOBALES DE USUARIO	
	//============================================================================	
	private final Logger LOG = C_Logger.getLogger(C_ProtocoloTOPFLY_LOGIN.class);
	/**
	 * Same layout as the reply template in C_ProtocoloTOPFLY_IO, but here bytes 7-14 are filled
	 * from the frame instead of being checked against it.
	 */
	private final byte[] ACK = {0x00,00,00,00,0x0f,00,00,00,00,00,00,00,00,00,00};
	private List<Integer> x_ackx;
	private final StringBuilder TRAMA = new StringBuilder();
	private int x_proto;
	private int x_byte,x_razon=-1;
	private long x_vid = 0;
	/**
	 * x_itera starts at 70 only as a loop bound until the length bytes are read.
	 */
	private int x_xi=0, x_xj=0, x_tango=0, x_csum=0, x_len=0, x_itera=70;	
		
	
	//============================================================================
	// CICLO DE VIDA INICIA --> HANDSHAKE --> CLOSE
	//============================================================================
	public void SocketOFF(Socket _soc) {
		try {
			if (!_soc.isClosed()) _soc.close();			
		} catch (IOException e) {
			LOG.error("socket Handshake close");
		}
		
	}
	
	public Supplier<JSONObject> HandShake(BufferedInputStream _entt, BufferedOutputStream _salt) throws Exception {
				
		if (!this.TRAMA.isEmpty()) this.TRAMA.setLength(0);		
		
		try {
										
			do {
				
				this.x_byte = _entt.read();  
				if (this.x_byte<0) throw new Exception("HandShake Desconecion Remota");
				
				this.x_xi++;						
				
				switch(this.x_xi) {
				
				case 1 : 					 
					switch (x_byte) {
					case 0x25: this.x_proto = 0x25;break;
					case 0x27: this.x_proto = 0x27;break;
					default:this.x_proto =-1;break;
					}	
					
					// A single non-header character ends the handshake with a code instead of a
					// frame. For '$', (int)(random*10+1) is 1..10, %4 makes it 0..3 and +1 gives
					// 1..4. 'A', 'B', 'S' and 'P' map to -1 through -4.
					if (this.x_byte!=this.x_proto) {
						// CODIGOS DE UN SOLO CARACTER
						if (this.x_byte =='$') return () -> new JSONObject().put("code",(int)(Math.random()*10+1)%4+1);
						else if (this.x_byte =='A') return () -> new JSONObject().put("code",-1);
						else if (this.x_byte =='B') return () -> new JSONObject().put("code",-2);
						else if (this.x_byte =='S') return () -> new JSONObject().put("code",-3);
						else if (this.x_byte =='P') return () -> new JSONObject().put("code",-4);
												
						// ERRORES
						this.ErrorTrama(_entt);
						// ErrorTrama returns only after finding two header bytes. With no
						// continue, control falls into case 2, where x_byte equals the new x_proto
						// and passes.
						this.x_xi=2;
					}else continue;
				case 2: 
					if (this.x_byte!=this.x_proto) throw new Exception("Header Invalidos para la trama HandShake");
					
					continue;					
				case 3:
					// The header is confirmed by this point, so the reply template and the ack
					// list are set up here.
					x_ackx = C_ProtocoloTOPFLY.getNeedACK(x_proto);
					this.ACK[0] = (byte) x_proto;
					this.ACK[1] = (byte) x_proto;
					this.x_csum = this.x_byte;
					this.TRAMA.append((this.x_proto==0x25?"2525":"2727")).append(String.format("%02x", this.x_byte).toUpperCase());
					this.ACK[2]=(byte)x_byte;
											
					continue;					
				}							
				
				this.x_csum += this.x_byte;
				this.TRAMA.append(String.format("%02x", this.x_byte).toUpperCase());								
				
				switch(this.x_xj) {					
					case 0:						
						if (this.x_xi==4) this.x_len=(this.x_byte<<8);
						else {
							this.x_itera=this.x_len|this.x_byte;
							this.x_xj=1;
						}
						continue;
					case 1:						
						this.ACK[this.x_xi-1] = (byte) this.x_byte;
						if (this.x_xi==6) this.x_len=(this.x_byte<<8);
						else {
							this.x_tango=this.x_len|this.x_byte;
							this.x_xj=2;
						}												
						continue;
					case 2: 
						// Bytes 8-15 are copied into ACK[7..14] so the reply carries the device
						// id.
						this.ACK[this.x_xi-1] = (byte) this.x_byte;
						if (this.x_xi>=15) {
							// TRAMA has 14 hex characters before the id (4 header, 2 type, 4
							// length, 4 serial), so this parses the id's 16 hex digits as a
							// decimal number. Any A-F digit throws, and that failure is re-raised
							// as an Exception.
							this.x_vid= Long.parseLong(this.TRAMA.substring(14));
							this.x_xj=3;
						}
						continue;	
					case 3:
						// Unlike the per-frame parser, this checks only type 0x14 for the reason
						// byte at position 46, whatever the header.
						if (this.ACK[2] == 0x14) {	
							if (this.x_xi<46) continue;
							this.x_razon = this.x_byte;								
						}						
						this.x_xj=4;
				}
					
			} while ( this.x_xi < this.x_itera );
					
		}catch (SocketTimeoutException e1) {
			throw new Exception("Handshake Time Out");
		}catch (IOException e2) {
			throw new Exception("HandShake Desconecion Remota");
		}catch (Exception e3) {
			// Every failure leaves as a plain Exception, and only the message tells a timeout from
			// a disconnect.
			throw new Exception(e3.getMessage());
		}
		
		this.Acknowledge(_salt);

		// Masked after the acknowledgement, leaving only the low byte of the sum.
		this.x_csum &=0x000000ff;
		
		// RETORNAR DESPUES DEL ACKNOWLEDGE TODOS LOS PARAMETROS		
		return () -> new JSONObject()
					.put("vid",this.x_vid)
					.put("proto",this.x_proto)
					.put("tipo",this.ACK[2])
					.put("tango",this.x_tango)
					.put("csum",this.x_csum)
					.put("trama",this.TRAMA.toString());				
		
	
	}			
			
	private void ErrorTrama(BufferedInputStream _entt) throws Exception {
		// E S T U D I A R   E S T E   E S C E N A R I O
		LOG.info("Inicio Header con caracter extrano, Byte: "+this.x_byte);
		
		int y_i=0,y_h=0;
		this.x_proto=-1;						
		
		while (_entt.available()>0 && y_i < 10) {												
			this.x_byte = _entt.read();
			
			if (this.x_byte<0) throw new Exception("Validacion de Header en HandShake Interrumpido");
			
			// 0x25 and 0x27 both count, even mixed: 0x25 followed by 0x27 sets x_proto to 0x27.
			y_h = (this.x_byte==0x25)?y_h+1:(this.x_byte==0x27)?y_h+1:0;
			if (y_h>=2) {
				this.x_proto = this.x_byte;
				return;
			}
			y_i++;
		}		
		
		throw new Exception("Header Invalido para la trama HandShake");		
	}		
		
	private void Acknowledge(BufferedOutputStream _salt) throws Exception {
		
		try {
			
			// The 16-byte reply puts 0x10 in the length byte and the reason at index 15. For
			// example, with header 0x27 and type 0x04 the reason is whatever byte was last stored
			// in x_razon.
			if ((this.x_proto==0x25 && this.ACK[2] == 0x14) || (this.x_proto==0x27 && this.ACK[2] == 0x04)) {

				byte[] y_acka = new byte[16];
				System.arraycopy(this.ACK, 0, y_acka, 0, this.ACK.length);
				y_acka[4]=0x10;
				y_acka[15]=(byte)this.x_razon;
				_salt.write(y_acka);
				_salt.flush();
				
			}else if (x_ackx.contains((int) this.ACK[2])) {
				_salt.write(this.ACK);
				_salt.flush();
			}		
			
		}catch (IOException e) {
			throw new Exception("No se pudo concretar Acknowledge en Handshake");
		}
	}		
	
}
