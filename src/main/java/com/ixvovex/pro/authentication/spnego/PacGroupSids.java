package com.ixvovex.pro.authentication.spnego;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.ixvovex.pro.authentication.SSPIServerAuthenticator;
import com.sun.security.jgss.AuthorizationDataEntry;

import org.jaaslounge.decoding.DecodingException;

/**
 * The group SIDs in the PAC of an accepted Kerberos ticket ([MS-PAC]). The ticket's authorization
 * data holds AD-IF-RELEVANT (type 1) entries, which hold the PAC (type 128); the PAC's LOGON_INFO
 * buffer is a KERB_VALIDATION_INFO in NDR type serialization (little-endian) with the logon domain's
 * SID, the RIDs of the user's groups in that domain and the extra SIDs (groups of other domains).
 * Resource groups are not read. SIDs are formatted as on Windows (SSPIServerAuthenticator.decodeSID).
 */
final class PacGroupSids {

    private static final int AD_IF_RELEVANT = 1;
    private static final int AD_WIN2K_PAC = 128;
    private static final int PAC_LOGON_INFO = 1;
    /** 16 bytes of serialization headers and the 4-byte referent id of the top-level pointer. */
    private static final int INFO = 20;

    private PacGroupSids() {}

    /**
     * Null entries give an empty array. Bad lengths, offsets or counts show up as buffer, index or
     * arithmetic exceptions, all turned into one DecodingException.
     */
    static String[] of(AuthorizationDataEntry[] entries) throws DecodingException {
        List<String> sids = new ArrayList<String>();
        try {
            for (AuthorizationDataEntry entry : entries == null ? new AuthorizationDataEntry[0] : entries) {
                collect(entry.getType(), ByteBuffer.wrap(entry.getData()), sids);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException | ArithmeticException e) {
            throw new DecodingException("The PAC of the Kerberos ticket is malformed", e);
        }
        return sids.toArray(new String[0]);
    }

    private static void collect(int type, ByteBuffer data, List<String> sids) throws DecodingException {
        if (type == AD_IF_RELEVANT) {
            // AuthorizationData ::= SEQUENCE OF SEQUENCE { ad-type [0] INTEGER, ad-data [1] OCTET STRING }
            ByteBuffer list = der(data, 0x30);
            while (list.hasRemaining()) {
                ByteBuffer entry = der(list, 0x30);
                ByteBuffer adType = der(der(entry, 0xa0), 0x02);
                // The INTEGER is big-endian two's complement. The first byte keeps its sign: bytes
                // 00 80 give 128, a single 80 gives -128.
                int value = adType.get();
                while (adType.hasRemaining()) {
                    value = value << 8 | adType.get() & 0xff;
                }
                // Recursion reads a PAC nested at any depth inside AD-IF-RELEVANT entries; entries
                // of other types are skipped.
                collect(value, der(der(entry, 0xa1), 0x04), sids);
            }
        } else if (type == AD_WIN2K_PAC) {
            // PACTYPE: buffer count, version, then per buffer its type, size and 64-bit offset.
            ByteBuffer pac = data.order(ByteOrder.LITTLE_ENDIAN);
            // Absolute reads: the count is at 0 and entry i starts at 8 + 16 * i, e.g. entry 1 has
            // its type at 24, size at 28 and offset at 32.
            for (int i = 0, count = pac.getInt(0); i < count; i++) {
                if (pac.getInt(8 + 16 * i) == PAC_LOGON_INFO) {
                    // toIntExact throws ArithmeticException for an offset beyond int range. Every
                    // LOGON_INFO buffer found is read.
                    logonInfo(pac.slice(Math.toIntExact(pac.getLong(16 + 16 * i)), pac.getInt(12 + 16 * i)).order(ByteOrder.LITTLE_ENDIAN), sids);
                }
            }
        }
    }

    /** The contents of the DER element at the buffer's position, which must have the tag; moves past it. */
    private static ByteBuffer der(ByteBuffer in, int tag) throws DecodingException {
        // Only single-byte tags are handled.
        if ((in.get() & 0xff) != tag) {
            throw new DecodingException("The authorization data of the Kerberos ticket is malformed");
        }
        int length = in.get() & 0xff;
        // Long form: the low 7 bits give the number of length bytes, e.g. 82 01 2c means 300.
        if (length > 0x7f) {
            int octets = length & 0x7f;
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = length << 8 | in.get() & 0xff;
            }
        }
        // slice throws IndexOutOfBoundsException when the length runs past the buffer or has
        // overflowed to a negative value.
        ByteBuffer contents = in.slice(in.position(), length);
        in.position(in.position() + length);
        return contents;
    }

