package com.ixvovex.pro.common.utils.validation.rules;

import com.ixvovex.pro.common.utils.validation.InputValidationResult;

/**
 * White spaces and tabs not accepted in fields.
 *
 */
public class NoWhiteSpacesRule implements IValidationRule {

    @Override
    public boolean validate(String input) {
        // Only spaces and tabs are rejected, on any line.
        return !input.matches("(?s).*([ \t]).*");
    }

    @Override
    public InputValidationResult getOnFailureResult() {
        return InputValidationResult.INVALID_CHARACTERS;
    }
}
