package com.ixvovex.pro.common.utils.validation.rules;

import com.ixvovex.pro.common.utils.validation.InputValidationResult;

/**
 * Interface for a single validation rule
 *
 */
public interface IValidationRule {

    /**
     * Returns true when the input passes; a null input is not checked for by every rule.
     */
    boolean validate(String input);

    /**
     * The result validate reports when this rule rejects the input.
     */
    InputValidationResult getOnFailureResult();
}
