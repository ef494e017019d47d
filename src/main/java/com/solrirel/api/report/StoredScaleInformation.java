/*
 * Mutable scale description: a type plus bounds, with Lombok-generated accessors, equals and
 * hashCode.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class StoredScaleInformation implements HumanReadableSettingsProvider {
	private String type;
	/**
	 * Boxed, so either bound can be null.
	 */
	private Double minValue;
	private Double maxValue;
}
