/*
 * Checks the IP range validator through its two calls: validateCreate takes the caller's address,
 * the new range and the saved ranges, and validateDelete takes the caller's address, the range to
 * remove and the full saved list. Every refusal is expected as a ServiceException with the
 * PROMSG_AWSWAF_IP_RANGE code, and refusals are told apart only by a fragment of the message text.
 * Each range is a fresh IPRangeConfig from the range helper, so no state passes between
 * assertions.
 */
package com.ixvovex.pro.configuration;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules for the allowed client IP ranges (AWS WAF): their format, and that saving or deleting
 * a range never locks the caller out.
 */
class IPRangeConfigValidatorTest {

	private static final String CLIENT = "10.1.2.3";
	private final IPRangeConfigValidator validator = new IPRangeConfigValidator();

	@Test
	void aRangeNeedsAValidAddressAndOneOfTheSupportedMasks() {
		assertRefused("Not specified mask", () -> validator.validateCreate(CLIENT, range(1, "10.1.2.3"), List.of()));
		assertRefused("Not valid IP Address", () -> validator.validateCreate(CLIENT, range(1, "10.1.2.300/32"), List.of()));
		// A /20 mask is well formed but is still refused, because only the four masks in the loop
		// below are accepted.
		assertRefused("Not supported mask", () -> validator.validateCreate(CLIENT, range(1, "10.1.0.0/20"), List.of()));
		assertRefused("Not valid mask", () -> validator.validateCreate(CLIENT, range(1, "10.1.0.0/x"), List.of()));
		for (String ok : new String[] {"10.0.0.0/8", "10.1.0.0/16", "10.1.2.0/24", "10.1.2.3/32"}) {
			assertDoesNotThrow(() -> validator.validateCreate(CLIENT, range(1, ok), List.of()), ok);
		}
	}

	@Test
	void theFirstRangeMustHoldTheCallerAndRangesMustBeUnique() {
		List<IPRangeConfig> saved = List.of(range(1, "10.1.2.3/32"));
		assertRefused("Please save your IP first", () -> validator.validateCreate(CLIENT, range(2, "10.1.3.0/24"), List.of()));
		// The same range text under a different id (2 against the saved 1) is still refused as a
		// duplicate.
		assertRefused("Not unique IP Range", () -> validator.validateCreate(CLIENT, range(2, "10.1.2.3/32"), saved));
		// once the caller is covered, further ranges need not hold the caller
		assertDoesNotThrow(() -> validator.validateCreate(CLIENT, range(2, "192.168.0.0/16"), saved));
	}

	@Test
	void aRangeMayBeDeletedWhenItIsTheLastOrAnotherStillHoldsTheCaller() {
		IPRangeConfig own = range(1, "10.1.2.0/24");
		IPRangeConfig other = range(2, "192.168.0.0/16");
		assertDoesNotThrow(() -> validator.validateDelete(CLIENT, own, List.of(own)));
		assertDoesNotThrow(() -> validator.validateDelete(CLIENT, other, List.of(own, other)));
		assertDoesNotThrow(() -> validator.validateDelete(CLIENT, own, List.of(own, other, range(3, "10.0.0.0/8"))));
		assertRefused("lose access", () -> validator.validateDelete(CLIENT, own, List.of(own, other)));
	}

	private static IPRangeConfig range(long id, String ipRange) {
		IPRangeConfig config = new IPRangeConfig();
		config.id = id;
		config.ipRange = ipRange;
		return config;
	}

	private static void assertRefused(String message, org.junit.jupiter.api.function.Executable call) {
		ServiceException e = assertThrows(ServiceException.class, call);
		assertEquals(PROMSG_AWSWAF_IP_RANGE.getCode(), e.getErrorCode());
		// The second argument prints the actual message when the expected fragment is missing.
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}
}
