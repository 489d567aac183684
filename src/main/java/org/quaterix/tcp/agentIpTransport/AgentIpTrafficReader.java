/*
 * Reads bytes from one socket on its own thread and passes them to a PackageReader, which calls
 * command for each complete packet it assembles. command then forwards that packet to the agent
 * queue of proxy model 1. Each readData call reads until no data has arrived for about one second,
 * and run repeats it every 10 ms. An I/O error or end of stream interrupts the thread, clears
 * active and closes the input, after which run closes the socket.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.CommonResources;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTrafficReader extends Thread implements PackageReaderListener {

	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	private Socket socket;
	private DataInputStream bis;
	protected PackageReader packageReader;
	/**
	 * Volatile so that other threads polling isActive see the value set to false after a read
	 * error.
	 */
	private volatile boolean active = true;
	
	/**
	 * Reused read buffer of 4096 bytes, and each chunk is copied out before it is handed to the
	 * package reader.
	 */
	private byte[] data = new byte[0x1000];
	private int byteCount = 0;
	
	public AgentIpTrafficReader(Socket s) throws IOException {
		socket = s;
		bis = new DataInputStream(s.getInputStream());
		active = true;
		packageReader = new PackageReader(true, this);
	}
	
	@Override
	public void run(){
		try {
			// readData interrupts the current thread on an I/O error, so this check ends the loop
			// on the next pass.
			while(!Thread.interrupted()) {
				try {
					readData(bis);
					sleep(10);
				} catch (InterruptedException ie) {
					currentThread().interrupt();
					break;
				} catch (Exception e) {
					LOG.error("Error", e);
					break;
				}
			}
		} finally {
			try  {
				closeStream();
				socket.close();
			} catch (Exception e) {
				LOG.error("Error", e);
			}
		}
	}

	private void readData(DataInputStream in) throws Exception {
		try {
			long readStartTime = System.currentTimeMillis();
			boolean endTimeOut = false;
			while(!endTimeOut) {
				// A negative count means the peer closed the stream, and it is turned into an
				// IOException so that the shared error handling below runs.
				if ((byteCount = in.read(data)) > 0) {
					byte[] readBytes = new byte[byteCount];
					System.arraycopy(data, 0, readBytes, 0, byteCount);
					
					LOG.debug("read --> {}", new ByteArrayLog(readBytes));
					packageReader.write(readBytes, byteCount);
				} else if (byteCount == 0) {
					// The one-second limit is measured from the start of this call and is not
					// restarted by data arriving.
					if (System.currentTimeMillis() >= (readStartTime + 1000)) {
						endTimeOut = true;
					}
				} else if (byteCount < 0) {
					throw new IOException("Socket close");
				}
			}
		} catch (IOException eio) {
			LOG.error("Error", eio);
			currentThread().interrupt();
			closeStream();
			active = false;
		}
	}

	@Override
	public void command(ComPacket result) {
		LOG.debug("send to physical --> {}", result);
		CommonResources.getInstance().getProxyModel(1).addPacketToAgent(result);
	}
	
	public boolean isActive() {
		return active;
	}

	private void closeStream() {
		if (bis != null) {
			try {
				bis.close();
				bis = null;
			} catch (IOException e) {
				LOG.error("Error input stream error", e);
			}
		}
	}
}
