package com.ixvovex.pro.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.pro.service.publishing.VersionNumberComparator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The order in which the newest hotfix of a runtime version is chosen (IxvovexVersionHelper). */
class VersionOrderingTest {

	@Test
	void versionsOrderNumericallyPartByPartIgnoringWhatFollowsASpace() {
		// A plain numeric comparison must put 25.2.10 after 25.2.9, and 25.2 before both.
		List<String> versions = new ArrayList<>(List.of("25.10.1", "25.2.10", "25.2.9 (hotfix)", "25.2", "24.9.1", "25.2.x"));
		versions.sort(VersionNumberComparator.getInstance());
		// " (hotfix)" is ignored. The non-numeric "x" sorts after 25.2.10 but before 25.10.1.
		assertEquals(List.of("24.9.1", "25.2", "25.2.9 (hotfix)", "25.2.10", "25.2.x", "25.10.1"), versions);
	}
}
