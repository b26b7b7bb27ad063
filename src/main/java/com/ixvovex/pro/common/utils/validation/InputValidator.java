/*
 * Holds an ordered list of rules that subclasses fill in their constructors; validate runs them in
 * insertion order.
 */
package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.common.utils.validation.rules.IValidationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Validator class, with a few specific implementations
 *
 *
 */
public abstract class InputValidator {

    private List<IValidationRule> rules = new ArrayList<>();

    public void addRule(IValidationRule rule) {
        this.rules.add(rule);
    }

    public void addRules(IValidationRule... rules) {
        for (IValidationRule rule : rules) {
            addRule(rule);
        }
    }

    /**
     * Returns the failure result of the first rule that rejects the input, so later rules never
     * see it; with no rules, every input passes.
     */
    public InputValidationResult validate(String input) {
        for (IValidationRule rule : rules) {
            if (!rule.validate(input)) {
                return rule.getOnFailureResult();
            }
        }
        return InputValidationResult.FILENAME_OK;
    }

}
