/*
 * Checks the failure counting of Mode: with a count of 3 it turns on only at the third
 * tryToEnable, and with a period of 1 it is off again after 1.1 seconds; disable both clears the
 * count and turns the mode off.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModeTest {

    @Test
    void turnsOnAfterCounterFailuresAndExpires() throws InterruptedException {
        Mode mode = new Mode("127.0.0.2:7777", 1, 3);
        mode.tryToEnable();
        mode.tryToEnable();
        assertFalse(mode.isNotExpired());
        mode.tryToEnable();
        assertTrue(mode.isNotExpired());
        Thread.sleep(1100);
        assertFalse(mode.isNotExpired());
    }

    @Test
    void successClearsTheCount() {
        Mode mode = new Mode("127.0.0.2:7777", 60, 2);
        mode.tryToEnable();
        mode.disable();
        mode.tryToEnable();
        assertFalse(mode.isNotExpired());
        mode.tryToEnable();
        assertTrue(mode.isNotExpired());
        mode.disable();
        assertFalse(mode.isNotExpired());
    }
}
