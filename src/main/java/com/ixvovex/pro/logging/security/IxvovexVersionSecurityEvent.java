/*
 * Builds security events recording that an ixvovex version was added or deleted. Both public
 * factories go through event, which wraps the entity's details with the chosen type.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.data.entities.PROPublishingIxvovex;

public class IxvovexVersionSecurityEvent extends SecurityEvent {
	
	public static IxvovexVersionSecurityEvent added(PROPublishingIxvovex ixvovex) {
		return event(ixvovex, SecurityEventType.IXVOVEX_VERSION_ADDED);
	}

    public static IxvovexVersionSecurityEvent deleted(PROPublishingIxvovex ixvovex) {
        return event(ixvovex, SecurityEventType.IXVOVEX_VERSION_DELETED);
    }

    private static IxvovexVersionSecurityEvent event(PROPublishingIxvovex ixvovex, SecurityEventType type) {
        return new IxvovexVersionSecurityEvent(new IxvovexVersionSecurityEventDetails(ixvovex), type);
    }
	
	private IxvovexVersionSecurityEvent(IxvovexVersionSecurityEventDetails details, SecurityEventType type) {
		super(details, type);
	}
	
	static class IxvovexVersionSecurityEventDetails {
		/**
		 * Only the id and name are read from the entity, so the event does not hold the entity
		 * itself; a null entity throws NullPointerException here.
		 */
		IxvovexVersionSecurityEventDetails(PROPublishingIxvovex ixvovex) {
			this.id = ixvovex.getId();
			this.name = ixvovex.getName();
		}
		
		final int id;
		final String name;
	}
}
