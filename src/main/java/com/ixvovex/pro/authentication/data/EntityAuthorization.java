package com.ixvovex.pro.authentication.data;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.List;

/**
 * One ACL entry: an entity and the rights granted to it (or denied, see Authorization.getDeny).
 * <p>
 * Stored as a long ({@link #encode()}): bits 0..2 the rights in wire form (read 4, write 2,
 * execute 1), bit 3 deny, bits 8..39 the entity number, bits 40..47 the format version (1).
 */
public class EntityAuthorization {

	static final int CURRENT_VERSION = 1;

	private static final int RIGHTS_MASK = 0x7;
	private static final long DENY_BIT = 0x8L;
	private static final int ENTITY_SHIFT = 8;
	private static final long ENTITY_MASK = 0xFFFFFFFFL;
	private static final int VERSION_SHIFT = 40;
	private static final long VERSION_MASK = 0xFFL;

	/** The entity number of the root administrator (ROOT/admin). */
	private static final int ROOT_ADMIN_ENTITY = 0;

	private final int version;
	private final Entity entity;
	private Authorization auth;

	public EntityAuthorization(Entity entity, Authorization auth) {
		this.version = CURRENT_VERSION;
		this.entity = entity;
		this.auth = auth;
	}

	public EntityAuthorization(PROEntityAuthorization pea) {
		this(new Entity(pea.entity), new Authorization(pea.deny, pea.authorization));
	}

	public EntityAuthorization(long encoded) {
		// Example: 0x10000000007 gives version 1, entity 0 (root administrator) and rights 7 with
		// no deny.
		this.version = (int) ((encoded >>> VERSION_SHIFT) & VERSION_MASK);
		// The 32-bit field becomes an int. Entity treats values above 0xFFFFFF as invalid, so such
		// an entry covers no one.
		this.entity = new Entity((int) ((encoded >>> ENTITY_SHIFT) & ENTITY_MASK));
		this.auth = new Authorization((encoded & DENY_BIT) != 0, (int) (encoded & RIGHTS_MASK));
	}

	long encode() {
		// Writes back the version the entry was read with, not CURRENT_VERSION.
		return ((long) version << VERSION_SHIFT)
				| ((entity.encode() & ENTITY_MASK) << ENTITY_SHIFT)
				| (auth.getDeny() ? DENY_BIT : 0L)
				| auth.encode();
	}

	public Entity getEntity() {
		return entity;
	}

	public Authorization getAuth() {
		return auth;
	}

	public void setAuth(Authorization auth) {
		this.auth = auth;
	}

	public int getVersion() {
		return version;
	}

	public static boolean isRootAdminEntity(int entity) {
		return entity == ROOT_ADMIN_ENTITY;
	}

	/**
	 * The permission flags (read 4, write 8, execute 16) this one entry gives the user: 0 when it
	 * does not cover the user or is a deny; 30 (all) for the root administrator.
	 */
	public static int getEntityAuthorizationFlags(EntityAuthorization ea, int userEntity, List<Integer> groups) {
		// This check runs before the deny and cover tests, so the root administrator gets all
		// flags even from a deny or an entry for someone else.
		if (isRootAdminEntity(userEntity)) {
			return Authorization.ALL_FLAGS;
		}
		// A deny gives 0 here and removes nothing. Subtracting denies is done by
		// EntityAuthorizationList.getAuthorizationFlags.
		if (ea.auth.getDeny() || !ea.entity.covers(userEntity, groups)) {
			return 0;
		}
		return ea.auth.getFlags();
	}

	public static PROEntityAuthorization createPROEntityAuthorization(EntityAuthorization ea) {
		PROEntityAuthorization pea = new PROEntityAuthorization();
		pea.entity = ea.entity.encode();
		pea.deny = ea.auth.getDeny();
		pea.authorization = ea.auth.encode();
		return pea;
	}
}
