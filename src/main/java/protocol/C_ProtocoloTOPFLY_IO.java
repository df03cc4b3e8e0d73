/*
 * Reads framed binary messages from a device connection one at a time, rebuilds each one as an
 * uppercase hex string, sends an acknowledgement back and rejects a frame whose checksum and
 * serial repeat the previous frame's. Iniciar must run first: it fills the ACK template with the
 * header byte and the device id, then hands off to Reactivar, which binds the streams and records
 * the starting checksum. Each getTramas call then parses one frame, checks its device id against
 * that template, acknowledges it and updates the duplicate record. setEnviaOTA writes hex-encoded
 * commands as raw bytes on the same output.
 */
package protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class C_ProtocoloTOPFLY_IO {
	//============================================================================
	// VARIABLES LOCALES Y GLOBALES DE USUARIO
	//============================================================================	
	
	
	private final byte[] ACK = {0x00,00,00,00,0x0f,00,00,00,00,00,00,00,00,00,00};
	private List<Integer> x_ackx;
	private int x_proto;
	private BufferedInputStream x_entt;
	private BufferedOutputStream x_salt; 
	/**
	 * Holds checksum<<16 | serial of the last accepted frame; -1 means nothing has been recorded
	 * yet.
	 */
	private int x_csumprevio = -1;
	
	private int x_xi, x_xj, x_len, x_byte, x_csum;
	private int x_tango,x_itera,x_razon,x_ok;
	
	//============================================================================
	// CICLO DE VIDA INICIA --> RECEPTA TRAMAS --> CLOSE
	//============================================================================			
		
	public int Iniciar(long _vid,int _proto,BufferedInputStream _entt, BufferedOutputStream _salt,int _tipo,int _tango,int _csum, int _csumprevio) {
		
		x_ackx = C_ProtocoloTOPFLY.getNeedACK(_proto);
		x_proto = _proto;
		this.ACK[0] = (byte) _proto;this.ACK[1] = (byte) _proto;
		this.ACK[2] = (byte) _tipo;
		this.x_csumprevio = _csumprevio;
		this.x_itera=0;
		
		
		try {
			
			// Padding and then taking the last 16 characters in pairs fills ACK[14] down to
			// ACK[7]. For vid 8, "08" becomes ACK[14]=0x08 and the rest are 0x00. Each decimal
			// pair is parsed as hex, so "45" becomes 0x45. A negative vid puts '-' into a pair,
			// which throws and returns -3.
			String y_vid = "000000000000000".concat(String.valueOf(_vid));

			int y_j=y_vid.length(),y_k;
			
			for (int y_i=14; y_i>=7;y_i--) {
				y_k = Integer.parseInt(y_vid.substring(y_j-2,y_j),16);
				this.ACK[y_i] = (byte) y_k;
				y_j=y_j-2;
			}			
			
		} catch (NumberFormatException e) {
			return -3;
		}
						
		return Reactivar(_entt,_salt, _tipo, _tango, _csum);
	}
	
	public int Reactivar(BufferedInputStream _entt, BufferedOutputStream _salt,int _tipo,int _tango,int _csum ) {
		
		this.x_entt = _entt;
		this.x_salt = _salt;
		this.x_csum = _csum;
		this.x_tango = _tango;
		this.ACK[2] =(byte) _tipo;
		
		// A packed value equal to _csumprevio gives -4; otherwise the result is x_itera, which is
		// 0 when called from Iniciar.
		if (this.setTestDuplicacion()) return -4;
		
		return this.x_itera;
	}
	
	private boolean setTestDuplicacion() {
		
		// Packs the checksum above the low 16 bits of the serial: csum 0x3A with tango 0x0102
		// gives 0x3A0102. Only the immediately previous frame is compared.
		this.x_csum = (this.x_csum<<16);
		this.x_csum = this.x_csum|(this.x_tango&0x00ffff);
	
		if (this.x_csumprevio == this.x_csum ) return true;

		this.x_csumprevio=this.x_csum;
		return false;
	}
			
	public void Cerrar() throws Exception {
		this.x_entt.close();
		this.x_salt.close();
	}
		
	public int getTango() {
		return this.x_tango;
	}
	
	public int getTipo() {
		// ACK[2] is a signed byte, so types above 0x7F come back negative.
		return ACK[2];
	}
	
	public int getCSum() {
		return this.x_csumprevio;
	}
	
	//============================================================================
	// RECEPTAR TRAMA	
	//============================================================================						
	public int getTramas(StringBuilder _trama) {
			
		/*
		 * >=0 OK (longitud de la trama)
		 * -2 READ STREAM FAILED
		 * -3 TRAMA FORMAT INCORRECT
		 * -4 DUPLICATE CSUM
		 * -5 TIME OUT
		 */		
		
		this.x_csum = 0;
		this.x_xi = 0;this.x_xj = 0;this.x_len = 0;		
		// This is only a provisional loop bound until the length bytes at positions 4-5 replace
		// it.
		this.x_itera = 10;
		
		if (!_trama.isEmpty()) _trama.setLength(0);
		
		
		try {

			do {
				this.x_byte = this.x_entt.read(); 
				// End of stream gives -2; read() blocks until a byte arrives or the socket times
				// out (-5).
				if (this.x_byte<0)return -2;

				this.x_xi++;
				// Positions 1-3 are the two header bytes and the type. The checksum starts at the
				// type byte, so the header bytes are never summed.
				switch(this.x_xi) {
					case 1: 
						if (this.x_byte!=this.x_proto) {
							this.x_ok = this.ErrorTrama();
							if (this.x_ok<0) return this.x_ok;
							// After a resync the found header byte stands as position 2, so the
							// next byte read is taken as the type.
							this.x_xi=2;
						}
						continue;
					case 2: 
						if (this.x_byte!=this.x_proto) {
							// Returns -3 with only the two header bytes in _trama.
							_trama.append(String.format("%02x", this.x_proto)).append(String.format("%02x", this.x_byte).toUpperCase());
							return -3;
						}  
						continue;
					case 3: 
						_trama.append((this.x_proto==0x25?"2525":"2727")).append(String.format("%02x", this.x_byte).toUpperCase());
						this.ACK[2]=(byte) this.x_byte;
						this.x_csum = this.x_byte;						
						continue;
				}
					
				// Every byte from position 4 on is summed and appended as hex.
				this.x_csum += this.x_byte;
				_trama.append(String.format("%02x", this.x_byte).toUpperCase());		
				
				// x_xj tracks the phase. Phase 0 reads the big-endian length (bytes 4-5). Phase 1
				// copies the serial (bytes 6-7) into ACK[5..6] so the reply echoes it. Phase 2
				// requires bytes 8-15 to equal ACK[7..14]. Phase 3 takes the reason byte, and
				// phase 4 passes the remaining bytes through.
				switch(this.x_xj) {
					case 0:						
						if (this.x_xi==4) this.x_len=(this.x_byte<<8);
						else {
							// With length bytes 0x00 and 0x2E, x_itera becomes 46. The loop stops
							// once x_xi reaches it, so the length counts every byte, header
							// included.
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
						if (this.ACK[this.x_xi-1] != (byte) this.x_byte) return -3;
						if (this.x_xi>=15) {							
							this.x_xj=3;
						}																
						continue;
					case 3:			
						// The reason byte is at position 46 for header 0x25 with type 0x14, and at
						// position 17 for header 0x27 with type 0x04. Any other combination moves
						// straight to phase 4.
						if (this.x_proto==0x25 ) {
							if (this.ACK[2] == 0x14) {	
								if (this.x_xi<46) continue;
								this.x_razon = this.x_byte;								
							}
						}else if (this.x_proto==0x27 ) {
							if (this.ACK[2] == 0x04) {
								if (this.x_xi<17) continue;
								this.x_razon = this.x_byte;		
							}
						}							
						this.x_xj=4;
						continue;						
					case 4:
						
				}
					
			} while ( this.x_xi < this.x_itera );
			
			// The acknowledgement is written before the duplicate check, so a repeated frame is
			// still answered.
			this.Acknowledge();
			
			
		}catch (SocketTimeoutException e1) {
			return -5;
		}catch (IOException e2) {
			return -2;
		}catch (NumberFormatException e) {
			return -3;
		}
		
		// Keeps only the low byte of the sum; a sum of 0x1A3 becomes 0xA3.
		this.x_csum = this.x_csum&0x000000ff;
		if (this.setTestDuplicacion()) return -4;
		
		return this.x_itera;		
	}		
	
	private int ErrorTrama() {
		// E S T U D I A R   E S T E   E S C E N A R I O
		int y_i=0,y_h=0;
		
		// x_proto is -1 during the scan and is set again only when two header bytes are found.
		this.x_proto=-1;						
		
		try {
											
			// available() limits the scan to bytes already buffered, at most 10, so the resync
			// never blocks.
			while (this.x_entt.available()>0 && y_i < 10) {												
				this.x_byte = this.x_entt.read();
				if (this.x_byte<0) return -2;
				// Counts consecutive bytes equal to the session's header (ACK[0]) within at most 10
				// already-available bytes. The second one found becomes the protocol byte again.
				y_h = (this.x_byte==this.ACK[0])?y_h+1:0;
				if (y_h>=2) {
					this.x_proto = this.x_byte;
					return 0;
				}
				y_i++;
			}			
		} catch (IOException e) {
			return -2;
		}	
		
		
		return -3;
	}
	
	//============================================================================
	// RESPONDER LA TRAMA	
	//============================================================================		
	
	private void Acknowledge() throws IOException {
		// These types get a 16-byte reply: length byte 0x10 and the reason at index 15. Other
		// types are answered with the 15-byte template only if listed in x_ackx; all others get no
		// reply.
		if ((this.x_proto==0x25 && this.ACK[2] == 0x14) || (this.x_proto==0x27 && this.ACK[2] == 0x04) ) {
			byte[] y_acka = new byte[16];
			System.arraycopy(this.ACK, 0, y_acka, 0, this.ACK.length);
			y_acka[4]=0x10;
			y_acka[15]=(byte)this.x_razon;
			this.setACK(y_acka);
			
		}else if (x_ackx.contains((int) this.ACK[2])) this.setACK(this.ACK);						
	}		
	
	/**
	 * Synchronized on the instance so acknowledgements and OTA writes from different threads don't
	 * interleave on x_salt.
	 */
	private synchronized void setACK(byte[] _ack) throws IOException {	
		x_salt.write(_ack);
		x_salt.flush();
	}
	
	public boolean setEnviaOTA(String _ota) {
		if (_ota.isEmpty()) return true;
		
		try {
			// The string is split into two-character chunks, and an odd trailing character is
			// ignored. Any non-hex chunk makes the method return false before anything is written.
			Matcher y_match = Pattern.compile("..").matcher(_ota);
			List<Byte> y_bys = new ArrayList<>();			
			
			while (y_match.find()) {
				y_bys.add((byte)Integer.parseInt(y_match.group(), 16 ));
			}
			
			byte[] y_bytes = new byte[y_bys.size()];
		
			for(int y_i=0;y_i<y_bys.size();y_i++) {
				y_bytes[y_i] = y_bys.get(y_i);
			}
			
			this.setOTA(y_bytes);
			
		}catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	private synchronized void setOTA(byte[] _bytes) throws Exception {	
		x_salt.write(_bytes);
		x_salt.flush();
	}
	
}
