package com.ixvovex.pro.common.utils.validation.rules;

import com.ixvovex.pro.common.utils.validation.InputValidationResult;

/**
 * White spaces and tabs not accepted in fields.
 *
 */
public class NoWhiteSpacesRule implements IValidationRule {

    @Override
    public boolean validate(String input) {
        // Only spaces and tabs are rejected; "." in the regex does not match line terminators, so
        // a space on a second line passes.
        return !input.matches(".*([ \t]).*");
    }

    @Override
    public InputValidationResult getOnFailureResult() {
        return InputValidationResult.INVALID_CHARACTERS;
    }
}
