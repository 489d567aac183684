package org.quaterix.utils;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * Command codes grouped by what they change.
 */
public class PiritCommands {

    /**
     * Closing a document or a shift changes the counters.
     */
    public static final Set<String> COUNTERS_CHANGERS = ImmutableSet.of("31", "21");

    /**
     * Closing a document changes the cash info.
     */
    public static final Set<String> CASH_INFO_CHANGERS = ImmutableSet.of("31");

    /**
     * Status queries, safe while the fiscal storage is busy with a TCP exchange.
     */
    public static final Set<String> FN_SAFE_COMMANDS = ImmutableSet.of("00", "04", "81");
}
