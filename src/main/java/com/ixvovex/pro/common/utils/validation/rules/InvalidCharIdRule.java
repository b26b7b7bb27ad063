package com.ixvovex.pro.common.utils.validation.rules;

/**
 * Extra rule for IDs. IDs must begin with a letter or digit and cannot contain @;,'!^#$%+
 *
 */
public class InvalidCharIdRule extends InvalidCharRule {

    private static final String illegalCharsAsId = "(?s).*[@;,'!\\^#\\$%\\+].*";

    private boolean idCheck(String input) {
        // Safe only after the superclass check; an empty string would throw here, so SizeRule must
        // run first.
        Character firstChar = input.charAt(0);
        return !input.matches(illegalCharsAsId) && (Character.isAlphabetic(firstChar) || Character.isDigit(firstChar));
    }

    @Override
    public boolean validate(String input) {
        // Base characters are checked first, so both failures report INVALID_CHARACTERS.
        return super.validate(input) && idCheck(input);
    }

}
