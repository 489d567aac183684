/*
 * Interns Command values, so each command string maps to one cached base instance. Each command
 * plus extended-command pair maps to one cached extended instance, found through a second map
 * keyed first by the base command.
 */
package ru.vallera.kkt;

import java.util.HashMap;
import java.util.Map;

import lombok.Value;

@Value
public class Command {
	private static final Map<String, Command> commandCache = new HashMap<>();
	private static final Map<Command, Map<String, Command>> extCommandCache = new HashMap<>();

	String command;
	String extCommand;

	public static Command of(String command) {
		return of(command, null);
	}

	public static Command of(String command, String extCommand) {
		// Caches the base instance even when only an extended one is requested, so getBaseCommand
		// returns that same instance.
		Command base = commandCache.computeIfAbsent(command, k -> new Command(k, null));
		if (extCommand == null) return base;
		return extCommandCache
			.computeIfAbsent(base, k -> new HashMap<>())
			.computeIfAbsent(extCommand, k -> new Command(command, extCommand));
	}

	/**
	 * For an extended command, this returns the cached instance with the same command and a null
	 * extCommand.
	 */
	public Command getBaseCommand() {
		if(extCommand == null) return this;
		return of(command);
	}

	public Command(String command, String extCommand) {
		this.command = command;
		this.extCommand = extCommand;
	}
}
