/*
 * Forwards a message, which arrives as numbered parts on the model's TCP queue, to a remote TCP
 * server and queues the server's reply back to the model. The run loop passes each part to
 * exchange, which appends the part's body to tcpBodyOut and keeps the first part's header in
 * tcpHeader as the destination. The last part triggers sendPacket, which connects, writes the
 * buffered body, then reads a fixed-size reply head followed by a body whose length comes from
 * that head. The reply is wrapped as a result command with an attached body packet and handed to
 * the model. Connection failures are reported through a fail command, the per-address cool-down
 * mode and a settings refresh.
 */
package org.quaterix.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPThread implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(TCPThread.class);

    /**
     * Compared with the first four bytes of each reply head by handleNoticeResponse.
     */
    private static final byte[] HEADER_MARK_SIGNATURE = new byte[]{(byte)0xDD, (byte)0x80, (byte)0xCA, (byte)0xA1};
	
	/**
	 * Length of the reply head read before the body, and it must cover bytes 24-25 that
	 * getPacketLength reads.
	 */
	static final int HEADER_SIZE = 30;

	private final SettingsManager settings; 

    /**
     * Collects the bodies of all parts of one message in arrival order, and is cleared only when a
     * part with sequence number 1 arrives.
     */
    private ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();
    
    /**
     * Header of the first part of the current message, which supplies the destination address and
     * the template for the reply header.
     */
    private TcpHeader tcpHeader = null;

    private ProxyModel model;
    
	/**
	 * Used both as the socket read timeout and as the longest time readSocketStream waits without
	 * receiving any byte.
	 */
	private final int readTimeout = (int)TimeUnit.SECONDS.toMillis(300);
    private final int connectTimeout = (int)TimeUnit.SECONDS.toMillis(10);


	public TCPThread(ProxyModel model) {
		this.model = model;
		this.settings = model.getSettings();
	}
    
    public void setTcpHeader(TcpHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }
	
	@Override
	public void run() {
		model.setLogMarkMdc();
		LOG.debug("TCP thread started");
        // Thread.interrupted clears the flag, so an interrupt seen here ends the loop once and is
        // not kept.
        while (!Thread.interrupted()) {
			try {
	            ComPacket packet = model.getPacketToTcp();
	            if (packet != null) {
	            	exchange(packet);
	            }
			} catch (InterruptedException ie) {
				break;
			} catch (Exception ex) {
				try {
					Thread.sleep(1000);
					LOG.error("", ex);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		LOG.debug("TCP finished");
	}

    private void exchange(ComPacket packet) {
        TcpHeader header = packet.getTcpHeader();

        // Sequence number 1 opens a new message, so data left from an earlier message is dropped
        // and this header becomes the destination.
        if (header.getSeqNo() == 1) {
            tcpBodyOut.reset();
            tcpHeader = header;
        }
        // skip the 40-byte TCP header of each packet
        tcpBodyOut.write(packet.getPacketBody(), TcpHeader.SIZE, packet.getPacketBody().length - TcpHeader.SIZE);

        // Sending happens only on the part whose number equals the total count. For a count of 3,
        // parts 1, 2 and 3 are concatenated and sent when part 3 arrives, while a number above the
        // count is only logged and its body stays buffered.
        if (header.getSeqNo() == header.getArcNo()) {
            sendPacket();
        } else if (header.getSeqNo() > header.getArcNo()) {
            LOG.debug("try write seq = {} of arc = {}", header.getSeqNo(), header.getArcNo());
        }
    }

    private void closeSocket(Socket requestSocket) {
        try {
        	requestSocket.close();
        } catch (IOException ex) {
            LOG.warn("Error on close socket: {}", ex.getMessage());
        }
	}


    private void sendPacket() {

    	model.setAutoAnswerMode(false);

        Socket requestSocket = null;
        String host = tcpHeader.getDstIp();
        int port = tcpHeader.getDstPort();
        try {
			// The in-progress flag is cleared in the finally block, and this includes the early
			// return for the zero address.
			model.tcpSendInProcess(true);

            if (tcpHeader.getDstIp().equals("0.0.0.0")) {
                model.sendFailTcpCommandToPhysic();
                if (model.isTcpReadMode()) {
                	settings.refresh(settings.getOfdIP());
					settings.refresh(settings.getOismIP());
                }
                return;
            }

            requestSocket = new Socket();
            // Setting the read timeout before connecting makes every blocking read in read() give
            // up after 300 seconds.
            requestSocket.setSoTimeout(readTimeout);
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            requestSocket.connect(socketAddress, connectTimeout);

            // send and read check the mode again themselves, and read checks once more after
            // receiving data.
            if (model.isTcpReadMode()) {
                send(requestSocket.getOutputStream());

                read(requestSocket.getInputStream());
                // A full successful exchange turns off the cool-down for this host and port.
                model.getModeManager().getCoolDownMode(host, port).disable();
            } else {
            	LOG.debug("Sending will not be performed (tcp mode disabled)");
            }
        } catch (Exception ex) {
            LOG.error("Unable to connect to {}:{} ({})", host, port, ex.getMessage());
            if(model.isTcpReadMode()) {
            	model.sendFailTcpCommandToPhysic();
            }
            model.getModeManager().getCoolDownMode(host, port).tryToEnable();
            if (model.isTcpReadMode()) {
            	settings.refreshIfExpired(settings.getOfdIP());
            	settings.refreshIfExpired(settings.getOismIP());
            }
        } finally {
        	model.tcpSendInProcess(false);
        	if (requestSocket != null) {
        		closeSocket(requestSocket);
        	}
		}
	}

	private void send(OutputStream out) throws IOException {
		if (!model.isTcpReadMode()) {
			LOG.debug("Sending will not be performed (tcp mode disabled)");
			return;
		}

		// The buffer is not cleared after sending, so the same bytes stay in it until the next
		// part numbered 1 arrives.
		byte[] bytes = tcpBodyOut.toByteArray();
		
		LOG.debug("Sending data ({}): {}", bytes.length, ByteArrayLog.onlyHex(bytes));

		out.write(bytes);
		out.flush();
	}

	protected void read(InputStream in) throws IOException {
		if (!model.isTcpReadMode()) {
			LOG.debug("Reading will not be performed (tcp mode disabled)");
			return;
		}

		byte[] head = readSocketStream(in, HEADER_SIZE, "head");
		// For example, byte 24 = 0x10 and byte 25 = 0x01 give 0x0110 = 272 body bytes, and a
		// length of 0 yields an empty body without reading.
		int messageLength = getPacketLength(head);

		LOG.debug("Read header (message length {}): {}", messageLength, ByteArrayLog.onlyHex(head));
		
		byte[] data = readSocketStream(in, messageLength, "body");

		LOG.debug("Read data ({}): {}", data.length, ByteArrayLog.onlyHex(data));

		ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
		fullOut.write(head);
		fullOut.write(data);

		// A reply that has been fully read is still dropped if read mode was turned off meanwhile.
		if (!model.isTcpReadMode()) {
			LOG.debug("Answer will be discarded (tcp mode disabled)");
			return;
		}
        
        handleNoticeResponse(head);
		model.responseTCP(getResponseTcpCommand(fullOut));
	}

    // a response starting with the mark signature additionally queues an END command
    private void handleNoticeResponse(byte[] head) {
        for (int i=0; i<HEADER_MARK_SIGNATURE.length; i++) {
            if (head[i] != HEADER_MARK_SIGNATURE[i]) {
                return;
            }
        }
        model.addToTCPResponseQueue(ProxyModel.makeCommand(0x79, SettingsManager.INTERNAL_GET_NOTICE_INFO_PACKET_ID, ComPacket.STATUS.END, "6"));
    }

    private ComPacket getResponseTcpCommand(ByteArrayOutputStream response) throws IOException {
        // The parameter is the full reply size as text, so a 30-byte head plus a 272-byte body
        // gives "302".
        ComPacket headerPacket = ProxyModel.makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP,
        		"" + response.size());
        
        ComPacket bodyPacket = getResponse(response);
        headerPacket.setBodyPacket(bodyPacket);
        
        return headerPacket;
    }

    private ComPacket getResponse(ByteArrayOutputStream response) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The length given to the response header adds TcpHeader.SIZE, the same header size that exchange
		// strips from each incoming packet.
		TcpHeader responseTcpHeader = new TcpHeader(tcpHeader.asResponse(response.size() + TcpHeader.SIZE));
		baos.write(responseTcpHeader.getBody());
        baos.write(response.toByteArray());
        
        return new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null, responseTcpHeader);
    }

    /**
     * Fills exactly partSize bytes or throws. A read of zero bytes checks how long it has been
     * since the last progress against readTimeout, and any nonzero read restarts that wait.
     */
    private byte[] readSocketStream(InputStream is, int partSize, String description) throws IOException {
		byte[] part = new byte[partSize];

		int allCount = 0;
		long timeOutStart = System.currentTimeMillis();
		
		for(;;) {
            if (is.available() < 0) {
                break;
            }

			int read = is.read(part, allCount, partSize - allCount);
			allCount += read;
			
			// End of stream (-1) fails at once, even if part of the block has arrived.
			if(read == -1) {
				throw new IOException("read TCP " + description + " fail");
			}
			
			if(read == 0) {
				// нет информации в сокете
				if((timeOutStart + readTimeout) <= System.currentTimeMillis()) {
					throw new IOException("Timeout get answer " + description + " from Server");
				}
			} else {
				timeOutStart = System.currentTimeMillis();
			}

			// With partSize 0, the first read asks for zero bytes and the loop exits at once with
			// an empty array.
			if(allCount >= partSize) {
				break;
			}
		}
		
		if(allCount == partSize) {
			return part;
		}
		
		throw new IOException("Can't get answer " + description + " from Server, get " + allCount + " bytes");
	}

	// message length is stored little-endian at bytes 24-25 of the header
	static int getPacketLength(byte[] buffer) {
		return (buffer[24] & 0xFF )| (buffer[25] & 0xFF) << 8;
	}

}
