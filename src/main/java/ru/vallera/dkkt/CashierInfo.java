/*
 * Immutable cashier name and INN with builder and fluent accessors.
 */
package ru.vallera.dkkt;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class CashierInfo {
	
	String name;
	String inn;
}
