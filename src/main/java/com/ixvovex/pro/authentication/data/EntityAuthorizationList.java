package com.ixvovex.pro.authentication.data;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An ACL: the list of entries stored in the authorization_enc columns (environments, buckets,
 * objects, projects, IXVOVEX versions, queues, sessions).
 * <p>
 * String form: the entries' long forms (see EntityAuthorization) in hexadecimal, separated by
 * commas, e.g. "10000000007,100ffffff05" (root administrator rwx, everyone r-x). The empty string
 * (or null) is the empty list, which gives no rights to anyone but the root administrator.
 */
public class EntityAuthorizationList {

	private static final String SEPARATOR = ",";

	private final List<EntityAuthorization> entityAuthorizationList = new ArrayList<>();

	public EntityAuthorizationList() {
	}

	public EntityAuthorizationList(String encoded) {
		entityAuthorizationList.addAll(decode(encoded));
	}

	public EntityAuthorizationList(List<PROEntityAuthorization> peaList) {
		entityAuthorizationList.addAll(decode(peaList));
	}

	public EntityAuthorizationList(Entity entity, Authorization auth) {
		add(entity, auth);
	}

	public void add(EntityAuthorization entityAuthorization) {
		entityAuthorizationList.add(entityAuthorization);
	}

	public void add(Entity entity, Authorization auth) {
		add(new EntityAuthorization(entity, auth));
	}

	public String encode() {
		// Long.toHexString writes lower case without leading zeros, e.g. "100ffffff05". decode
		// accepts either case.
		return entityAuthorizationList.stream()
				.map(ea -> Long.toHexString(ea.encode()))
				.collect(Collectors.joining(SEPARATOR));
	}

	/**
	 * The entries themselves (not a copy): changes to them change this list.
	 */
	public List<EntityAuthorization> getEntityAuthorizationList() {
		return entityAuthorizationList;
	}

	public List<PROEntityAuthorization> getPROEntityAuthorizationList() {
		return entityAuthorizationList.stream()
				.map(EntityAuthorization::createPROEntityAuthorization)
				.collect(Collectors.toList());
	}

	/**
	 * @throws IllegalArgumentException when an entry is not hexadecimal
	 */
	public static List<EntityAuthorization> decode(String encoded) {
		List<EntityAuthorization> result = new ArrayList<>();
		if (encoded == null) {
			return result;
		}
		// Blank entries are skipped, so "" and ",," both give an empty list.
		for (String part : encoded.split(SEPARATOR)) {
			String entry = part.trim();
			if (!entry.isEmpty()) {
				// Parsed as unsigned, so a value with bit 63 set is accepted. More than 16 hex
				// digits throws NumberFormatException, which is an IllegalArgumentException.
				result.add(new EntityAuthorization(Long.parseUnsignedLong(entry, 16)));
			}
		}
		return result;
	}

	public static List<EntityAuthorization> decode(List<PROEntityAuthorization> peaList) {
		List<EntityAuthorization> result = new ArrayList<>();
		if (peaList != null) {
			for (PROEntityAuthorization pea : peaList) {
				if (pea != null) {
					result.add(new EntityAuthorization(pea));
				}
			}
		}
		return result;
	}

	/**
	 * The permission flags (read 4, write 8, execute 16) the list gives the user with the given
	 * groups: the rights of all entries that cover the user, less those of the covering denies.
	 * The root administrator gets 30 (all).
	 */
	public static int getAuthorizationFlags(List<EntityAuthorization> list, int userEntity, List<Integer> groups) {
		if (EntityAuthorization.isRootAdminEntity(userEntity)) {
			return Authorization.ALL_FLAGS;
		}
		int granted = 0;
		int denied = 0;
		// A null list throws NullPointerException, and null entries are not checked.
		for (EntityAuthorization ea : list) {
			if (ea.getEntity().covers(userEntity, groups)) {
				if (ea.getAuth().getDeny()) {
					denied |= ea.getAuth().getFlags();
				} else {
					granted |= ea.getAuth().getFlags();
				}
			}
		}
		// A deny wins over a grant of the same flag, whatever the order of entries. Example:
		// everyone r-x (20) and a deny of execute (16) give 20 & ~16 = 4.
		return granted & ~denied;
	}

	public static List<PROEntityAuthorization> createPROEntityAuthorizationList(String encoded) {
		return decode(encoded).stream()
				.map(EntityAuthorization::createPROEntityAuthorization)
				.collect(Collectors.toList());
	}
}
