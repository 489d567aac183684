/*
 * Holds one raw protocol frame as a byte array together with its status, optional packet id,
 * command text and optional TCP header, and decodes fields from the frame on demand. The field
 * getters scan the body for STX (0x02), ETX (0x03) and FS (0x1c) bytes and decode the bytes
 * between them as cp866 text. toRequest and toResponse turn the frame text into request and
 * response objects, splitting parameters on FS. The body array is stored and returned by
 * reference, and checkTcpCrc writes into it.
 */
package org.quaterix.reader;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.InfoCommandRequest;

@SuppressWarnings("CanBeFinal")
public class ComPacket {

    /**
     * Shared single-byte control packets built with status END and no id or command, so toString
     * prints them as one hex byte, for example "0x06"; testCommand compares a body against such a
     * byte.
     */
    public static final ComPacket ACK_PACKET = new ComPacket(new byte[]{(byte)0x06});
    public static final ComPacket NAK_PACKET = new ComPacket(new byte[]{(byte)0x15});
    public static final ComPacket DC3_PACKET = new ComPacket(new byte[]{(byte)0x13});

    public static final Charset CP_866 = Charset.forName("cp866");

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    
    private byte[] packetBody;
    private STATUS status;
    private Integer packetId;
    private String packetCommand;
    private TcpHeader tcpHeader;
    /**
     * Only stored and returned here; it takes no part in equals or hashCode.
     */
    private ComPacket bodyPacket;

    /**
     * Not part of equals or hashCode, so marking a packet cancelled does not change its identity
     * in collections.
     */
    private boolean cancelled;

    public enum STATUS {
        PACKET, END, TCP, ENDTCP, ERROR
    }

    public ComPacket(byte[] packetBody) {
        this(packetBody, STATUS.END, null, null);
    }

