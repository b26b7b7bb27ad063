package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.common.utils.validation.rules.IValidationRule;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Rejects names that Windows reserves for devices (CON, PRN, AUX, NUL, COM1-COM9, LPT1-LPT9), in
 * any case and also with an extension, e.g. "con" or "Aux.txt", since such names cannot be used as
 * file or folder names. Null input is left to SizeRule, which runs first.
 *
 */
public class RejectReservedNamesRule implements IValidationRule {

    /**
     * matches() needs the whole name to fit: "con" and "con.txt" are rejected, "console" and
     * "com0" are not.
     */
    private static final Pattern RESERVED = Pattern.compile("(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?");

    @Override
    public boolean validate(String input) {
        // Surrounding blanks are trimmed first, so " NUL " is rejected as well.
        return input == null || !RESERVED.matcher(input.trim().toLowerCase(Locale.ROOT)).matches();
    }

    @Override
    public InputValidationResult getOnFailureResult() {
        return InputValidationResult.RESERVED_NAME;
    }
}
