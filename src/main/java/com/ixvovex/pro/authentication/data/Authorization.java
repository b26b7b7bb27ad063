package com.ixvovex.pro.authentication.data;

import java.util.Objects;

/**
 * The rights of one ACL entry: read, write and execute, granted or, with deny, refused.
 * <p>
 * Two number forms exist. The wire form ({@link #encode()}, PROEntityAuthorization.authorization,
 * 0..7) has read = 4, write = 2, execute = 1. The permission checks
 * (AuthenticationHelper.hasAccess, PermissionService) ask for flags instead: read = 4,
 * write = 8, execute = 16 ({@link #getFlags()}); 30 stands for all.
 */
public class Authorization {

	static final int READ = 4;
	static final int WRITE = 2;
	static final int EXECUTE = 1;

	static final int READ_FLAG = 4;
	static final int WRITE_FLAG = 8;
	static final int EXECUTE_FLAG = 16;
	/** What the root administrator and an unset authorization get. */
	static final int ALL_FLAGS = 30;

	/**
	 * Deny is fixed once built, but the setters change the rights and with them equals and
	 * hashCode. Do not change an instance while it is a hash key.
	 */
	private final boolean deny;
	private boolean read;
	private boolean write;
	private boolean execute;

	/**
	 * A grant (not a deny) of the given rights.
	 */
	public Authorization(boolean read, boolean write, boolean execute) {
		this(false, read, write, execute);
	}

	/**
	 * From the wire form; bits above the three rights are ignored.
	 */
	Authorization(boolean deny, int encoded) {
		// Example: encoded 6 gives read and write without execute. Encoded 13 (binary 1101) gives
		// read and execute, and bit 8 is dropped.
		this(deny, (encoded & READ) != 0, (encoded & WRITE) != 0, (encoded & EXECUTE) != 0);
	}

	private Authorization(boolean deny, boolean read, boolean write, boolean execute) {
		this.deny = deny;
		this.read = read;
		this.write = write;
		this.execute = execute;
	}

	public boolean getDeny() {
		return deny;
	}

	public boolean getRead() {
		return read;
	}

	public boolean getWrite() {
		return write;
	}

	public boolean getExecute() {
		return execute;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setWrite(boolean write) {
		this.write = write;
	}

	public void setExecute(boolean execute) {
		this.execute = execute;
	}

	/**
	 * The wire form: read = 4, write = 2, execute = 1 (deny is not included).
	 */
	public int encode() {
		return (read ? READ : 0) | (write ? WRITE : 0) | (execute ? EXECUTE : 0);
	}

	/**
	 * The rights as permission-check flags: read = 4, write = 8, execute = 16.
	 */
	int getFlags() {
		// Example: read and execute give 4 | 16 = 20, while the wire form of the same rights is 5.
		// Never pass one form where the other is expected.
		return (read ? READ_FLAG : 0) | (write ? WRITE_FLAG : 0) | (execute ? EXECUTE_FLAG : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Authorization)) {
			return false;
		}
		Authorization other = (Authorization) o;
		// Deny takes part, so a grant and a deny of the same rights are not equal.
		return deny == other.deny && read == other.read && write == other.write && execute == other.execute;
	}

	@Override
	public int hashCode() {
		return Objects.hash(deny, read, write, execute);
	}
}
