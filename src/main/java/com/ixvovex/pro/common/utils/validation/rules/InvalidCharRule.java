/*
 * Rejects non-ASCII input and input containing any of / * : < > ? \ | or a double quote.
 */
package com.ixvovex.pro.common.utils.validation.rules;

import com.ixvovex.pro.common.utils.validation.InputValidationResult;
import com.google.common.base.CharMatcher;

/**
 * Rule to test on invalid / illegal characters; only ASCII input is accepted.
 *
 */
class InvalidCharRule implements IValidationRule {

    /**
     * The (?s) flag lets the pattern span line breaks, so a forbidden character after a newline is
     * still caught.
     */
    private static final String illegalChars = "(?s).*[/\\*:<>\\?\\\\\\|\"].*";

    @Override
    public boolean validate(String input) {
        return CharMatcher.ascii().matchesAllOf(input) && !input.matches(illegalChars);
    }

    @Override
    public InputValidationResult getOnFailureResult() {
        return InputValidationResult.INVALID_CHARACTERS;
    }
}
