/*
 * Holds the criteria for a field search (target type, how many matches to skip, exact-type
 * matching, include and exclude modifier bit masks, superclass depth and ignored types) and
 * exposes them read-only through FieldDefinition. The nested builder changes one private instance
 * field by field and hands that same instance out from build(). setAll replaces everything at once
 * after a reset. Because build() returns the live object, builder calls made after build() change
 * definitions already returned.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of which fields to look for
 */
public final class FieldDefinitionData implements FieldDefinition {
    private Class typeToFind;
    private int skipFields;
    private boolean searchForExactType;
    /**
     * Both masks are zero after reset. The builder only ever adds bits, so clearing a bit needs
     * reset().
     */
    private int modifiersToInclude;
    private int modifiersToExclude;
    private boolean searchInSuperclass;
    private int superLevelLimit;
    /**
     * One list instance lasts for the object's lifetime. reset() clears it in place, and
     * getTypesToIgnore returns it directly, so callers see later additions and can change the
     * list.
     */
    private List<Class> typesToIgnore = new ArrayList<Class>();

    /**
     * Package-private. Calling reset() here sets searchForExactType to true, which the field's
     * default of false would not.
     */
    FieldDefinitionData() {
        reset();
    }

    /**
     * Resets all definitions to their defaults: exact type search,
     * no modifier filters and no superclass search.
     */
    final void reset() {
        typeToFind = null;
        skipFields = 0;
        searchForExactType = true;

        modifiersToInclude = 0;
        modifiersToExclude = 0;

        searchInSuperclass = false;
        superLevelLimit = 0;

        typesToIgnore.clear();
    }

    /**
     * Sets all data of definition in order defined here
     */
    final void setAll(Class typeToFind,
                      int skipFields,
                      boolean searchForExactType,
                      int modifiersToInclude,
                      int modifiersToExclude,
                      boolean searchInSuperclass,
                      int superLevelLimit) {
        // Resetting first also empties typesToIgnore, since this method takes no ignore list.
        reset();
        this.typeToFind = typeToFind;
        this.skipFields = skipFields;
        this.searchForExactType = searchForExactType;

        this.modifiersToInclude = modifiersToInclude;
        this.modifiersToExclude = modifiersToExclude;

        this.searchInSuperclass = searchInSuperclass;
        this.superLevelLimit = superLevelLimit;
    }

    @Override
    public final Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return skipFields;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public final int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public final int getSuperLevelLimit() {
        return superLevelLimit;
    }

    @Override
    public final List<Class> getTypesToIgnore() {
        return typesToIgnore;
    }

    /**
     * Each builder owns one definition created with it. reset() reuses that instance instead of
     * making a new one.
     */
    public final static class FieldDefinitionBuilderImpl implements FieldDefinitionBuilder {
        private FieldDefinitionData definition = new FieldDefinitionData();

        @Override
        public final FieldDefinitionBuilder addModifiersToInclude(int anyModifier) {
            // Bits accumulate: adding Modifier.PUBLIC (0x1) and then Modifier.STATIC (0x8) leaves
            // 0x9.
            definition.modifiersToInclude |= anyModifier;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToExclude(int anyModifier) {
            definition.modifiersToExclude |= anyModifier;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder reset() {
            definition.reset();
            return this;
        }

        @Override
        public final FieldDefinition build() {
            // Returns the builder's own instance, not a copy, so two build() calls yield the same
            // object.
            return definition;
        }

        @Override
        public final FieldDefinitionBuilder addTypeToIgnore(Class ignoredType) {
            // There is no duplicate check, so adding a type twice stores it twice.
            definition.typesToIgnore.add(ignoredType);
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean searchInSuper, int superclassDepth) {
            definition.searchInSuperclass = searchInSuper;
            definition.superLevelLimit = superclassDepth;

            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean searchInSuper) {
            definition.searchInSuperclass = searchInSuper;
            // The one-argument form stores -1 as the depth instead of keeping any earlier value.
            definition.superLevelLimit = -1;

            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchForExactType(boolean searchForExactType) {
            definition.searchForExactType = searchForExactType;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder skipFields(int skip) {
            definition.skipFields = skip;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class typeToFind) {
            definition.typeToFind = typeToFind;
            return this;
        }
    }
}
