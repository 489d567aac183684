/*
 * Runs on its own thread and writes answers to one socket for packets taken from the agent queue
 * of proxy model 1. A packet matching command 5 is answered directly with ComPacket.ACK_PACKET.
 * Any other packet is turned into an InfoCommandRequest, sent as a single-command ComplexRequest
 * through the model's internal command queue, and the matching response is encoded as a framed
 * packet. A missing packet, response or per-command result sends nothing in that pass. A write
 * error interrupts the thread, closes the stream and clears active, so the loop ends and the
 * socket is closed.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;
import ru.vallera.kkt.InfoCommandRequest;

public class AgentIpTrafficWriter extends Thread {
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	private Socket socket;
	private DataOutputStream bos;
	/**
	 * Volatile so that other threads polling isActive see the value set to false after a write
	 * error.
	 */
	private volatile boolean active = true; 
	
	public AgentIpTrafficWriter(Socket s) throws IOException {
		socket = s;
		bos = new DataOutputStream(s.getOutputStream());
		active = true;
	}
	
	@Override
	public void run(){
		try {
			while (!Thread.interrupted()) {
				try {
					ComPacket packet = null;
					try {
						packet = getCommandForSend();
					} catch(Exception e) {
						LOG.error("Error", e);
					}
					if (packet != null) {
						send(bos, packet);
					}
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
			} catch(Exception e) {
				LOG.error("Error", e);
			}
		}
	}
	
	/**
	 * An IOException is handled here and not rethrown, so run learns of it only through the
	 * interrupt it sets.
	 */
	private void send(OutputStream out, ComPacket packet) throws IOException {
		try {
			out.write(packet.getPacketBody());
			out.flush();
			LOG.debug("send <-- <{}> {}", packet.getRecipientNumber(), packet);
		} catch (IOException eio) {
			LOG.error("SocketReader error", eio);
			currentThread().interrupt();
			closeStream();
			active = false;
		}
	}
	

	private ComPacket getCommandForSend() {
		ProxyModel model = CommonResources.getInstance().getProxyModel(1);
		ComPacket packetToSend = model.getPacketToAgent();
		if (packetToSend == null) {
			return null;
		}
		
		// Command 5 is answered without going through the command queue.
		if (packetToSend.testCommand((byte) 5)) {
			return ComPacket.ACK_PACKET;
		}
		
		InfoCommandRequest command = packetToCommand(packetToSend);
		ComplexRequest request = new ComplexRequest("single-dk", Collections.singletonList(command));
		ComplexResponse response = model.getInternalKktCommandQueue().send(request);
		if (response == null) {
			return null;
		}
		
		// The result is looked up with the same request object that was put into the
		// ComplexRequest.
		CommandResponse commandResponse = response.getResponses().get(command);
		if(commandResponse == null) {
			return null;
		}

		ComPacket packet = responseToCommand(packetToSend.getPacketId(), packetToSend.getPacketCommand(), commandResponse);
		// The recipient is this model's instance number, which send writes into its debug log.
		packet.setRecipientNumber(model.getInstanceNumber());
		return packet;
	}

	private InfoCommandRequest packetToCommand(ComPacket packetToSend) {
		return packetToSend.toRequest();
	}
	
	// builds STX, id, command, error code, FS-separated params, ETX and CRC
	private ComPacket responseToCommand(int packetId, String packetCommand, CommandResponse commandResponse) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(2);
			// Only the low byte of the id is kept, so an id of 0x1A5 is written as 0xA5.
			baos.write(packetId & 0xFF);
			// The command and error code use the platform default charset, while the parameters
			// below use CP_866.
			baos.write(packetCommand.getBytes());
			baos.write((commandResponse.getErrorCode() == null ? "00" : commandResponse.getErrorCode()).getBytes());

			// An empty parameter list writes nothing between the error code and ETX.
			if(!commandResponse.getParams().isEmpty()) {
				// As in ProxyModel.makeCommand, an empty parameter keeps its separator.
				baos.write(String.join("\u001c", commandResponse.getParams()).getBytes(ComPacket.CP_866));
			}

			baos.write(3);
			byte[] byteArray = baos.toByteArray();
			// The CRC is computed over every byte from STX up to and including ETX, and it is
			// appended as text.
			baos.write(ComUtils.createCrc(byteArray).getBytes());

			return new ComPacket(baos.toByteArray(), ComPacket.STATUS.PACKET, packetId, packetCommand);
		} catch(IOException ex) {
			// ByteArrayOutputStream does not throw IOException on write, so this path is not
			// expected to run.
			throw new IllegalStateException("Unexpected IO exception on ByteArrayOutputStream", ex);
		}
	}
	
	public boolean isActive() {
		return active;
	}
	

	private void closeStream() {
		if (bos != null) {
			try {
				bos.close();
				bos = null;
			} catch (IOException e) {
				LOG.error("Error input stream error", e);
			}
		}
	}
}
