package com.ixvovex.pro.armi.metering;

import java.util.ArrayList;
import java.util.List;

/** Telemetry of a session: its characteristics and activities (remote API struct). */
public class SessionActivity {
	public SessionCharacteristics characteristics;
	public List<Activity> activities;

	public SessionActivity() {
		characteristics = new SessionCharacteristics();
		// Empty list, not null, so callers can add activities straight away.
		activities = new ArrayList<>();
	}
}
