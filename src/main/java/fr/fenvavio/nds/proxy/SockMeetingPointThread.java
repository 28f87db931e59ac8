/*
 * Relays bytes both ways between two sockets on a single pool thread by polling each with a short
 * read timeout and alternating directions. NDSProxy passes the back-end socket as sock1 and the
 * player socket as sock2. On exit the thread closes both sockets and tells NDSProxy to forget the
 * client number.
 */
package fr.fenvavio.nds.proxy;

import fr.fenvavio.com.socket.SSLServerClient;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockMeetingPointThread implements Runnable {
	private Logger _log = LoggerFactory.getLogger(SockMeetingPointThread.class);
	private SSLServerClient _sock1;
	private SSLServerClient _sock2;
	private long _clientId;
	private static final int DEFAULT_BUFFER_SIZE = 16384;

	public SockMeetingPointThread(long clientId, SSLServerClient sock1, SSLServerClient sock2)
			throws IOException, InterruptedException {
		_sock1 = sock1;
		_sock2 = sock2;
		_clientId = clientId;
	}

	public void forceStop() {
		try {_sock1.close();} catch (Exception e) {}
		try {_sock2.close();} catch (Exception e) {}
	}
	
	@Override
	public void run() {
		// Tracks which socket the current read or write uses, so the catch block can tell whether
		// a failure came from _sock1.
		SSLServerClient activeSock = null;
		try {
			lastActivity = System.currentTimeMillis();
			// A 5 ms timeout makes an idle read throw SocketTimeoutException at once, letting one
			// thread serve both directions in turn.
			_sock1.get_socket().setSoTimeout(5);
			_sock2.get_socket().setSoTimeout(5);

			_log.info("Start communication");
		    
		    int bytesRead = -1;
		    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			
			// Ends after 15000 ms without forwarded bytes: with lastActivity 1000, at 16001 the
			// test 1000 > 1001 fails.
			while (lastActivity > System.currentTimeMillis() - 15000 && _sock1.isConnected() && _sock2.isConnected()) { // 15 secondes sans activité
				// Envoi "player" -> Server
				try {
					activeSock = _sock1;
					bytesRead = _sock1.getM_inputstream().read(buffer);
					// -1 means end of stream, so either side closing ends the whole relay.
					if (bytesRead > -1) {
						activeSock = _sock2;
						_sock2.getM_outputstream().write(buffer, 0, bytesRead);
						setLastActivity(System.currentTimeMillis());
					} else {
						break;
					}
				} catch (SocketTimeoutException e) {
				}
				
				// Envoi "server" -> Player
				try {
					activeSock = _sock2;
					bytesRead = _sock2.getM_inputstream().read(buffer);
					if (bytesRead > -1) {
						activeSock = _sock1;
						_sock1.getM_outputstream().write(buffer, 0, bytesRead);
						setLastActivity(System.currentTimeMillis());
					} else {
						break;
					}
				} catch (SocketTimeoutException e) {
				}
			} 
		} catch (Exception e) {
			_log.info("Exption ", e);
			
			// A close_notify during the handshake on _sock1 exits the whole JVM, not just this
			// relay.
			if (activeSock == _sock1 && e.getMessage() != null && e.getMessage().contains("Received close_notify during handshake")) {
				_log.error("Close notify, possible problems, restart proxy");
				System.exit(-1);
			}
		} finally {
			_log.info("End of this thread");
			// Runs on every exit path, so the maps and active count in NDSProxy are updated even
			// after an exception.
			forceStop();
			try {NDSProxy.getInstance().terminateClient(_clientId);} catch (Exception e) {e.printStackTrace();}
		}
		
		Thread.currentThread().interrupt();
	}

	private long lastActivity = 0;
	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}
}
