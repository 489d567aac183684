/*
 * Keeps a set of device settings in step with the device by exchanging read (command "11") and
 * write (command "12") packets, one request at a time. requestAll and the refresh methods
 * invalidate values and queue them. getPacketToSend turns the queues into packets and records each
 * in a pending map keyed by packet id. processResponse matches answers against those maps, stores
 * results, marks settings unsupported, tracks the shift-open flag and leaves answers to
 * user-issued requests alone. Writable settings compute their target value from a related read
 * value or the local address, and a write is sent only once the device value is known and differs.
 */
package org.quaterix;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsManager {

	private static final Logger log = LoggerFactory.getLogger(SettingsManager.class);

	public static final int INTERNAL_STATUS_PACKET_ID = 224;
	public static final int INTERNAL_TCP_RESULT_PACKET_ID = 118;
	public static final int INTERNAL_GET_SERIAL_NUMBER_PACKET_ID = 228;
	public static final int INTERNAL_GET_NOTICE_INFO_PACKET_ID = 227;

	private static final int KKT_IP = 73;
	private static final int OFD_HOST = 77;
	private static final int OFD_IP = 75;
	private static final int OISM_HOST = 203;
	private static final int OISM_IP = 201;
	private static final int OISM_TIMEOUT = 204;
	private static final int OKP_HOST = 93;
	private static final int OKP_IP = 91;
	private static final int OKP_PORT = 92;
	private static final int OKP_TIMEOUT = 94;

	/**
	 * Compared with differences of System.currentTimeMillis(), so it is in milliseconds.
	 */
	private final long settingsResultLifetime;
	private final ProxyModel model;

	private AtomicBoolean shiftOpened = new AtomicBoolean(false);
	/**
	 * While this map or queuedToSet holds anything, getPacketToSend returns null, so at most one
	 * manager request is outstanding at a time.
	 */
	private Map<Integer, SettingValue> queuedToRead = Collections.synchronizedMap(new HashMap<>());
	private Map<Integer, WritableSetting> queuedToSet = Collections.synchronizedMap(new HashMap<>());
	/**
	 * User-sent packets keyed by id; a later packet with the same id replaces the earlier one, and
	 * a matching answer removes the entry and is not processed as a manager result.
	 */
	private Map<Integer, ComPacket> userQueuedToReadAndSet = Collections.synchronizedMap(new HashMap<>());

	private final SettingValue ofdHost;
	private final SettingValue oismHost;
	private final SettingValue okpUrl;
	private final SettingValue oismTimeout;
	private final SettingValue okpTimeout;
	private final WritableSetting kktIP;
	private final WritableSetting ofdIP;
	private final WritableSetting oismIP;
	private final WritableSetting okpIP;
	private final WritableSetting okpPort;

	private BlockingQueue<SettingValue> toRead = new LinkedBlockingQueue<>();
	private BlockingQueue<WritableSetting> toWrite = new LinkedBlockingQueue<>();
	/**
	 * Compared by reference in requestAll(ComPacket).
	 */
	private ComPacket openShiftPacket;
	private Pattern urlPattern = Pattern.compile("(?:[A-z]+?://)?(?<host>.+?):(?<port>\\d+)");
	private Consumer<Boolean> shiftStateListener;

	SettingsManager(long settingsResultLifetime, ProxyModel model) {
		this.settingsResultLifetime = settingsResultLifetime;
		this.model = model;

		ofdHost = new SettingValue(OFD_HOST, 225);

		oismHost = new SettingValue(OISM_HOST, 226);

		okpUrl = new SettingValue(OKP_HOST, 229);

		oismTimeout = new SettingValue(OISM_TIMEOUT, 230);

		okpTimeout = new SettingValue(OKP_TIMEOUT, 231);

		// The related value is null, so this write waits on no read and always takes the machine's
		// own address.
		kktIP = new WritableSetting(KKT_IP, 232, null, relatedValue -> getLocalIp());

		ofdIP = new WritableSetting(OFD_IP, 233, ofdHost, this::resolveHost);

		oismIP = new WritableSetting(OISM_IP, 234, oismHost, this::resolveHost);

		okpIP = new WritableSetting(OKP_IP, 235, okpUrl, (rawUrl) -> {
			if (rawUrl == null) {
				return null;
			}
			try {
				Matcher matcher = urlPattern.matcher(rawUrl);
				if (!matcher.matches()) {
					return null;
				}
				return resolveHost(matcher.group(1));
			} catch (Exception e) {
				log.debug("Invalid url {}: {}", rawUrl, e.getMessage());
				return null;
			}
		});

		// The port is produced only when the host part also resolves, so an unresolvable host
		// yields no port to write.
		okpPort = new WritableSetting(OKP_PORT, 236, okpUrl, (rawUrl) -> {
			if (rawUrl == null) {
				return null;
			}
			try {
				Matcher matcher = urlPattern.matcher(rawUrl);
				if (!matcher.matches()) {
					return null;
				}
				if (resolveHost(matcher.group(1)) == null) {
					return null;
				}
				return matcher.group(2);
			} catch (Exception e) {
				return null;
			}
		});
	}

	public void setShiftStateListener(Consumer<Boolean> shiftStateListener) {
		this.shiftStateListener = shiftStateListener;
	}

	/**
	 * Returns the first non-IPv6 address of the first interface that is up, not loopback, virtual
	 * or point-to-point and whose display name lacks both excluded prefixes; returns null when
	 * none qualifies or any lookup throws.
	 */
	private String getLocalIp() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface ni = networkInterfaces.nextElement();
				if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) {
					continue;
				}
				if (ni.isPointToPoint()) {
					continue;
				}
				String displayName = ni.getDisplayName();
				if (displayName != null && (displayName.startsWith("VirtualBox") || displayName.startsWith("VMware"))) {
					continue;
				}
				Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (inetAddress instanceof Inet6Address) {
						continue;
					}
					return inetAddress.getHostAddress();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Blank input, or DNS resolving switched off in the proxy config, gives null, which later
	 * counts as nothing to write.
	 */
	private String resolveHost(String rawHost) {
		String host = StringUtils.trimToNull(rawHost);
		if (host == null || !model.getProxyConfig().useDnsResolving()) {
			return null;
		}
		return QuateRixApiHolder.getHostResolver().resolve(host);
	}

	private Map<Integer, SettingValue> getQueuedToRead() {
		return queuedToRead;
	}

	private Map<Integer, WritableSetting> getQueuedToSet() {
		return queuedToSet;
	}

	private BlockingQueue<SettingValue> getToRead() {
		return toRead;
	}

	private BlockingQueue<WritableSetting> getToWrite() {
		return toWrite;
	}

	public SettingValue getOismTimeout() {
		return oismTimeout;
	}

	public SettingValue getOkpTimeout() {
		return okpTimeout;
	}

	public WritableSetting getOfdIP() {
		return ofdIP;
	}

	public WritableSetting getOismIP() {
		return oismIP;
	}

	public WritableSetting getOkpIP() {
		return okpIP;
	}

	/**
	 * Reads leave the FIFO queue one at a time in queue order, so validity of okpPort's device
	 * value is taken as a sign that the earlier reads from requestAll have been answered.
	 */
	public boolean isAllRequested() {
		// последний
		return okpPort.getKktValue().isValid();
	}

	public void requestAll() {
		ofdHost.setValid(false);
		oismHost.setValid(false);
		oismTimeout.setValid(false);
		okpTimeout.setValid(false);
		okpUrl.setValid(false);
		ofdIP.getKktValue().setValid(false);
		oismIP.getKktValue().setValid(false);
		kktIP.getKktValue().setValid(false);
		okpIP.getKktValue().setValid(false);
		okpPort.getKktValue().setValid(false);

		// Computed values are cleared too, so computeValue runs again from the freshly read
		// related values.
		ofdIP.getCurrentValue().setValid(false);
		oismIP.getCurrentValue().setValid(false);
		kktIP.getCurrentValue().setValid(false);
		okpIP.getCurrentValue().setValid(false);
		okpPort.getCurrentValue().setValid(false);

		toRead(ofdHost);
		toRead(oismHost);
		toRead(oismTimeout);
		toRead(okpTimeout);
		toRead(okpUrl);
		toRead(ofdIP.getKktValue());
		toRead(oismIP.getKktValue());
		toRead(kktIP.getKktValue());
		toRead(okpIP.getKktValue());
		toRead(okpPort.getKktValue());

		// Writes are queued after the reads, and getPacketToSend drains reads first; a write whose
		// inputs are not yet valid is re-queued by putWritePacketToSend.
		toWrite(ofdIP);
		toWrite(oismIP);
		toWrite(kktIP);
		toWrite(okpIP);
		toWrite(okpPort);
	}

	/**
	 * Skipped when the related value or the device value is known to be unsupported, as such a
	 * value is never read again. Each queued item wakes the physical side.
	 */
	private void toWrite(WritableSetting writableSetting) {
		if ((writableSetting.getKktRelatedValue() == null || writableSetting.getKktRelatedValue().isSupported())
				&& writableSetting.getKktValue().isSupported()) {
			getToWrite().offer(writableSetting);
			model.signalPhysical();
		}
	}

	/**
	 * Values marked unsupported by an error "03" answer are dropped here instead of being queued.
	 */
	private void toRead(SettingValue readOnlyValue) {
		if (readOnlyValue.isSupported()) {
			getToRead().offer(readOnlyValue);
			model.signalPhysical();
		}
	}

	/**
	 * A different packet object triggers a full re-read even if its content is equal; passing the
	 * same object again does nothing.
	 */
	public void requestAll(ComPacket openShiftPacket) {
		if (this.openShiftPacket != openShiftPacket) {
			this.openShiftPacket = openShiftPacket;
			requestAll();
		}
	}

	/**
	 * Returns null while any request awaits its answer, then prefers a queued read over a write;
	 * null also means both queues are empty or the polled write was deferred.
	 */
	public ComPacket getPacketToSend() {
		if (!getQueuedToRead().isEmpty() || !getQueuedToSet().isEmpty()) {
			return null;
		}
		ComPacket readPacket = putReadPacketToSend();
		if (readPacket != null) {
			return readPacket;
		}
		return putWritePacketToSend();
	}

	private boolean isInternalStatusPacket(ComPacket packet) {
		return packet.getPacketId() == INTERNAL_STATUS_PACKET_ID && "00".equals(packet.getPacketCommand());
	}

	/**
	 * processResponse passes "1" as the expected first value and isInternalPacket passes "021".
	 */
	private boolean isInternalGetSerialNumberPacket(ComPacket packet, String value) {
		return packet.getPacketId() == INTERNAL_GET_SERIAL_NUMBER_PACKET_ID && "02".equals(packet.getPacketCommand()) && packet.getPacketValueByIndex(0).equals(value);
	}

	private boolean isInternalGetNoticeInfoPacket(ComPacket packet) {
		return packet.getPacketId() == INTERNAL_GET_NOTICE_INFO_PACKET_ID && "79".equals(packet.getPacketCommand()) && packet.getPacketValueByIndex(0).equals("6");
	}

	public boolean isShiftOpened() {
		return shiftOpened.get();
	}

	/**
	 * compareAndSet(!opened, opened) succeeds only on a real change, so the listener fires once
	 * per transition and a repeated call with the same state does nothing.
	 */
	public void setShiftOpened(boolean opened) {
		if (shiftOpened.compareAndSet(!opened, opened)) {
			log.debug("Shift state is changed to " + (opened ? "opened" : "closed"));
			if (shiftStateListener != null) {
				shiftStateListener.accept(opened);
			}
		}
	}

	/**
	 * Only packets this manager would otherwise treat as its own are recorded, so their answers
	 * can be told apart in processResponse.
	 */
	public void addUserRequest(ComPacket packet) {
		if (packet.getPacketId() == null) {
			return;
		}
		if (isInternalPacket(packet) || isInternalStatusPacket(packet)) {
			userQueuedToReadAndSet.put(packet.getPacketId(), packet);
		}
	}

	/**
	 * Accepts ids 224 through 239 with read or write commands; the id is unboxed, and both callers
	 * reject a null id first.
	 */
	private boolean isConfigPacket(ComPacket packet) {
		Integer id = packet.getPacketId();
		String command = packet.getPacketCommand();
		return id >= INTERNAL_STATUS_PACKET_ID && id <= 239 && ("11".equals(command) || "12".equals(command));
	}

	/**
	 * Matches on id and command, e.g. a user read #225 "11" swallows the answer #225 "11" but not
	 * an answer #225 "12".
	 */
	private boolean removeUserPacket(ComPacket packet) {
		ComPacket userQueuedPacket = userQueuedToReadAndSet.get(packet.getPacketId());
		if (userQueuedPacket != null && userQueuedPacket.getPacketCommand().equals(packet.getPacketCommand())) {
			userQueuedToReadAndSet.remove(packet.getPacketId());
			log.debug("Ignore answer to user queued packet #{} {}", packet.getPacketId(), packet.getPacketCommand());
			return true;
		}
		return false;
	}

	/**
	 * Payload is the index as a decimal string, a fixed "0" and the value; makeReadPacket sends
	 * the same fields without the value.
	 */
	private ComPacket makeWritePacket(int packetId, int index, String value) {
		return ProxyModel.makeCommand(0x12, packetId, ComPacket.STATUS.END, String.valueOf(index), "0", value);
	}

	private ComPacket makeReadPacket(int packetId, int index) {
		return ProxyModel.makeCommand(0x11, packetId, ComPacket.STATUS.END, String.valueOf(index), "0");
	}

	private ComPacket putReadPacketToSend() {
		SettingValue toRead = getToRead().poll();
		if (toRead == null) {
			return null;
		}
		log.debug("Requested to read {}", toRead);
		// Registered as pending before the packet is built, which blocks further requests until
		// processResponse removes it.
		getQueuedToRead().put(toRead.getPacketId(), toRead);
		return makeReadPacket(toRead.getPacketId(), toRead.getIndex());
	}

	private ComPacket putWritePacketToSend() {
		WritableSetting toWrite = getToWrite().poll();
		if (toWrite == null) {
			return null;
		}
		// The device value or related value is not read yet, so the setting goes back to the queue
		// tail and this call sends nothing.
		if (!toWrite.getKktValue().isValid()) {
			toWrite(toWrite);
			return null;
		}
		SettingValue kktRelatedValue = toWrite.getKktRelatedValue();
		if (kktRelatedValue != null && !kktRelatedValue.isValid()) {
			toWrite(toWrite);
			return null;
		}
		if (!toWrite.getCurrentValue().isValid()) {
			toWrite.computeValue();
			// Still invalid after computing, so this setting is dropped without re-queueing and
			// the next queued write is tried.
			if (!toWrite.getCurrentValue().isValid()) {
				return putWritePacketToSend();
			}
		}
		String valueToWrite = toWrite.getCurrentValue().getValue();
		// Nothing to write when the computed value is null or already on the device, e.g. okpUrl
		// port "7790" with device port "7790".
		if (valueToWrite == null || valueToWrite.equals(toWrite.getKktValue().getValue())) {
			return putWritePacketToSend();
		}
		toWrite.setValueToWrite(valueToWrite);
		log.debug("Requested to write {}", toWrite);
		getQueuedToSet().put(toWrite.getKktValue().getPacketId(), toWrite);
		return makeWritePacket(toWrite.getKktValue().getPacketId(), toWrite.getKktValue().getIndex(), toWrite.getValueToWrite());
	}

	/**
	 * Returns true when the answer was consumed as a manager result, false when it belongs to
	 * someone else.
	 */
	public boolean processResponse(ComPacket response) {
		Integer packetId = response.getPacketId();
		if (packetId == null) {
			return false;
		}
		String packetCommand = response.getPacketCommand();
		if ("00".equals(packetCommand)) {
			int packetValueByIndex = Integer.parseInt(response.getPacketValueByIndex(1));
			// Bit value 4 of the second field marks an open shift, e.g. "6" gives 6 & 4 = 4; this
			// path only ever sets the flag to open.
			if ((packetValueByIndex & 4) == 4) {
				setShiftOpened(true);
			}
			if (packetId == INTERNAL_STATUS_PACKET_ID) {
				return !removeUserPacket(response);
			}
			return false;
		}

		if (isInternalGetNoticeInfoPacket(response)) {
			model.getPosKktInterceptor().onResponseTCP(response.toResponse());
			return !removeUserPacket(response);
		}

		// Answers to packets the user sent get false so the manager does not treat them as its own
		// results.
		if (!isConfigPacket(response) && !isInternalGetSerialNumberPacket(response, "1")) {
			return false;
		}
		if (removeUserPacket(response)) {
			return false;
		}
		if (packetCommand.equals("11")) {
			SettingValue requested = getQueuedToRead().remove(packetId);
			if (requested == null) {
				return true;
			}
			// Marked valid even on error, so writes waiting on this value stop deferring; an error
			// answer leaves the value null.
			requested.setValid(true);
			if (response.isSuccessResponse()) {
				requested.setValue(response.getPacketValue());
				log.debug("Read setting {}", requested);
			} else {
				requested.setValue(null);
				if ("03".equals(response.getErrorCodeValue())) {
					// Error code "03" marks the setting unsupported, after which toRead and
					// toWrite never queue it again.
					requested.setSupported(false);
					log.debug("Unsupported setting {}", requested);
				} else {
					log.debug("Read setting error {}", requested);
				}
			}
			return true;
		} else if (packetCommand.equals("12")) {
			// On a failed write the pending entry is removed but the device value is left
			// unchanged, so no retry happens until the next refresh or requestAll.
			WritableSetting requested = getQueuedToSet().remove(packetId);
			if (requested == null) {
				return true;
			}
			if (response.isSuccessResponse()) {
				requested.getKktValue().setValue(requested.getValueToWrite());
				requested.getKktValue().setValid(true);
				requested.setValueToWrite(null);
				log.debug("Written setting {}", requested);
			}
			return true;
		}
		// Serial-number answers with command "02" end here and count as consumed.
		return true;
	}

	private boolean isInternalPacket(ComPacket response) {
		return isConfigPacket(response) || isInternalGetSerialNumberPacket(response, "021") || isInternalGetNoticeInfoPacket(response);
	}

	public void refreshIfExpired(SettingValue readOnlyValue) {
		// With a lifetime of 60000, a value last valid 61 seconds ago has an age above 60000 and
		// is re-read.
		if (System.currentTimeMillis() - readOnlyValue.getLastValidTime() > settingsResultLifetime) {
			refresh(readOnlyValue);
		}
	}

	public void refreshIfExpired(WritableSetting writableSetting) {
		if (System.currentTimeMillis() - writableSetting.getLastComputedTime() > settingsResultLifetime) {
			refresh(writableSetting);
		}
	}

	private void refresh(SettingValue readOnlyValue) {
		readOnlyValue.setValid(false);
		toRead(readOnlyValue);
	}

	/**
	 * Queues the related read, the device read and the write, so the write is deferred until both
	 * reads are answered.
	 */
	public void refresh(WritableSetting writableSetting) {
		writableSetting.invalidateAll();
		requestAll(writableSetting);
	}

	private void requestAll(WritableSetting writableSetting) {
		if (writableSetting.getKktRelatedValue() != null) {
			toRead(writableSetting.getKktRelatedValue());
		}
		toRead(writableSetting.getKktValue());
		toWrite(writableSetting);
	}
}
