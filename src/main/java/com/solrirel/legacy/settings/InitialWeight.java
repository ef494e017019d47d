/*
 * Binds one initial weight to XML as two required string attributes, mv and lv, plus a numeric
 * weight, with Lombok-generated accessors, equality and toString.
 */
package com.solrirel.legacy.settings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class InitialWeight implements HumanReadableSettingsProvider {

    @Attribute(name = "mv")
    private String mv;

    @Attribute(name = "lv")
    private String lv;

    @Attribute(name = "weight")
    private double weight;
}
