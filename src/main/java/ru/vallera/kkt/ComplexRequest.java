/*
 * Names a group of info command requests. Both the name and the list must be non-null. Equality
 * and hash code use both, so two groups match only when their lists hold equal requests in the
 * same order.
 */
package ru.vallera.kkt;

import java.util.List;
import java.util.Objects;

public class ComplexRequest {
	private final String name;
	private final List<InfoCommandRequest> commands;

	public ComplexRequest(String name, List<InfoCommandRequest> commands) {
		this.name = Objects.requireNonNull(name);
		this.commands = Objects.requireNonNull(commands);
	}

	public String getName() {
		return name;
	}

	public List<InfoCommandRequest> getCommands() {
		return commands;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ComplexRequest)) return false;
		ComplexRequest that = (ComplexRequest) o;
		return Objects.equals(name, that.name) &&
			   Objects.equals(commands, that.commands);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, commands);
	}
}
