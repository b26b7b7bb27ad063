/*
 * Accepts non-null, non-empty input up to getMaxLength() UTF-16 characters; subclasses lower the
 * limit by overriding it, as SizeIdRule does with 230.
 */
package com.ixvovex.pro.common.utils.validation.rules;

import com.ixvovex.pro.common.utils.validation.InputValidationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Input must be non-empty and at most 255 characters long.
 *
 */
public class SizeRule implements IValidationRule {

    public static final int MAX_LENGTH = 255;

    @Override
    public boolean validate(String input) {
        // Example: a 256-character string fails here and yields INVALID_SIZE.
        return StringUtils.isNotEmpty(input) && (input.length() <= getMaxLength());
    }

    @Override
    public InputValidationResult getOnFailureResult() {
        return InputValidationResult.INVALID_SIZE;
    }

    protected int getMaxLength() {
        return MAX_LENGTH;
    }

}
