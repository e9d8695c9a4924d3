/*
 * Rebuilds eighty text constants when the class is first loaded and publishes them as public
 * static fields. The static initializer first turns one string literal into a fixed 1527-char
 * table and stores it in decodeTable. It then calls decodeChars once per constant with a length, a
 * start offset into that table and a per-constant char, and interns each result before storing it.
 * decodeTable must be assigned before the first decodeChars call, because decodeChars reads it
 * directly. Any failure during this setup is rethrown unchecked through rethrow, so loading the
 * class fails instead of leaving fields half filled.
 */
package com.dralatec.traceback.attribution;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public final class StringDecoder {
    /**
     * Mixing key shared by every constant. decodeChars multiplies it by each char's position, so
     * the same table char decodes differently at different positions.
     */
    private static long xorKey = 4603979211201778755L;
    /**
     * Packed source chars for all constants, assigned once in the static initializer and only read
     * afterwards. Each constant owns a contiguous slice of it, chosen by the offset and length
     * passed to decodeChars.
     */
    private static char[] decodeTable;

    /**
     * Each of these eighty fields receives one interned decodeChars result, assigned in numeric
     * order inside the static initializer. The JVM finishes class initialization before other code
     * can read them. They are not final, so the language lets any class reassign them later.
     */
    public static String decodedString01;

    public static String decodedString02;

    public static String decodedString03;

    public static String decodedString04;

    public static String decodedString05;

    public static String decodedString06;

    public static String decodedString07;

    public static String decodedString08;

    public static String decodedString09;

    public static String decodedString10;

    public static String decodedString11;

    public static String decodedString12;

    public static String decodedString13;

    public static String decodedString14;

    public static String decodedString15;

    public static String decodedString16;

    public static String decodedString17;

    public static String decodedString18;

    public static String decodedString19;

    public static String decodedString20;

    public static String decodedString21;

    public static String decodedString22;

    public static String decodedString23;

    public static String decodedString24;

    public static String decodedString25;

    public static String decodedString26;

    public static String decodedString27;

    public static String decodedString28;

    public static String decodedString29;

    public static String decodedString30;

    public static String decodedString31;

    public static String decodedString32;

    public static String decodedString33;

    public static String decodedString34;

    public static String decodedString35;

    public static String decodedString36;

    public static String decodedString37;

    public static String decodedString38;

    public static String decodedString39;

    public static String decodedString40;

    public static String decodedString41;

    public static String decodedString42;

    public static String decodedString43;

    public static String decodedString44;

    public static String decodedString45;

    public static String decodedString46;

    public static String decodedString47;

    public static String decodedString48;

    public static String decodedString49;

    public static String decodedString50;

    public static String decodedString51;

    public static String decodedString52;

    public static String decodedString53;

    public static String decodedString54;

    public static String decodedString55;

    public static String decodedString56;

    public static String decodedString57;

    public static String decodedString58;

    public static String decodedString59;

    public static String decodedString60;

    public static String decodedString61;

    public static String decodedString62;

    public static String decodedString63;

    public static String decodedString64;

    public static String decodedString65;

    public static String decodedString66;

    public static String decodedString67;

    public static String decodedString68;

    public static String decodedString69;

    public static String decodedString70;

    public static String decodedString71;

    public static String decodedString72;

    public static String decodedString73;

    public static String decodedString74;

    public static String decodedString75;

    public static String decodedString76;

    public static String decodedString77;

    public static String decodedString78;

    public static String decodedString79;

    public static String decodedString80;

    static {
        try {
            stateIndex = 1;
            // Load the encoded character table, then decode every string from it
            char[] cs = new char[1527];
            // The charset-name form of getBytes declares the checked UnsupportedEncodingException,
            // which is one reason the whole block sits in a try that rethrows. asCharBuffer reads
            // the bytes big-endian by default, so every two bytes form one char with the high byte
            // first.
            CharBuffer wrap = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            // ByteBuffer's bulk get copies exactly 1527 chars or throws BufferUnderflowException.
            // That exception reaches the catch below like any other failure.
            wrap.get(cs, 0, 1527);
            decodeTable = cs;
            // The offsets chain through the table with no gap or overlap: each call starts where
            // the previous one ended. Here 0 plus 47 gives 47, the next start, and 47 plus 48
            // gives 95. The chain continues through every call down to 1508 plus 19, which equals
            // 1527, the full table size. intern returns the canonical instance, so each field
            // shares one object with any equal string.
            decodedString01 = decodeChars(47, 0, (char)0x725A).intern();
            // A per-constant char of zero leaves only the position-times-key term in the XOR. At
            // position 0 that term is also zero, so the first char comes straight from the table.
            decodedString02 = decodeChars(48, 47, (char)0x0000).intern();
            decodedString03 = decodeChars(48, 95, (char)0x0000).intern();
            decodedString04 = decodeChars(48, 143, (char)0x0000).intern();
            decodedString05 = decodeChars(48, 191, (char)0x5AAA).intern();
            decodedString06 = decodeChars(50, 239, (char)0x0000).intern();
            decodedString07 = decodeChars(58, 289, (char)0x0000).intern();
            decodedString08 = decodeChars(54, 347, (char)0x0000).intern();
            decodedString09 = decodeChars(59, 401, (char)0x7011).intern();
            decodedString10 = decodeChars(43, 460, (char)0x0000).intern();
            decodedString11 = decodeChars(52, 503, (char)0x1AD7).intern();
            decodedString12 = decodeChars(51, 555, (char)0x0000).intern();
            decodedString13 = decodeChars(48, 606, (char)0x0000).intern();
            decodedString14 = decodeChars(48, 654, (char)0x8B2F).intern();
            decodedString15 = decodeChars(49, 702, (char)0x0000).intern();
            decodedString16 = decodeChars(52, 751, (char)0x0000).intern();
            decodedString17 = decodeChars(48, 803, (char)0xF0A8).intern();
            decodedString18 = decodeChars(8, 851, (char)0x0000).intern();
            decodedString19 = decodeChars(10, 859, (char)0x0000).intern();
            decodedString20 = decodeChars(8, 869, (char)0x5FF7).intern();
            decodedString21 = decodeChars(11, 877, (char)0x3B72).intern();
            decodedString22 = decodeChars(4, 888, (char)0x7F34).intern();
            decodedString23 = decodeChars(4, 892, (char)0x0000).intern();
            decodedString24 = decodeChars(4, 896, (char)0x0000).intern();
            decodedString25 = decodeChars(2, 900, (char)0x70D1).intern();
            decodedString26 = decodeChars(3, 902, (char)0xC55E).intern();
            decodedString27 = decodeChars(13, 905, (char)0x0000).intern();
            decodedString28 = decodeChars(13, 918, (char)0x0000).intern();
            decodedString29 = decodeChars(9, 931, (char)0x326C).intern();
            decodedString30 = decodeChars(8, 940, (char)0x5711).intern();
            decodedString31 = decodeChars(7, 948, (char)0x0000).intern();
            decodedString32 = decodeChars(8, 955, (char)0x0000).intern();
            decodedString33 = decodeChars(6, 963, (char)0x0000).intern();
            decodedString34 = decodeChars(6, 969, (char)0x0291).intern();
            decodedString35 = decodeChars(6, 975, (char)0x0000).intern();
            decodedString36 = decodeChars(6, 981, (char)0x0000).intern();
            decodedString37 = decodeChars(6, 987, (char)0xF2E0).intern();
            decodedString38 = decodeChars(6, 993, (char)0x357F).intern();
            decodedString39 = decodeChars(6, 999, (char)0xDE97).intern();
            decodedString40 = decodeChars(14, 1005, (char)0x0B93).intern();
            decodedString41 = decodeChars(14, 1019, (char)0x6E34).intern();
            decodedString42 = decodeChars(11, 1033, (char)0x67C3).intern();
            decodedString43 = decodeChars(2, 1044, (char)0x2B15).intern();
            decodedString44 = decodeChars(6, 1046, (char)0x0000).intern();
            decodedString45 = decodeChars(6, 1052, (char)0x0000).intern();
            decodedString46 = decodeChars(8, 1058, (char)0x835E).intern();
            decodedString47 = decodeChars(6, 1066, (char)0x0000).intern();
            decodedString48 = decodeChars(6, 1072, (char)0xA13B).intern();
            decodedString49 = decodeChars(5, 1078, (char)0x0000).intern();
            decodedString50 = decodeChars(5, 1083, (char)0x6F09).intern();
            decodedString51 = decodeChars(5, 1088, (char)0xA9B7).intern();
            decodedString52 = decodeChars(5, 1093, (char)0x0000).intern();
            decodedString53 = decodeChars(9, 1098, (char)0x0000).intern();
            decodedString54 = decodeChars(7, 1107, (char)0x7672).intern();
            decodedString55 = decodeChars(6, 1114, (char)0x8D70).intern();
            decodedString56 = decodeChars(4, 1120, (char)0x0000).intern();
            decodedString57 = decodeChars(4, 1124, (char)0x4439).intern();
            decodedString58 = decodeChars(10, 1128, (char)0x0000).intern();
            decodedString59 = decodeChars(5, 1138, (char)0x0000).intern();
            decodedString60 = decodeChars(7, 1143, (char)0x03C5).intern();
            decodedString61 = decodeChars(7, 1150, (char)0x0000).intern();
            decodedString62 = decodeChars(3, 1157, (char)0xE246).intern();
            decodedString63 = decodeChars(23, 1160, (char)0x0000).intern();
            decodedString64 = decodeChars(17, 1183, (char)0x868F).intern();
            decodedString65 = decodeChars(23, 1200, (char)0x0000).intern();
            decodedString66 = decodeChars(14, 1223, (char)0x3EDC).intern();
            decodedString67 = decodeChars(15, 1237, (char)0xB7A2).intern();
            decodedString68 = decodeChars(17, 1252, (char)0x0000).intern();
            decodedString69 = decodeChars(16, 1269, (char)0xE92F).intern();
            decodedString70 = decodeChars(14, 1285, (char)0x0000).intern();
            decodeChars(13, 1299, (char)0x0000).intern();
            decodedString71 = decodeChars(16,1312,(char)0x0000).intern();
            decodedString72 = decodeChars(14, 1328, (char)0x0000).intern();
            decodedString73 = decodeChars(16, 1342, (char)0xCCC0).intern();
            decodedString74 = decodeChars(16, 1358, (char)0x0000).intern();
            decodeChars(18, 1374, (char)0xFD81).intern();
            decodeChars(18, 1392, (char)0x0000).intern();
            decodedString75 = decodeChars(18, 1410, (char)0x0000).intern();
            decodedString76 = decodeChars(18, 1428, (char)0x3A89).intern();
            decodedString77 = decodeChars(20, 1446, (char)0x4FBA).intern();
            decodedString78 = decodeChars(22, 1466, (char)0x0000).intern();
            decodedString79 = decodeChars(20, 1488, (char)0x0000).intern();
            decodedString80 = decodeChars(19, 1508, (char)0x6F5C).intern();
            int next = StringDecoder.tempState + 85;
            stateIndex = next % 128;
            if (next % 2 == 0) {
                ((StringDecoder) null).superHashCode();
            }
        } catch (Throwable e) {
            // rethrow never returns normally. Writing throw in front of the call tells the
            // compiler that this path ends here. Checked exceptions pass through unwrapped, and
            // the JVM turns the escaping throwable into a failed class initialization.
            throw rethrow(e);
        }
    }

    private static int stateIndex;
    private static int tempState;

    // Each char is XORed with its index times the key and with the per-string char
    private static String decodeChars(int length, int offset, char xorChar) {
        tempState = (stateIndex + 103) % 128;
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            tempState = (stateIndex + 125) % 128;
            // decodeTable[offset + i] and xorChar widen to long because i * xorKey is a long. The
            // cast back to char keeps only the low 16 bits of the combined XOR. Long
            // multiplication wraps on overflow, and only those low bits reach the char anyway. For
            // i = 0 the key term vanishes, so the result is the table char XOR xorChar.
            chars[i] = (char)(decodeTable[offset + i] ^ i * xorKey ^ xorChar);
            stateIndex = (tempState + 65) % 128;
        }

        // The String constructor copies the array, so the local buffer is not shared with the
        // returned value.
        return new String(chars);
    }

    // Rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable object is
        // thrown unchanged, with its stack trace intact.
        throw (T) e;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
