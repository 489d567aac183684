/*
 * Passes device commands to one listener as counter and cash-info change events, passes on
 * reconnects, and hands printer checks and requests to the model. The instance and recipient
 * numbers are ignored, so a single listener and queue serve every caller.
 */
package org.quaterix;

import org.apache.commons.lang.StringUtils;
import org.quaterix.reader.ComPacket;
import org.quaterix.utils.PiritCommands;

import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;

public class SingleQuateRixApiImpl implements InternalQuateRixApi {

	private final ProxyModel model;

	/**
	 * The last addListener call wins; while null, device commands and reconnects notify nobody.
	 */
	QuateRixPacketListener listener;

	public SingleQuateRixApiImpl(ProxyModel model) {
		this.model = model;
	}

	@Override
	public void onCommandFromDevice(ComPacket packet) {
		if (listener == null) {
			return;
		}
		if (StringUtils.isEmpty(packet.getPacketCommand())) {
			return;
		}
		String packetCommand = packet.getPacketCommand();
		if (PiritCommands.COUNTERS_CHANGERS.contains(packetCommand)) {
			listener.onCountersChanged();
		}
		// Command "21" also counts as a cash change, and one command can trigger both
		// notifications.
		if (packetCommand.equals("21") || PiritCommands.CASH_INFO_CHANGERS.contains(packetCommand)) {
			listener.onCashInfoChanged();
		}
	}

	@Override
	public void onReconnect() {
		if (listener != null) {
			listener.onReconnect();
		}
	}

	@Override
	public void addListener(QuateRixPacketListener listener, int instanceNumber) {
		this.listener = listener;
	}

	@Override
	public boolean isPrinterConnected(int instanceNumber) {
		return model.getHardwareChecker().isFiscalPrinterConnected();
	}

	@Override
	public ComplexResponse send(ComplexRequest request, int recipientNumber) {
		return model.getInternalKktCommandQueue().send(request);
	}

}
