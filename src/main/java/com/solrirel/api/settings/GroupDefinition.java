/*
 * A named, UUID-identified group made of a list of terms combined by one Logic value, AND by
 * default, with an optional hit count.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.Logic;
import com.solrirel.HumanReadableSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class GroupDefinition implements HumanReadableSettingsProvider {
    private String name;
    private List<Term> terms = new ArrayList<>();
    private UUID id;
    private Integer hits;
    private Logic logic = Logic.AND;

    public void addTerm(Term term){
        terms.add(term);
    }

    /**
     * List.remove drops only the first element equal to the term and does nothing if none matches.
     */
    public void removeTerm(Term term){
        terms.remove(term);
    }
}
