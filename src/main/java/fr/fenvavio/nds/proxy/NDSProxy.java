/*
 * A TLS relay that pairs each player connection with a fresh connection from a back-end server.
 * run first blocks until the back-end opens a control connection on the 2443 server, then loops.
 * Each turn pings that control socket, accepts a player on the 443 server, sends "new client",
 * waits for "ok", then accepts a second back-end connection and hands both sockets to a
 * SockMeetingPointThread on a fixed thread pool. Both sockets are stored in two maps keyed by a
 * running client number. The relay thread later reaches terminateClient through getInstance to
 * close them and drop them from the maps.
 */
package fr.fenvavio.nds.proxy;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NDSProxy {
	/**
	 * main may overwrite these from the command line before any SSLServer is built, and every
	 * restart of the server side reads them again.
	 */
	private static String keystorePath = "/server.keystore.jks";
	private static String keystorePass = "KEYSTORE_PASSWORD_PLACEHOLDER";
	private static String keyPass     = "KEY_PASSWORD_PLACEHOLDER";

	private static final Logger _log = LoggerFactory.getLogger(NDSProxy.class);

	/**
	 * Static but set by the constructor, so each new NDSProxy replaces it with a new fixed pool of
	 * MAX_CLIENTS threads; relay tasks beyond 1024 wait in the pool's queue until a thread frees.
	 */
	private static ExecutorService clients = null;

	private static final int MAX_CLIENTS = 1024;
	/**
	 * nbClients only grows and is the key into players and servers, so the first client gets 1;
	 * nbActiveClients is decremented by terminateClient.
	 */
	private static long nbClients = 0;
	private static long nbActiveClients = 0;

	private static HashMap<Long, SSLServerClient> players = new HashMap<Long, SSLServerClient>();
	private static HashMap<Long, SSLServerClient> servers = new HashMap<Long, SSLServerClient>();

	private static NDSProxy instance = null;

	public static void setInstance(NDSProxy proxy) {
		instance = proxy;
	}
	
	/**
	 * Lazy singleton: SockMeetingPointThread calls it to reach terminateClient, so it must return
	 * the instance main started.
	 */
	public static NDSProxy getInstance() {
		if (instance == null) {
			instance = new NDSProxy();
		}
		return instance;
	}

	public NDSProxy() {
		ThreadFactory threadFactory = new NameableThreadFactory("Client");

		clients = Executors.newFixedThreadPool(MAX_CLIENTS, threadFactory);
	}

	SSLServer nsasSideServer = null;
	SSLServer playerSideServer = null;

	/**
	 * Any earlier servers and control socket are closed first. accept blocks until the back-end
	 * connects, and the player-side server is created only afterwards, so no player is taken
	 * before a back-end exists.
	 */
	private void startNsasSideServer() throws UnrecoverableKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		
		if (nsasSideServer != null || nsasMainSocket != null) {
			stopNsasSideServer();
		}
		_log.error("Start NSAS server side");

		nsasSideServer = new SSLServer(2443, 15000, keystorePath, keystorePass, keyPass, true, true, true);
		_log.info("Listen for nds server");
		nsasMainSocket = nsasSideServer.accept();
		nsasSideServer.setTimeout(3000);

		_log.info("Listen for new client");
		playerSideServer = new SSLServer(443, 10000, keystorePath, keystorePass, keyPass, false, true, false);
	}

	/**
	 * Each reference is nulled so startNsasSideServer and the finally block in run see a clean
	 * state.
	 */
	private void stopNsasSideServer() throws IOException {
		_log.error("Stop NSAS server side");
		if (nsasSideServer != null) {
			nsasSideServer.close();
		}
		nsasSideServer = null;

		if (nsasMainSocket != null) {
			nsasMainSocket.close();
		}
		nsasMainSocket = null;

		if (playerSideServer != null) {
			playerSideServer.close();
		}
		playerSideServer = null;
	}

	SSLServerClient nsasMainSocket = null;

	public void run() {
		try {
			startNsasSideServer();

			// Loop until nsas side socket is disconnected
			while (nsasMainSocket.isConnected()) {
				// Control if nsas side socket is alive
				nsasMainSocket.write("still there ?");
				try {
					// A wrong reply, a timeout or a socket error restarts the whole server side,
					// which drops the player listener and blocks again until the back-end
					// reconnects.
					String answer = nsasMainSocket.read(2000);
					_log.info("Ask server still there, Server answer " + answer);
					if (!answer.equals("yes i am")) {
						_log.error("Answer is not correct, restart NSAS server side");
						// We maybe have a problem
						// Restart server
						stopNsasSideServer();
						startNsasSideServer();
					}
				} catch (SocketTimeoutException | SocketException e) {
					_log.error("No answer from NSAS server, restart NSAS server side", e);
					// We maybe have a problem
					// Restart server
					stopNsasSideServer();
					startNsasSideServer();
				}

				// nsas side socket is alive
				_log.info("Waiting for new client");
				SSLServerClient playerSocket = null;

				// Waiting for new client on player side socket
				try {
					// A timeout here goes back to the top of the loop, so the back-end is pinged
					// again before the next accept.
					playerSocket = playerSideServer.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (playerSocket == null) {
					Thread.sleep(500);
					continue;
				}

				_log.info("New client, ask server to set a new Socket");

				// Tell server that there is a new player (client)
				nsasMainSocket.write("new client");

				// Wait for server that he is ready to receive connection from nsas
				// side
				try {
					// The back-end must answer exactly "ok"; anything else or a timeout closes the
					// waiting player and skips it.
					String readyAnswer = nsasMainSocket.read(2000);
					_log.info("Server answer : " + readyAnswer);
					if (!readyAnswer.equals("ok")) {
						_log.info("Server is not ready");
						playerSocket.close();
						continue;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					if (playerSocket != null) {
						playerSocket.close();
					}
					_log.info("Server didn't anwser");
					continue;
				}

				// Register nsas side socket
				_log.info("Wait for server side socket");

				SSLServerClient nsasSocket = null;
				try {
					// After "ok" the back-end is expected to open a new connection, and that
					// socket is paired with this player under the next client number.
					nsasSocket = nsasSideServer.accept();

					// Launch communication
					nbClients++;
					nbActiveClients++;
					_log.info("Start meeting point thread for client n°" + nbClients);
					players.put(nbClients, playerSocket);
					servers.put(nbClients, nsasSocket);
					clients.execute(new SockMeetingPointThread(nbClients, nsasSocket, playerSocket));
				} catch (Exception e) {
					e.printStackTrace();
					_log.info("Exception ", e);
					if (playerSocket != null) {
						playerSocket.close();
					}
					if (nsasSocket != null) {
						nsasSocket.close();
						// Removal uses the current nbClients, which matches the entries put just
						// before only if the failure happened after they were stored.
						players.remove(nbClients);
						servers.remove(nbClients);
					}
				}
			}
		} catch (Exception e) {
			_log.info("Exption ", e);
		} finally {
			// Each close has its own try so one failure does not leave the other two open.
			try {
				_log.info("Close nvs socket");
				if (nsasMainSocket != null)
					nsasMainSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (nsasSideServer != null)
					nsasSideServer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (playerSideServer != null)
					playerSideServer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from a relay thread's finally block, after it has closed both sockets itself, so
	 * these closes may act on already closed sockets.
	 */
	public void terminateClient(long clientId) {
		_log.info("Terminate client n°" + clientId + " - " + nbActiveClients + " active(s) / " + MAX_CLIENTS);

		if (players.get(clientId) != null)
			players.get(clientId).close();
		if (servers.get(clientId) != null)
			servers.get(clientId).close();

		players.remove(clientId);
		servers.remove(clientId);

		nbActiveClients--;
	}

	public static void main(String[] args) throws UnrecoverableKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

		// Get keystore parameters
		// --keystorePath=<path>
		// --keystorePass=<password>
		// --keyPass=<password>

		for (String arg : args) {
			// contains plus replace strips the prefix, so "--keyPass=abc" sets keyPass to "abc".
			if (arg.contains("--keystorePath=")) {
				keystorePath = arg.replace("--keystorePath=", "");
			}
			if (arg.contains("--keystorePass=")) {
				keystorePass = arg.replace("--keystorePass=", "");
			}
			if (arg.contains("--keyPass=")) {
				keyPass = arg.replace("--keyPass=", "");
			}
		}

		NDSProxy proxy = NDSProxy.getInstance();
		// run returns only when the control socket loop ends or an exception escapes; System.exit
		// then ends the process, including any pool threads still relaying.
		proxy.run();

		// As we quit we stop whole process
		System.exit(-1);
	}
}
