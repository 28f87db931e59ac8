/*
 * Relays bytes between two sockets with one thread per direction, supervised by this thread. Each
 * MeetingPointThread does blocking reads from its source and writes to its target, recording when
 * it last forwarded data. The constructor builds both copy threads and starts the supervisor,
 * which starts them and polls once a second. When either copy thread dies or either side has been
 * idle for 30 s, it stops both and closes the sockets.
 */
package fr.fenvavio.nds.proxy;

import fr.fenvavio.com.socket.SSLServerClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockMeetingPointThread_ToRemove extends Thread {
	private final Thread way1;
	private final Thread way2;

	private final MeetingPointThread mpt1;
	private final MeetingPointThread mpt2;

	private class MeetingPointThread implements Runnable {
		private final SSLServerClient _source;
		private final SSLServerClient _target;

		/**
		 * volatile because the copy thread writes it while the supervisor reads it.
		 */
		private volatile long lastActivity = System.currentTimeMillis();
		private static final int DEFAULT_BUFFER_SIZE = 2048;
		/**
		 * Cleared by forceStop from the supervisor, but checked only between reads, so a copy
		 * thread blocked in read stops only once its socket is closed.
		 */
		private volatile boolean running = true;
		private Logger _log = LoggerFactory.getLogger(MeetingPointThread.class);

		public MeetingPointThread(SSLServerClient source, SSLServerClient target) throws IOException {
			_source = source;
			_target = target;
		}

		@Override
		public void run() {
			_log.info("Start communication");

			try {
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int bytesRead = 0;
				while (running && bytesRead != -1 && _source.isConnected() && _target.isConnected()) {
					// Blocks in read until data or end of stream; -1 leaves bytesRead at -1, which
					// also ends the outer loop.
					while (running && ((bytesRead = _source.getM_inputstream().read(buffer)) != -1)) {
						_target.getM_outputstream().write(buffer, 0, bytesRead);

						setLastActivity(System.currentTimeMillis());
					}
					Thread.sleep(5);
				}
			} catch (Exception e) {
				_log.info("Exption ", e);
			} finally {
				_log.info("End of this thread");
			}
		}

		public void forceStop() {
			running = false;
		}

		public long getLastActivity() {
			return lastActivity;
		}

		public void setLastActivity(long lastActivity) {
			this.lastActivity = lastActivity;
		}
	}

	private Logger _log = LoggerFactory.getLogger(SockMeetingPointThread_ToRemove.class);
	private final SSLServerClient _sock1;
	private final SSLServerClient _sock2;

	public SockMeetingPointThread_ToRemove(SSLServerClient sock1, SSLServerClient sock2)
			throws IOException, InterruptedException {
		_sock1 = sock1;
		_sock2 = sock2;

		mpt1 = new MeetingPointThread(sock1, sock2);
		mpt2 = new MeetingPointThread(sock2, sock1);

		way1 = new Thread(mpt1);
		way2 = new Thread(mpt2);
		
		// Starting here means the supervisor runs as soon as construction ends; all final fields
		// are assigned before this call.
		start();
	}

	public void forceStop() {
		try {_sock1.close();} catch (Exception e) {}
		try {_sock2.close();} catch (Exception e) {}
	}
	
	@Override
	public void run() {
		way1.start();
		way2.start();

		try {
			// Example: if mpt2 last forwarded at 0 and it is now 30001, 0 > 1 fails and both
			// directions are stopped.
			while (way1.isAlive() && way2.isAlive() && !way1.isInterrupted() && !way2.isInterrupted() && mpt1.getLastActivity() > System.currentTimeMillis() - 30000 && mpt2.getLastActivity() > System.currentTimeMillis() - 30000) {
				sleep(1000l);
			}
		} catch (Exception e) {
			_log.info("Exption ", e);
		} finally {
			_log.info("Demande d'arrêt des Meeting points " + way1.getId() + " et " + way2.getId());
			// Arrêt demandé (soit exception soit timeout), on ferme donc les
			// sockets et on interromp les threads des meeting points
			mpt1.forceStop();
			// The flags and interrupts alone cannot free a thread blocked in read; the forceStop
			// call below closes both sockets, which ends those reads.
			mpt2.forceStop();

			way1.interrupt();
			way2.interrupt();

			forceStop();

			_log.info("Fin de la demande d'arrêt");
		}
	}
}
