/*
 * Defines a named group as a list of terms joined by a logic operator, stored as XML; strict =
 * false lets reading skip elements and attributes that are not mapped here.
 */
package com.solrirel.legacy.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Data
@Root(name = "groupDefinition", strict = false)
public class GroupDefinition implements Settings {

    private static final long serialVersionUID = -410833397006661209L;

    @Attribute(name = "name")
    private String name;

    /**
     * Container for the terms of this definition.
     */
    @ElementList(name = "terms", type = Term.class, inline = true, required = false)
    private List<Term> terms = new ArrayList<>();

    @Attribute(name = "id", required = false)
    private String id;

    /**
     * Unlike id and logic, this attribute is required, so reading XML without a hits attribute
     * fails.
     */
    @Attribute(name = "hits")
    private Integer hits;

    /**
     * Defaults to AND when the attribute is absent.
     */
    @Attribute(name = "logic", required = false)
    private LogicOperator logic = LogicOperator.AND;
}
