package com.ixvovex.pro.authentication.data;

import java.util.List;

/**
 * A user, group or whole environment as an entity number, the number that ACL entries, tickets
 * (PROTicket.user.entity, PROTicket.groups) and the user_enc/grp_enc keys of the authentication
 * tables hold.
 * <p>
 * Layout (24 bits): bits 16..23 are the environment id, bits 0..15 the id within the environment.
 * <ul>
 * <li>Local id 0xFFFF (65535) is the environment as a whole: it covers every user of that
 * environment.</li>
 * <li>Otherwise bit 7 (0x80) set means a group, clear means a user. So user 0 of environment 0 is
 * the root administrator, 128 is the administrators group of ROOT and 640 a group of ROOT.</li>
 * <li>0xFFFFFF (16777215) is everyone. It belongs to no environment of its own and reports the
 * root environment (0).</li>
 * </ul>
 */
public class Entity {

	public static final int EVERYONE = 0xFFFFFF;
	/** Local id of the entity that stands for a whole environment. */
	public static final int ENVIRONMENT_ID = 0xFFFF;
	/** Bit of the local id that marks a group. */
	public static final int GROUP_BIT = 0x80;

	private static final int LOCAL_MASK = 0xFFFF;
	private static final int ENVIRONMENT_SHIFT = 16;
	private static final int ENVIRONMENT_MASK = 0xFF;

	private final int encoded;

	public Entity(int encoded) {
		this.encoded = encoded;
	}

	/**
	 * The entity number of environment envId as a whole.
	 */
	public static int forEnvironment(int envId) {
		// Example: forEnvironment(3) is 0x03FFFF = 262143. envId is not masked, so 256 or more
		// lands above bit 23 and the result fails isValid.
		return (envId << ENVIRONMENT_SHIFT) | ENVIRONMENT_ID;
	}

	/**
	 * The entity number of local id localId in environment envId.
	 */
	public static int of(int envId, int localId) {
		// localId is not masked either, so a value above 0xFFFF overlaps the environment bits.
		// Example: of(2, 640) = 131072 + 640 = 131712.
		return (envId << ENVIRONMENT_SHIFT) | localId;
	}

	public int encode() {
		return encoded;
	}

	/**
	 * The environment id (authentication_environments.id); 0 for everyone.
	 */
	public int getEnvironment() {
		if (encoded == EVERYONE) {
			return 0;
		}
		return environmentOf(encoded);
	}

	/**
	 * The key of the user or group row, which is the entity number itself (user_enc, grp_enc), or
	 * 65535 for a whole environment (and for everyone).
	 */
	public int getId() {
		return isEnvironment() ? ENVIRONMENT_ID : encoded;
	}

	public boolean isUser() {
		return isValid() && !isEnvironment() && (encoded & GROUP_BIT) == 0;
	}

	public boolean isGroup() {
		return isValid() && !isEnvironment() && (encoded & GROUP_BIT) != 0;
	}

	/**
	 * True for the entity of a whole environment, including everyone.
	 */
	public boolean isEnvironment() {
		return isValid() && (encoded & LOCAL_MASK) == ENVIRONMENT_ID;
	}

	/**
	 * Whether an ACL entry for this entity applies to the given user (entity number) with the given
	 * groups. A whole-environment entity applies to users of that environment and to members of its
	 * groups.
	 */
	boolean covers(int userEntity, List<Integer> groups) {
		if (!isValid()) {
			return false;
		}
		if (encoded == EVERYONE) {
			return true;
		}
		if (isEnvironment()) {
			int env = getEnvironment();
			// Only a user entity of the same environment matches directly; a group number passed
			// as userEntity does not.
			if (new Entity(userEntity).isUser() && environmentOf(userEntity) == env) {
				return true;
			}
			// Groups count by environment alone: any group of this environment matches, whatever
			// its local id. Null group entries are skipped.
			return groups != null && groups.stream().anyMatch(g -> g != null && environmentOf(g) == env);
		}
		// A user or group entry must match exactly, either the user itself or one of the listed
		// groups.
		return encoded == userEntity || (groups != null && groups.contains(encoded));
	}

	private boolean isValid() {
		// A negative number or one above 24 bits makes isUser, isGroup, isEnvironment and covers
		// all false.
		return encoded >= 0 && encoded <= EVERYONE;
	}

	private static int environmentOf(int entity) {
		return (entity >> ENVIRONMENT_SHIFT) & ENVIRONMENT_MASK;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof Entity && ((Entity) o).encoded == encoded);
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(encoded);
	}

	@Override
	public String toString() {
		return String.valueOf(encoded);
	}
}
