/*
 * Forwards the payload of a printer's TCP frame to the address and port in the frame's own header,
 * and wraps the server's reply in a new 40-byte header so the printer gets one frame back.
 * sendToOism and sendToOkp differ only in which timeout and IP settings they pass to exchange. The
 * IP setting is not used to connect; it is only passed to refreshIfExpired after a failure. Every
 * failure, from connecting, writing, a short read or a timeout, ends in the same catch and gives
 * null.
 */
package org.quaterix.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.quaterix.ProxyModel;
import org.quaterix.SettingValue;
import org.quaterix.SettingsManager;
import org.quaterix.WritableSetting;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One exchange with the OISM (check-mark mode) or the OKP (FN-key mode) server: the frame's
 * payload goes to the destination in its header, and the server's answer comes back as one TCP
 * frame for the printer.
 */
public class TCPService {

    private static final Logger LOG = LoggerFactory.getLogger(TCPService.class);
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private final ProxyModel model;

    public TCPService(ProxyModel model) {
        this.model = model;
    }

    public ComPacket sendToOism(ComPacket packet) {
        SettingsManager settings = model.getSettings();
        return exchange(packet, settings.getOismTimeout(), settings.getOismIP());
    }

    public ComPacket sendToOkp(ComPacket packet) {
        SettingsManager settings = model.getSettings();
        return exchange(packet, settings.getOkpTimeout(), settings.getOkpIP());
    }

    /**
     * @return the answer frame, or null on failure
     */
    private ComPacket exchange(ComPacket packet, SettingValue timeoutSetting, WritableSetting ipSetting) {
        TcpHeader header = packet.getTcpHeader();
        byte[] frame = packet.getPacketBody();
        // The configured seconds become milliseconds; this one value bounds both the connect and
        // each blocking read below.
        int timeout = (int) TimeUnit.SECONDS.toMillis(getTimeoutSeconds(timeoutSetting));
        try (Socket socket = new Socket()) {
            // With a read timeout set, a silent server makes readFully throw
            // SocketTimeoutException, which the catch turns into a null result instead of a hung
            // thread.
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(header.getDstIp(), header.getDstPort()), timeout);
            OutputStream out = socket.getOutputStream();
            // The first TcpHeader.SIZE bytes are the printer-side header and are not sent; the
            // server gets only the payload after them.
            out.write(frame, TcpHeader.SIZE, frame.length - TcpHeader.SIZE);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[TCPThread.HEADER_SIZE];
            // readFully blocks until the whole fixed-size reply header has arrived, because the
            // payload length is read out of it on the next line.
            in.readFully(head);
            byte[] data = new byte[TCPThread.getPacketLength(head)];
            in.readFully(data);
            LOG.debug("Answer from {}: {} {}", header, ByteArrayLog.onlyHex(head), ByteArrayLog.onlyHex(data));

            // The length field counts the new header as well, so with a 100-byte payload it is 140
            // plus the reply header's size.
            TcpHeader responseHeader = new TcpHeader(header.asResponse(TcpHeader.SIZE + head.length + data.length));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(responseHeader.getBody());
            response.write(head);
            response.write(data);
            return new ComPacket(response.toByteArray(), ComPacket.STATUS.TCP, null, null, responseHeader);
        } catch (Exception e) {
            LOG.error("Exchange with {} failed: {}", header, e.getMessage());
            // The IP setting is refreshed only here, after a failed exchange, and only if it has
            // expired.
            model.getSettings().refreshIfExpired(ipSetting);
            return null;
        }
    }

    /**
     * Falls back to 10 seconds for an invalid setting, a blank value, a non-number, zero or a
     * negative number; for example " 15 " gives 15, while "0" and "abc" both give 10.
     */
    private int getTimeoutSeconds(SettingValue timeoutSetting) {
        String value = timeoutSetting.isValid() ? StringUtils.trimToNull(timeoutSetting.getValue()) : null;
        try {
            return value == null || Integer.parseInt(value) <= 0 ? DEFAULT_TIMEOUT_SECONDS : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_SECONDS;
        }
    }
}
