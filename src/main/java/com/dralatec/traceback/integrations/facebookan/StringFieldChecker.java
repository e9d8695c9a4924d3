package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

final class StringFieldChecker implements IntegrationUtils.ObjectFieldChecker {

    private static int stateA;
    private static int stateB = 1;
    private static char[] alphabet = {};
    private static char columns = '\u0005';

    private AudienceNetworkIntegration owner;

	StringFieldChecker(AudienceNetworkIntegration integration) {
         this.owner = integration;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField objectField) {
        int step = stateB + 33;
        stateA = step % 128;
        if (objectField.getField().getType().equals(String.class)) {
            int branchStep = stateA + 99;
            stateB = branchStep % 128;
            if (branchStep % 2 == 0) {
                Object value = objectField.getValue();
                ((StringFieldChecker) null).superHashCode();
                if (value == null) {
                    return false;
                }
            } else if (objectField.getValue() == null) {
                return false;
            }
            String fieldValue = (String) objectField.getValue();
            if (!fieldValue.contains("link=")) {
                int prefixStep = stateA + 41;
                stateB = prefixStep % 128;
                boolean noFirstPrefix = prefixStep % 2 == 0
                        ? !fieldValue.startsWith(decode(0, (byte) 18, "").intern())
                        : !fieldValue.startsWith("<html");
                if (noFirstPrefix && !fieldValue.startsWith("fbad://fbad/open?")) {
                    return false;
                }
            }
            return true;
        }

        return false;
	}

    // Decodes character pairs through a grid-based substitution table.
    private static String decode(int length, byte shift, String data) {
        Object source = data;
        if (data != null) {
            int step = stateB + 117;
            stateA = step % 128;
            source = data.toCharArray();
        }
        char[] input = (char[]) source;
        char[] table = alphabet;
        char width = columns;
        char[] output = new char[length];
        if (length % 2 != 0) {
            int step = stateB + 115;
            stateA = step % 128;
            if (step % 2 != 0) {
                length += 27;
                output[length] = (char) (input[length] / shift);
            } else {
                length--;
                output[length] = (char) (input[length] - shift);
            }
        }
        if (length > 1) {
            int step = stateB + 93;
            stateA = step % 128;
            int pos;
            if (step % 2 != 0) {
                pos = 1;
            } else {
                pos = 0;
            }
            for (; pos < length; pos += 2) {
                char first = input[pos];
                int next = pos + 1;
                char second = input[next];
                if (first == second) {
                    output[pos] = (char) (first - shift);
                    output[next] = (char) (second - shift);
                } else {
                    int firstRow = IntMath.divide(first, width);
                    int firstCol = IntMath.remainder(first, width);
                    int secondRow = IntMath.divide(second, width);
                    int secondCol = IntMath.remainder(second, width);
                    if (firstCol != secondCol) {
                        if (firstRow == secondRow) {
                            int shiftedFirstCol = IntMath.wrapIndex(firstCol, width);
                            int shiftedSecondCol = IntMath.wrapIndex(secondCol, width);
                            int firstIndex = IntMath.combine(firstRow, shiftedFirstCol, width);
                            int secondIndex = IntMath.combine(secondRow, shiftedSecondCol, width);
                            output[pos] = table[firstIndex];
                            output[next] = table[secondIndex];
                            int tailStep = stateB + 75;
                            stateA = tailStep % 128;
                        } else {
                            int firstIndex = IntMath.combine(firstRow, secondCol, width);
                            int secondIndex = IntMath.combine(secondRow, firstCol, width);
                            output[pos] = table[firstIndex];
                            output[next] = table[secondIndex];
                        }
                    } else {
                        int columnStep = stateA + 73;
                        stateB = columnStep % 128;
                        int shiftedFirstRow = IntMath.wrapIndex(firstRow, width);
                        int shiftedSecondRow = IntMath.wrapIndex(secondRow, width);
                        int firstIndex = IntMath.combine(shiftedFirstRow, firstCol, width);
                        int secondIndex = IntMath.combine(shiftedSecondRow, secondCol, width);
                        output[pos] = table[firstIndex];
                        output[next] = table[secondIndex];
                    }
                }
            }
        }
        return new String(output);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
