package com.ixvovex.pro.service.publishing;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders dotted version strings such as "25.2.10" numerically part by part, so "25.2.10" comes
 * after "25.2.9". Anything after the first space is ignored; parts that are not plain numbers are
 * compared as text, and a version with fewer parts comes first when all shared parts are equal.
 */
public final class VersionNumberComparator implements Comparator<String> {

	private static final VersionNumberComparator INSTANCE = new VersionNumberComparator();

	private VersionNumberComparator() {
	}

	public static VersionNumberComparator getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(String a, String b) {
		// Only the text before the first space counts: "25.2 beta" compares as "25.2". A null
		// argument throws.
		String[] left = a.trim().split(" ", 2)[0].split("\\.");
		String[] right = b.trim().split(" ", 2)[0].split("\\.");
		// Example: "25.2.10" and "25.2.9" tie on 25 and 2, then 10 > 9 decides.
		for (int i = 0; i < Math.min(left.length, right.length); i++) {
			int result = comparePart(left[i], right[i]);
			if (result != 0) {
				return result;
			}
		}
		// With all shared parts equal, fewer parts sort first: "25.2" < "25.2.0". Trailing dots
		// are dropped by split, so "25.2." equals "25.2".
		return Integer.compare(left.length, right.length);
	}

	private static int comparePart(String a, String b) {
		if (isNumber(a) && isNumber(b)) {
			// BigInteger avoids overflow on long number parts and ignores leading zeros: "007"
			// equals "7".
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		// Mixed or non-numeric parts sort as plain text: "10" < "9a", and an empty part (from
		// "1..2") sorts before any other.
		return a.compareTo(b);
	}

	private static boolean isNumber(String s) {
		// An empty part is not a number and is compared as text.
		return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}
}
