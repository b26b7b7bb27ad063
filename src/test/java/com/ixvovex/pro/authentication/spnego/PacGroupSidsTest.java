/*
 * Builds, byte by byte, the authorization data the JDK passes with a Kerberos ticket. It checks
 * that PacGroupSids.of returns each group SID of the logon info as a string, in order, and throws
 * DecodingException for cut or malformed input. The logon info is written little-endian into a
 * buffer; authorizationData then wraps it in a PAC and then in DER, using der for each element.
 */
package com.ixvovex.pro.authentication.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.security.jgss.AuthorizationDataEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jaaslounge.decoding.DecodingException;
import org.junit.jupiter.api.Test;

/**
 * The group SIDs of a hand-built PAC ([MS-PAC]) as the JDK hands over the ticket's authorization
 * data: an AD-IF-RELEVANT entry holding the PAC, whose LOGON_INFO names two groups of the logon
 * domain and one extra SID.
 */
class PacGroupSidsTest {

	@Test
	void groupSidsFromThePacAndMalformedOnesRefused() throws Exception {
		ByteBuffer info = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
		info.put(new byte[] {1, 0x10, 8, 0, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc}).putInt(0).putInt(0).putInt(0x20000);
		// Fields of the fixed part are written at offsets from here with absolute puts. The
		// referenced data then follows sequentially from fixed + 216, in the order of the
		// pointers.
		int fixed = info.position();
		info.putShort(fixed + 48, (short) 6).putShort(fixed + 50, (short) 6).putInt(fixed + 52, 0x20004); // EffectiveName "bob"
		info.putInt(fixed + 108, 2).putInt(fixed + 112, 0x20008); // GroupCount, GroupIds
		info.putInt(fixed + 152, 0x2000c); // LogonDomainId
		info.putInt(fixed + 196, 1).putInt(fixed + 200, 0x20010); // SidCount, ExtraSids
		info.position(fixed + 216);
		// The name as a conformant varying array: counts 3, 0 and 3, six bytes of UTF-16LE, then
		// two padding bytes to restore four-byte alignment.
		info.putInt(3).putInt(0).putInt(3).put("bob".getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
		// The group array: a count of 2, then each RID followed by its attributes.
		info.putInt(2).putInt(513).putInt(7).putInt(1105).putInt(7);
		sid(info, 21, 1, 2, 3);
		// Extra SIDs: a count of 1, one entry made of a pointer and attributes, then the SID it
		// points to.
		info.putInt(1).putInt(0x20014).putInt(7);
		// A sub-authority of -1 is read back unsigned, which gives 4294967295 in the last expected
		// SID.
		sid(info, 21, 4, 5, -1);
		// Keeps only the written bytes, so the truncation check below cuts real data.
		byte[] logonInfo = Arrays.copyOf(info.array(), info.position());

		// Each RID is appended to the logon domain SID S-1-5-21-1-2-3 built by sid, and the extra
		// SID follows them.
		assertArrayEquals(new String[] {"S-1-5-21-1-2-3-513", "S-1-5-21-1-2-3-1105", "S-1-5-21-4-5-4294967295"},
				PacGroupSids.of(authorizationData(logonInfo)));
		// Dropping the last four bytes removes the final sub-authority of the extra SID.
		assertThrows(DecodingException.class, () -> PacGroupSids.of(authorizationData(Arrays.copyOf(logonInfo, logonInfo.length - 4))));
		// An outer sequence that claims five bytes but holds only one is also refused.
		assertThrows(DecodingException.class, () -> PacGroupSids.of(new AuthorizationDataEntry[] {new AuthorizationDataEntry(1, new byte[] {0x30, 5, 0x30})}));
	}

	/**
	 * Writes an NDR SID: the conformant count, revision 1, the sub-authority count and the
	 * six-byte authority with value 5. Each sub-authority follows in the buffer's little-endian
	 * order.
	 */
	private static void sid(ByteBuffer ndr, int... subAuthorities) {
		ndr.putInt(subAuthorities.length).put((byte) 1).put((byte) subAuthorities.length).put(new byte[] {0, 0, 0, 0, 0, 5});
		for (int subAuthority : subAuthorities) {
			ndr.putInt(subAuthority);
		}
	}

	/** AD-IF-RELEVANT holding a PAC with an empty UPN_DNS_INFO buffer and the LOGON_INFO buffer. */
	private static AuthorizationDataEntry[] authorizationData(byte[] logonInfo) {
		ByteBuffer pac = ByteBuffer.allocate(40 + logonInfo.length).order(ByteOrder.LITTLE_ENDIAN);
		// The PAC header gives two buffers and version 0, followed by two 16-byte entries of type,
		// size and offset. Since 8 + 2 * 16 = 40, both buffers start at offset 40, and the empty
		// one takes no bytes.
		pac.putInt(2).putInt(0).putInt(12).putInt(0).putLong(40).putInt(1).putInt(logonInfo.length).putLong(40).put(logonInfo);
		byte[] type = der(0xa0, der(0x02, new byte[] {0, (byte) 128}));
		byte[] data = der(0xa1, der(0x04, pac.array()));
		byte[] entry = Arrays.copyOf(type, type.length + data.length);
		System.arraycopy(data, 0, entry, type.length, data.length);
		return new AuthorizationDataEntry[] {new AuthorizationDataEntry(1, der(0x30, der(0x30, entry)))};
	}

	/**
	 * Writes the tag, then the length, always in the two-byte long form, so contents may not
	 * exceed 65535 bytes.
	 */
	private static byte[] der(int tag, byte[] contents) {
		return ByteBuffer.allocate(4 + contents.length).put((byte) tag).put((byte) 0x82).putShort((short) contents.length).put(contents).array();
	}
}
