package com.dralatec.traceback;

/**
 * Builds a {@link FieldDefinition}.
 */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder addModifiersToInclude(int anyModifier);

    FieldDefinitionBuilder addModifiersToExclude(int anyModifier);

    FieldDefinitionBuilder reset();

    FieldDefinition build();

    FieldDefinitionBuilder addTypeToIgnore(Class ignoredType);

    FieldDefinitionBuilder searchInSuperclass(boolean searchInSuper, int superclassDepth);

    FieldDefinitionBuilder searchInSuperclass(boolean searchInSuper);

    FieldDefinitionBuilder searchForExactType(boolean searchForExactType);

    FieldDefinitionBuilder skipFields(int skip);

    FieldDefinitionBuilder setTypeToFind(Class typeToFind);
}
