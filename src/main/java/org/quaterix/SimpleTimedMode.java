/*
 * Models an on/off mode that switches itself off once its timer runs out and stays counted as
 * active for a grace period after an explicit deactivate. It also keeps the last packet tied to
 * the mode so values can be looked up by packet id. The timeout only takes effect when isActive is
 * called.
 */
package org.quaterix;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.time.Timer;

public class SimpleTimedMode {
	private static final Logger log = LoggerFactory.getLogger(SimpleTimedMode.class);

	private final AtomicBoolean enabled = new AtomicBoolean();
	private final String modeName;
	private final Timer modeTimer;
	private final Timer graceDelayTimer;
	private ComPacket lastModePacket;

	public SimpleTimedMode(String modeName, Duration timeout) {
		this(modeName, timeout, Duration.ZERO);
	}

	public SimpleTimedMode(String modeName, Duration timeout, Duration graceTimeout) {
		this.modeName = modeName;
		modeTimer = Timer.expired(timeout);
		graceDelayTimer = Timer.expired(graceTimeout);
	}

	/**
	 * The packet is stored even when activation returns false.
	 */
	public boolean activate(ComPacket lastModePacket) {
		this.lastModePacket = lastModePacket;
		return activate();
	}

	public void update(ComPacket lastModePacket) {
		this.lastModePacket = lastModePacket;
	}

	public boolean activate() {
		boolean result = changeState(true);
		if (result) {
			log.debug("{} mode is activated", modeName);
		}
		return result;
	}

	/**
	 * Extends an enabled mode only and never revives a deactivated one. A mode whose timer has run
	 * out but that isActive() has not yet turned off is still enabled, and is restarted.
	 */
	public void restart() {
		if (enabled.get()) {
			modeTimer.restart();
		}
	}

	public boolean deactivate() {
		boolean result = changeState(false);
		if (result) {
			graceDelayTimer.restart();
			log.debug("{} mode is deactivated", modeName);
		}
		return result;
	}

	private void deactivateByTimeout() {
		if (enabled.compareAndSet(true, false)) {
			log.debug("{} mode is deactivated by timeout ({})", modeName, modeTimer.getElapsed());
		}
	}

	/**
	 * Has a side effect: an expired timer turns the mode off here, while
	 * isActiveWithoutReasetTimeout only reads the flag.
	 */
	public boolean isActive() {
		if (!enabled.get()) {
			return false;
		}
		if(modeTimer.isExpired()) {
			deactivateByTimeout();
			return false;
		}
		return true;
	}

	public boolean isActiveWithoutReasetTimeout() {
		return enabled.get();
	}

	public boolean isExipred() {
		return modeTimer.isExpired();
	}

	/**
	 * Only deactivate restarts the grace timer, so a timeout-driven stop gets no grace period.
	 */
	public boolean isActiveWithGrace() {
		return isActive() || graceDelayTimer.isNotExpired();
	}

	/**
	 * Activating with an expired timer always succeeds and restarts it, even if already enabled;
	 * activating an enabled, unexpired mode returns false without extending it; deactivating
	 * returns true only when it was enabled.
	 */
	private boolean changeState(boolean newState) {
		if (newState && modeTimer.isExpired()) {
			enabled.set(true);
			modeTimer.restart();
			return true;
		}
		boolean result = enabled.compareAndSet(!newState, newState);
		if (result && newState) {
			modeTimer.restart();
		}
		return result;
	}

	@Override
	public String toString() {
		return modeName + " is " + (enabled.get() ? "enabled" : "disabled");
	}

	/**
	 * Returns the stored packet's value only when its id equals packetId, which must not be null.
	 */
	public String get(Integer packetId) {
		return lastModePacket != null && packetId.equals(lastModePacket.getPacketId()) ? lastModePacket.getPacketValue() : null;
	}

	public ComPacket getLastPacket() {
		return lastModePacket;
	}

}