    private static void logonInfo(ByteBuffer ndr, List<String> sids) throws DecodingException {
        // Byte 0 is the serialization version (1), byte 1 the endianness flag (0x10 for
        // little-endian).
        if (ndr.get(0) != 1 || ndr.get(1) != 0x10) {
            throw new DecodingException("The LOGON_INFO of the PAC is not little-endian NDR");
        }
        // Referents of the embedded pointers follow the fixed part (216 bytes) in field order: the
        // six strings at 48, GroupIds at 112, the strings at 136 and 144, LogonDomainId at 152, ExtraSids at 200.
        ndr.position(INFO + 216);
        // Referents must be consumed in this exact order; skipping or misreading one shifts every
        // later read.
        for (int field = 48; field < 96; field += 8) {
            skipString(ndr, field);
        }
        // A null GroupIds pointer means the user has no groups in the logon domain.
        int[] rids = ndr.getInt(INFO + 112) != 0 ? array(ndr) : new int[0];
        skipString(ndr, 136);
        skipString(ndr, 144);
        // Without LogonDomainId the RIDs cannot form SIDs and are dropped.
        if (ndr.getInt(INFO + 152) != 0) {
            String domainSid = sid(ndr);
            for (int rid : rids) {
                // RIDs are unsigned 32-bit values, e.g. an int of -1 prints as 4294967295.
                sids.add(domainSid + "-" + Integer.toUnsignedString(rid));
            }
        }
        if (ndr.getInt(INFO + 200) != 0) {
            // The SID referents follow the whole pointer array, one for each non-null pointer, in
            // order.
            for (int pointer : array(ndr)) {
                if (pointer != 0) {
                    sids.add(sid(ndr));
                }
            }
        }
    }

    /**
     * The first halves of a conformant array of 8-byte elements (GROUP_MEMBERSHIP: RID and
     * attributes; KERB_SID_AND_ATTRIBUTES: SID pointer and attributes).
     */
    private static int[] array(ByteBuffer ndr) {
        int count = next(ndr);
        // The count is checked against the remaining bytes before allocating, so an oversized
        // count fails as underflow instead of allocating a huge array.
        if (count < 0 || count > ndr.remaining() / 8) {
            throw new BufferUnderflowException();
        }
        int[] firsts = new int[count];
        for (int i = 0; i < count; i++) {
            firsts[i] = ndr.getInt();
            ndr.getInt();
        }
        return firsts;
    }

    /** Skips the characters of the RPC_UNICODE_STRING at the field offset if its pointer is set. */
    private static void skipString(ByteBuffer ndr, int field) {
        if (ndr.getInt(INFO + field + 4) != 0) {
            next(ndr); // maximum count
            ndr.getInt(); // offset
            int length = ndr.getInt();
            // length counts 16-bit characters, so it is doubled to get bytes.
            ndr.position(ndr.position() + 2 * length);
        }
    }

    /** An RPC_SID: its conformance count, then the SID in its binary form. */
    private static String sid(ByteBuffer ndr) {
        next(ndr);
        // A SID is 8 bytes (revision, sub-authority count, authority) plus 4 per sub-authority.
        // The count is the byte after the revision; 5 sub-authorities make 28 bytes.
        byte[] sid = new byte[8 + 4 * (ndr.get(ndr.position() + 1) & 0xff)];
        ndr.get(sid);
        return SSPIServerAuthenticator.decodeSID(sid);
    }

    /** The next 4-byte value after aligning to 4, as every deferred referent starts with one. */
    private static int next(ByteBuffer ndr) {
        // Rounds up to a multiple of 4, e.g. 13 becomes 16, counted from the start of the
        // LOGON_INFO slice.
        ndr.position((ndr.position() + 3) & ~3);
        return ndr.getInt();
    }
}
