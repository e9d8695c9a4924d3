package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

final class PrefixFieldChecker implements IntegrationUtils.ObjectFieldChecker {

    private static long key = -8580232967689468558L;
    private static int stateB = 1;
    private static int stateA;
    private static char[] table = {};

    private AudienceNetworkIntegration owner;

	PrefixFieldChecker(AudienceNetworkIntegration integration) {
         this.owner = integration;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField objectField) {
        // The type test runs first so the String cast cannot fail, and the null test keeps
        // startsWith from throwing.
        if (objectField.getField().getType().equals(String.class)
                && objectField.getValue() != null
                && ((String) objectField.getValue()).startsWith("fbad://")) {
            // A match also advances the shared static counters, each kept in 0..127 by % 128; the
            // returned result does not depend on them.
            int step = stateA + 55;
            stateB = step % 128;
            int nextStep = stateB + 111;
            stateA = nextStep % 128;
            return true;
        }
        return false;
	}

    // Decodes characters from the table by XOR with a position-dependent key.
    private static String decode(char seed, int offset, int count) {
        // One output character per requested position, so a count of zero yields an empty string.
        char[] output = new char[count];
        int step = stateA + 17;
        stateB = step % 128;
        for (int index = 0; index < count; index++) {
            int loopStep = stateA + 95;
            stateB = loopStep % 128;
            if (loopStep % 2 != 0) {
                output[index] = (char) (int) (table[offset + index] ^ index * key ^ seed);
            } else {
                output[index] = (char) (int) (table[offset >>> index] * (index * key) - seed);
            }
        }
        return new String(output);
    }
}
