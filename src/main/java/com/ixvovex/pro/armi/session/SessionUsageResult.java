package com.ixvovex.pro.armi.session;

import java.util.ArrayList;
import java.util.List;

/** A page of session usage; continuationToken asks for the next one (remote API struct). */
public class SessionUsageResult {
	public List<SessionUsage> sessionUsage;
	public String continuationToken;

	public SessionUsageResult() {
		// Starts empty, not null, so a page without sessions can be iterated directly.
		sessionUsage = new ArrayList<>();
	}
}
