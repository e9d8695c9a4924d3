package com.dralatec.traceback;

/** The kinds of ads and advertiser ids that the SDK reports, with their numbers on the wire. */
public final class Advertising {

    /** The kind of an ad. */
    public enum AdType {
        INTERSTITIAL(1), VIDEO(2), REWARDED_VIDEO(3), BANNER(4), NATIVE(5), NATIVE_HTML(6), EXTERNAL(7);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** What an advertiser id is: a package name, an Amazon id or a domain. */
    public enum AdvertiserIdType {
        PACKAGE_NAME(1), AMAZON_ID(2), DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
