package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The expected lists follow Bottom's declaration order (shared, first, text, second, number), then
 * superclasses nearest first.
 */
public class FieldSearchTest {
    static class Top {
        String top;
    }

    static class Middle extends Top {
        String middle;
    }

    static class Bottom extends Middle {
        static String shared;
        String first;
        CharSequence text;
        String second;
        Integer number;
    }

    static class Holder {
        Object inner = new Inner();
        Object outside = new StringBuilder("x");
    }

    static class Inner {
        Integer hidden = 42;
    }

    private static List<String> names(FieldDefinitionBuilder builder) {
        List<String> names = new ArrayList<>();
        for (Field field : IntegrationUtils.getFields(Bottom.class, builder.build())) {
            names.add(field.getName());
        }
        return names;
    }

    private static FieldDefinitionBuilder strings() {
        return IntegrationUtils.createFieldDefBuilder().setTypeToFind(String.class);
    }

    @Test
    public void exactOrAssignableType() {
        FieldDefinitionBuilder chars = IntegrationUtils.createFieldDefBuilder().setTypeToFind(CharSequence.class);
        // With exact matching, only the field declared as CharSequence counts. Turning it off also
        // admits the String fields, the static one included.
        assertEquals(List.of("text"), names(chars));
        assertEquals(List.of("shared", "first", "text", "second"), names(chars.searchForExactType(false)));
    }

    @Test
    public void modifiersToIncludeAndExclude() {
        // Include keeps only fields carrying the modifier; exclude drops them.
        assertEquals(List.of("shared"), names(strings().addModifiersToInclude(Modifier.STATIC)));
        assertEquals(List.of("first", "second"), names(strings().addModifiersToExclude(Modifier.STATIC)));
    }

    @Test
    public void skipsTheFirstMatches() {
        // skipFields(2) passes over the first two matches, shared and first. getField returns the
        // first match that is left.
        assertEquals(List.of("second"), names(strings().skipFields(2)));
        assertEquals("second", IntegrationUtils.getField(Bottom.class, strings().skipFields(2).build()).getName());
    }

    @Test
    public void superclassesToTheirDepth() {
        assertEquals(List.of("shared", "first", "second"), names(strings()));
        // Depth 1 adds Middle only. With no depth, every superclass up to Top is searched, always
        // after the class's own fields.
        assertEquals(List.of("shared", "first", "second", "middle"), names(strings().searchInSuperclass(true, 1)));
        assertEquals(List.of("shared", "first", "second", "middle", "top"), names(strings().searchInSuperclass(true)));
    }

    @Test
    public void typesToIgnore() {
        FieldDefinitionBuilder objects = IntegrationUtils.createFieldDefBuilder().setTypeToFind(Object.class)
                .searchForExactType(false).addTypeToIgnore(String.class);
        // Object would match every field, but the String ones (shared, first, second) are ignored.
        // text stays because its declared type is CharSequence.
        assertEquals(List.of("text", "number"), names(objects));
    }

    @Test
    public void nestedSearchFollowsPrefixesToDepth() {
        IntegrationUtils.ObjectFieldChecker isInteger = field -> field.getValue() instanceof Integer;
        IntegrationUtils.FieldGetter getter = object -> IntegrationUtils.getFields(object, true);
        // Only objects whose class name starts with a listed prefix are opened, here this test's
        // nested classes.
        List<String> here = List.of(FieldSearchTest.class.getName() + "$");
        Holder holder = new Holder();

        // Depth 2 reaches Holder.inner and then Inner.hidden. Depth 1 stops at Holder, and a
        // "java." prefix rules out Holder itself.
        IntegrationUtils.ObjectField found = IntegrationUtils.getObjectField(holder, isInteger, getter, here, 2);
        assertEquals("hidden", found.getField().getName());
        assertEquals(42, found.getValue());
        assertNull(IntegrationUtils.getObjectField(holder, isInteger, getter, here, 1));
        assertNull(IntegrationUtils.getObjectField(holder, isInteger, getter, List.of("java."), 2));
        assertNull(IntegrationUtils.getObjectField(new StringBuilder(), isInteger, getter, here, 2, false));
    }
}
