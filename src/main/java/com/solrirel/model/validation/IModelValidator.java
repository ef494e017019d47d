/*
 * Declares one operation that validates a graphic model given by its Root.
 */
package com.solrirel.model.validation;

import com.solrirel.model.graphic.Root;

public interface IModelValidator {
    void validate(Root model);
}
