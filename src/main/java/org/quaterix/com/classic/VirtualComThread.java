/*
 * Runs the loop that owns the virtual port used by the POS. Packets parsed from it arrive in
 * command, which either auto-answers them (ENQ, cached 04 and 81 states) or sets modes and passes
 * them to the model for the physical side. run drains the model's to-virtual queue, writes each
 * packet to the POS, and reports it to the agent API. While an image upload is pending, readData
 * diverts raw bytes into the image buffer for PhysicalComThread, counting down the rest size set
 * from the image command.
 */
package org.quaterix.com.classic;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.quaterix.InternalQuateRixApi;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;
import ru.vallera.utils.time.Timer;

public class VirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener {

    /**
     * Whether the first device ACK in image mode has already been passed on. It is cleared when
     * the answer to an image command goes to the POS.
     */
    private boolean sendAckForImage = false;

    public VirtualComThread(ProxyModel model) {
        this.model = model;
        packageReader = new PackageReader(true, this);
        init(model::signalVirtual);
    }

    @Override
    ComConnector getConnector() {
        return model.getVirtualConnector();
    }

    @Override
    protected void readData(int read, byte[] buffer) throws InterruptedException {
        // Raw bytes bypass packet parsing while rest size is positive. The counter is reduced by
        // the read length and clamped at 0, but the whole read is buffered. Example: rest 1000,
        // read 4096 gives -3096, reset to 0.
        if (model.isSendImageMode() && model.getRestImageSize().get() > 0) {
            model.resetImageModeTimeOut();
            log.debug("--> <binary data {} bytes>", read);
            byte[] readBytes = Arrays.copyOf(buffer, read);
            int restBytes = model.getRestImageSize().addAndGet(-readBytes.length);
            log.debug("Rest image bytes: {}", restBytes);
            if (restBytes < 0) {
                model.getRestImageSize().set(0);
            }
            model.getImageBuffer().offer(new ByteArray(readBytes));
            // Wakes the physical thread so it can write the new chunk.
            model.signalPhysical();
        } else {
            super.readData(read, buffer);
        }
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        // Waits before the loop so that the physical side's state queries are issued first.
        readyForPos();

        final byte[] buffer = new byte[4096];

        for (; ; ) { // постоянно читаем и отправляем команды

            if (Thread.interrupted()) break;
            try {
                // Every pass blocks here until the model reports the printer connected.
                model.waitForFRConnected();

                // виртуальный порт
                boolean needPause = readFromConnector(model.getVirtualConnector(), buffer);

                // Теперь проверка пакета виртуального порта
                ComPacket packet;
                while (!Thread.currentThread().isInterrupted() && (packet = model.getPacketToVirtual()) != null) {
                    String packetCommand = packet.getPacketCommand();
                    // "21" and "23" mark the shift closed and queue a device-info request. "58"
                    // and "30" queue one only while the shift is not opened.
                    if ("21".equals(packetCommand)) {
                        model.getSettings().setShiftOpened(false);
                        // следующий полученный ответ будет иметь DEVICESINFO
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());

                    } else if (!model.getSettings().isShiftOpened()
                            && ("58".equals(packetCommand)
                            || "30".equals(packetCommand))) {
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());

                    } else if ("23".equals(packetCommand)) {
                        model.getSettings().setShiftOpened(false);
                        // следующий полученный ответ будет иметь DEVICESINFO
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    }
                    if ("30".equals(packetCommand)) {
                        model.frInUseByPosTimerRestart(); // перезапускаем таймер
                    }
                    if (isImageCommand(packet)) {
                        model.setSendImageMode(false);
                        sendAckForImage = false;
                    }
                    // Only the first device ACK in image mode is passed straight on; later packets
                    // take the normal path through the POS interceptor.
                    if (model.isSendImageMode() && packet.testCommand((byte) 0x06) && !sendAckForImage) {
                        sendToConnector(packet);
                        sendAckForImage = true;
                        log.debug("Service start transmit image");
                    } else {
                        sendToConnector(packet);
                        model.getPosKktInterceptor().onResponseToPos(packet);
                    }
                    // Only packets with a command are reported to the agent and count as work;
                    // others leave needPause unchanged.
                    if (packet.getPacketCommand() != null) { // уведомляем агента
                        sendToAgent(packet);
                        needPause = false;
                    }
                }
                if (needPause) {
                    model.getVirtualThreadReadyLock().lock();
                    try {
                        // A queued packet means another pass right away; pending port data means a
                        // 100 ms wait; otherwise the wait is untimed until signalled.
                        if (model.hasPacketToVirtual()) { // добавили ответ
                            log.trace("skip await hasPacket=true");
                            continue;
                        }
                        if (isHaveData()) { // в буфере уже есть новые данные?
                            log.trace("skip await haveData=true");
                            model.getVirtualDataAvailable().await(100, TimeUnit.MILLISECONDS);
                            continue;
                        }

                        model.getVirtualDataAvailable().await(); // пусто
                    } finally {
                        model.getVirtualThreadReadyLock().unlock();
                    }
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception e) {
                log.error("", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        log.trace("Virtual finished");
    }

    private void readyForPos() {
        // Polls every 100 ms for at most 3 s until all settings requests are made. Interruption
        // restores the flag and escapes run as a RuntimeException before the loop starts.
        Timer timer = Timer.of(Duration.ofSeconds(3));
        while (timer.isNotExpired() && !model.getSettings().isAllRequested()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        log.trace("Virtual started");
    }

    private void sendToAgent(ComPacket packet) {
        final InternalQuateRixApi quateRixApi = model.getQuateRixApi();
        if (quateRixApi != null) { // may not init yet
            quateRixApi.onCommandFromDevice(packet);
        }
    }

    /**
     * Пришёл пакет команды из кассы ==> в physical
     * <br> Результаты обработки:
     * <br> - автоответ в режимах TCP, проверки марки, ключей ФН и изображения
     * <br> - выключение режима чтения TCP
     * <br> - включение режима передачи изображения
     * <br> - отправка команды в физический порт
     */
    @Override
    public void command(ComPacket packet) {
        log.debug("--> {}", packet);
        // Order: auto-answer in TCP read, check-mark, FN-key or image-ready modes. Then an ENQ
        // answer when an activation command is upcoming. Then TCP read mode ends unless a send is
        // running and the packet is ENQ or FN-safe. Image commands still fall through and are
        // forwarded.
        if ((model.isTcpReadMode()
                || model.isCheckMarkMode()
                || model.isFnKeyMode()
                || model.isFrReadyForImage())
                && sendAutoAnswer(packet)) {
            return;
        }

        if (model.isActivationCommandUpcoming() && sendAutoEnqAck(packet)) {
            return;
        }

        if (model.isTcpReadMode()) {
            if (!model.isTcpSendInProcess() || (!packet.testCommand((byte) 0x05) && !model.isFnSafeCommand(packet))) {
                model.turnOffTcpReadMode();
            } else {
                log.trace("Safe command allowed during TCP exchange");
            }
        }

        if (isImageCommand(packet)) {
            model.setSendImageMode(true);
            // The expected size seeds the counter that readData counts down, and the POS gets an
            // ACK to start sending raw image bytes.
            int expectedImageSize = extractImagesSize(packet);
            log.debug("expectedImageSize ({})", expectedImageSize);
            model.getRestImageSize().set(expectedImageSize);
            log.debug("<-- ACK (auto answer on image command)");
            model.sendCommandToVirtual(ComPacket.ACK_PACKET);
            model.sendFirstStopTcp("Image mode");
        }

        model.sendCommandFromPos(packet);
    }

    /**
     * Автоответ на ENQ, а в режиме автоответа - на запросы состояния (04, 81)
     */
    private boolean sendAutoAnswer(ComPacket packet) {
        // ENQ is always answered first. 04 and 81 are answered from cached values only in
        // auto-answer mode; anything else returns false and continues in command.
        if (sendAutoEnqAck(packet)) return true;
        if (packet.getPacketCommand() != null
                && model.isAutoAnswerMode()) {
            if (packet.getPacketCommand().equals("04")) {
                log.debug("Printer state = {} (auto answer)", model.getDeviceStatus());
                model.sendCommandToVirtual(makeResponse(packet, "04", model.getDeviceStatus()));
                return true;
            } else if (packet.getPacketCommand().equals("81")) {
                log.debug("Money drawer state = {} (auto answer)", model.getCashDrawerStatus());
                model.sendCommandToVirtual(makeResponse(packet, "81", model.getCashDrawerStatus()));
                return true;
            }
        }
        return false;
    }

    private boolean sendAutoEnqAck(ComPacket packet) {
        if (packet.testCommand((byte) 0x05)) {
            // сразу не отвечаем
            try {
                // ACK is delayed 100 ms. On interruption the flag is restored and false lets
                // command process the ENQ normally.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
            log.debug("0x05 (auto answer)");
            model.sendCommandToVirtual(ComPacket.ACK_PACKET);
            return true;
        }
        return false;
    }

    /**
     * Составляем фейковый ответ из запроса с состоянием в получаемом формате
     */
    private ComPacket makeResponse(ComPacket packet, String command, int state) {
        // The reply reuses the request's id, with "00" as the result field and the state as its
        // value.
        return new ComPacket(
                ComUtils.makePiritCommand(
                        packet.getPacketId(),
                        command,
                        "00",
                        String.valueOf(state)
                ),
                ComPacket.STATUS.PACKET,
                packet.getPacketId(),
                command);
    }

    private int extractImagesSize(ComPacket packet) {
        // для команд 55 и 18: Image_size = Image_Height * ceil(Image_Width / 8)
        if (packet.getPacketCommand().equals("55") || packet.getPacketCommand().equals("18")) {
            // Width comes from value 0 without its first two characters. Example: width 100,
            // height 50 gives 100/8 = 12, remainder 4, so 13 * 50 = 650 bytes; width 64, height 10
            // gives 8 * 10 = 80.
            int width = Integer.parseInt(packet.getPacketValueByIndex(0).substring(2));
            int height = Integer.parseInt(packet.getPacketValueByIndex(1));
            int bytesPerRow = width / 8;
            if (width % 8 == 0) {
                return bytesPerRow * height;
            }
            return (bytesPerRow + 1) * height;
        } else {
            // For other image commands, value 0 without its first two characters is the size
            // itself.
            return Integer.parseInt(packet.getPacketValueByIndex(0).substring(2));
        }

    }
}