    public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand) {
        this(packetBody, status, packetId, packetCommand, null);
    }

    public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand, TcpHeader tcpHeader) {
        this.packetBody = packetBody;
        this.status = status;
        this.packetId = packetId;
        this.packetCommand = packetCommand;
        this.tcpHeader = tcpHeader;
    }

    public TcpHeader getTcpHeader() {
        return tcpHeader;
    }

    /**
     * True only for a body of exactly one byte equal to the given byte; longer frames that start
     * with it do not match.
     */
    public boolean testCommand(byte shortCommand) {
        return packetBody.length == 1 && packetBody[0] == shortCommand;
    }

    public void setPacketBody(byte[] packetBody) {
        this.packetBody = packetBody;
    }

    public byte[] getPacketBody() {
        return packetBody;
    }

    /**
     * Defaults to 1 and is ignored by equals and hashCode.
     */
    private int recipientNumber = 1;
    
    public int getRecipientNumber() {
		return recipientNumber;
	}

    public void setRecipientNumber(int recipientNumber) {
		this.recipientNumber = recipientNumber;
	}
    
    public String getPacketValueOnly() {
        // Drops the first two and last three bytes, so a 10-byte body yields bytes 2 to 6; a body
        // shorter than five bytes makes the length negative and the String constructor throws.
        return new String(packetBody, 2, packetBody.length - 3 - 2, CP_866);
    }
    
    public String getPacketValue() {

        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;

        // Keeps the last STX seen before the first ETX or FS, which ends the scan.
        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == (byte)0x02) { // STX
                stxIndex = i;
            } else if (b == (byte)0x03 || b == (byte)0x1c) { // ETX  FS
                etxIndex = i;
                break;
            }
        }

        int skipFirst = 5;
        // The value starts six bytes after STX and ends before the terminator: with STX at 0 and
        // ETX at 10 the length is 10-0-5-1 = 4, covering bytes 6 to 9. Without STX, or with the
        // terminator too close, the result stays empty.
        if (etxIndex-skipFirst > stxIndex && stxIndex >= 0) {
            byte[] value = new byte[etxIndex - stxIndex - skipFirst - 1];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            result = new String(value, CP_866);
        }

        return result;
    }

    public String getErrorCodeValue() {

        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;

        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == (byte)0x02) { // STX
                stxIndex = i;
            } else if (b == (byte)0x03 || b == (byte)0x1c) { // ETX  FS
                etxIndex = i;
                break;
            }
        }

        // Takes the two bytes at STX+4 and STX+5, so with STX at 0 the code comes from bytes 4 and
        // 5; isSuccessResponse treats "00" as success.
        int skipFirst = 3;
        if (etxIndex-skipFirst > stxIndex && stxIndex >= 0) {
            byte[] value = new byte[2];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            result = new String(value, CP_866);
        }

        return result;
    }

    public boolean isSuccessResponse() {
        return "00".equals(getErrorCodeValue());
    }
    
    public String getSerialNumberValue() {

        String result = "";
        int stxIndex = -1;
        int startFsIndex = -1;
        int endFsIndex = -1;

        // Only the first FS ends this scan; an ETX does not stop it.
        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == (byte)0x02) { // STX
                stxIndex = i;
            } else if (b == (byte)0x1c) { 
            	startFsIndex = i;
                break;
            }
        }

        for (int i = startFsIndex + 1; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == (byte)0x1c) { 
            	endFsIndex = i;
                break;
            }
        }

        // A frame with fewer than two FS separators has no serial number field.
        if (endFsIndex < 0) {
            return result;
        }
        // The serial number is the text strictly between the first and second FS: with FS at 8 and
        // 15 this copies six bytes, 9 to 14.
        byte[] value = new byte[endFsIndex - startFsIndex - 1];
        System.arraycopy(packetBody, startFsIndex + 1, value, 0, value.length);
        result = new String(value, CP_866);

        return result;
    }

    /**
     * Field 0 comes from getPacketValue; field n (n ≥ 1) is the text between the n-th and (n+1)-th
     * FS before ETX, so it stays empty unless n+1 FS bytes occur.
     */
    public String getPacketValueByIndex(int number) {

        if (number == 0) {
            return getPacketValue();
        }

        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;

        int fsIndexPrevios = 0;
        // Each FS shifts the window; with STX at 0, FS at 10 and 15 and number 1, the second FS
        // gives previous 10 and next 15, copying bytes 11 to 14.
        int fsIndexNext = 6;
        int indexNumber = 0;

        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == (byte)0x02) { // STX
                stxIndex = i;
            } else if(b == (byte)0x03) { // ETX
                etxIndex = i;
                break;
            }
        }

        for (int i = stxIndex; i < etxIndex; i++) {
            byte b = packetBody[i];
            if(b == (byte)0x1c) { // FS
                fsIndexPrevios = fsIndexNext;
                fsIndexNext = i;
                indexNumber++;
            }
            // Once the window matches, this branch repeats on every byte until the next FS,
            // rewriting the same result; the ETX check in the else is then skipped.
            if (indexNumber - 1 == number) {
                byte[] value = new byte[fsIndexNext - fsIndexPrevios - 1];
                System.arraycopy(packetBody, stxIndex + fsIndexPrevios + 1, value, 0, value.length);
                try {
                	result = new String(value, "cp866");
                } catch (UnsupportedEncodingException e) {
                    LOG.error("Error get value {} from packet: {}", number, this, e);
                }
            } else if(b == (byte)0x03) { // ETX
                etxIndex = i;
                break;
            }
        }

        return result;
    }

    public STATUS getStatus() {
        return status;
    }

    public Integer getPacketId() {
        return packetId;
    }

    public String getPacketCommand() {
        return packetCommand;
    }

    /**
     * Byte 10 holds the expected CRC; bytes 10 and 11 are zeroed in the body itself before
     * ComUtils.byteCrc runs over the whole array, so a repeated call compares against 0. A null
     * body or one of 11 bytes or fewer passes.
     */
    public boolean checkTcpCrc() {

        boolean result = true;

        if (packetBody != null && packetBody.length > 11) {

            byte expectedCrc = packetBody[10];
            packetBody[11] = 0;
            packetBody[10] = 0;
            byte actualCrc = ComUtils.byteCrc(packetBody);
            
            result = expectedCrc == actualCrc;
        }

        return result;
    }

    public void setBodyPacket(ComPacket bodyPacket) {
        this.bodyPacket = bodyPacket;
    }

    public ComPacket getBodyPacket() {
        return bodyPacket;
    }

    @Override
    public String toString() {
        // Without a header, a packet with id 0, no command and a one-byte body prints as that byte
        // in hex; id 0 with a null command prints only the body; otherwise the id is masked to one
        // byte, so 256 prints as 00.
        if (tcpHeader != null) {
            return "packet status=" + status + ", " + tcpHeader + ": " + ByteArrayLog.onlyHex(packetBody);
        } else {
            int id = 0;
            if (packetId != null) {
                id = packetId & 0xff;
            }

            if (id == 0 && (packetCommand == null || packetCommand.isEmpty())
                    && packetBody.length == 1) {
                return String.format("0x%02X", packetBody[0]);
            } else if (id == 0 && packetCommand == null) {
                return bodyToString().toString();
            } else {
                return "#" + String.format("%02X", id) + " " + packetCommand + " " + bodyToString();
            }
        }
    }

    private ByteArrayLog bodyToString() {
        // TCP frames are logged as plain hex; the other statuses use the default ByteArrayLog
        // rendering.
        if (status == STATUS.ENDTCP || status == STATUS.TCP) {
            return ByteArrayLog.onlyHex(packetBody);
        }
        return new ByteArrayLog(packetBody);
    }

    public InfoCommandRequest toRequest() {
        // Skips the first byte and the last three: a 20-byte body gives bytes 1 to 16. Parameters
        // start at character 7, and shorter text gives no parameters.
        String packetValueOnly = new String(packetBody, 1, packetBody.length - 2 - 2, CP_866);
        return new InfoCommandRequest(
                getPacketCommand(),
                splitParams(packetValueOnly.length() > 7 ? packetValueOnly.substring(7) : null)
        );
    }

    public CommandResponse toResponse() {
        String packet = getPacketValueOnly();
        // "\034" is the FS byte; splitPreserveAllTokens keeps empty fields between adjacent
        // separators.
        String[] parts = StringUtils.splitPreserveAllTokens(packet, "\034");
        // parts[0] -- Код реакции на ошибку
        // parts[1+] -- любые возвращаеммые параметры, если Код ошибки = 00

        String errorCode = parts[0].substring(2, 4);
        // The error code is characters 2 and 3 of the first part; any value other than "00"
        // returns an error response and drops the rest.
        if (!errorCode.equals("00")) {
            return CommandResponse.withError(errorCode);
        }

        // The first parameter is the rest of part 0 after the code: "xx00abc" gives code "00" and
        // parameter "abc".
        String firstParam = parts[0].substring(4);
        if (parts.length == 1) {
            return CommandResponse.with(firstParam);
        }

        List<String> objects = new ArrayList<>();
        objects.add(firstParam);
        for (int i = 1; i < parts.length; i++) {
            objects.add(parts[i]);
        }

        return CommandResponse.with(objects);
    }

    private List<String> splitParams(String data) {
        // Null or whitespace-only data gives an empty list; otherwise the outer whitespace is
        // trimmed, and the list returned by Arrays.asList is fixed-size.
        String normalized = StringUtils.trimToNull(data);
        if (normalized == null) {
            return Collections.emptyList();
        }
        if (normalized.contains("\034")) {
            // if there is at least one delimiter -> split all parts
            return Arrays.asList(StringUtils.splitPreserveAllTokens(normalized, "\034"));
        }
        return Collections.singletonList(normalized);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComPacket)) return false;

        ComPacket packet = (ComPacket) o;

        // Compares body contents, status, id, command and TCP header; recipientNumber, cancelled
        // and bodyPacket are ignored.
        if (!Arrays.equals(packetBody, packet.packetBody)) return false;
        if (status != packet.status) return false;
        if (packetId != null ? !packetId.equals(packet.packetId) : packet.packetId != null) return false;
        //noinspection RedundantIfStatement
        if (packetCommand != null ? !packetCommand.equals(packet.packetCommand) : packet.packetCommand != null)
            return false;
        if (tcpHeader != null ? !tcpHeader.equals(packet.tcpHeader) : packet.tcpHeader != null) return false;

        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals so equal packets get equal hashes.
        int result = Arrays.hashCode(packetBody);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (packetId != null ? packetId.hashCode() : 0);
        result = 31 * result + (packetCommand != null ? packetCommand.hashCode() : 0);
        result = 31 * result + (tcpHeader != null ? tcpHeader.hashCode() : 0);
        return result;
    }
}
