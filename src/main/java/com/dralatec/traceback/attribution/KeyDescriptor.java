package com.dralatec.traceback.attribution;

/** Pairs a name with a code and a value. */
public final class KeyDescriptor {

    // Fields
    private String name;
    private Spec spec;

    // Nested Types

    /** Code and value of a key entry. */
    public static final class Spec {

        // Fields
        private int code;
        private String value;

        /**
         * Constructor.
         *
         * @param  code  numeric code of the key
         *
         * @param  value  key value
         */
        public Spec(final int code, final String value) {
            this.code = code;
            this.value = value;
        }

        /**
         * Getter for code field.
         *
         * @return the code field's value
         */
        public final int getCode() {
            return code;
        }

        /**
         * Getter for value field.
         *
         * @return the value field's value
         */
        public final String getValue() {
            return value;
        }
    }

    /**
     * Constructor.
     *
     * @param  name  key name
     *
     * @param  code  numeric code of the key (see {@link com.dralatec.traceback.attribution.KeyDescriptor.Spec#getCode() code})
     *
     * @param  value  key value (see {@link com.dralatec.traceback.attribution.KeyDescriptor.Spec#getValue() value})
     */
    public KeyDescriptor(final String name, final int code, final String value) {
        this.name = name;
        spec = new Spec(code, value);
    }

    /**
     * Getter for name field.
     *
     * @return the name field's value
     */
    public final String getName() {
        return name;
    }

    /**
     * Getter for spec field.
     *
     * @return the spec field's value
     */
    public final Spec getSpec() {
        return spec;
    }
}
