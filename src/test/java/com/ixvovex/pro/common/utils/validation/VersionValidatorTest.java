/*
 * Checks what VersionValidator, IdValidator and GroupNameValidator return for accepted values and
 * for each kind of refusal.
 */
package com.ixvovex.pro.common.utils.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The name and version rules that publishing an app or a runtime version rests on.
 */
class VersionValidatorTest {

	@Test
	void versionRulesRunInOrderAndReportTheFirstFailure() {
		VersionValidator validator = new VersionValidator();

		assertEquals(InputValidationResult.FILENAME_OK, validator.validate("4.96.1"));
		assertEquals(InputValidationResult.INVALID_SIZE, validator.validate(""));
		assertEquals(InputValidationResult.INVALID_SIZE, validator.validate("1".repeat(231)));
		// Aux.1 counts as a reserved name despite its mixed case and suffix, and it is reported as
		// reserved rather than by the character check.
		assertEquals(InputValidationResult.RESERVED_NAME, validator.validate("Aux.1"));
		assertEquals(InputValidationResult.INVALID_CHARACTERS, validator.validate("1:2"));
		// A leading dot is refused just like the colon, hash and space.
		assertEquals(InputValidationResult.INVALID_CHARACTERS, validator.validate(".1"));
		assertEquals(InputValidationResult.INVALID_CHARACTERS, validator.validate("1#2"));
		assertEquals(InputValidationResult.INVALID_CHARACTERS, validator.validate("1 2"));
	}

	@Test
	void appNamesMayHoldSpacesButGroupNamesMayBeLonger() {
		// IdValidator accepts the space that VersionValidator refuses, yet fails the same
		// 231-character value on size; GroupNameValidator accepts that length.
		assertEquals(InputValidationResult.FILENAME_OK, new IdValidator().validate("My App"));
		assertEquals(InputValidationResult.INVALID_SIZE, new IdValidator().validate("a".repeat(231)));
		assertEquals(InputValidationResult.FILENAME_OK, new GroupNameValidator().validate("a".repeat(231)));
	}
}
