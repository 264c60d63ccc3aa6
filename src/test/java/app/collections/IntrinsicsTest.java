package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.db.City;
import kotlin.UninitializedPropertyAccessException;

import org.junit.Test;

public class IntrinsicsTest {

    @Test
    public void nullChecksNameTheParameterOrExpression() {
        NullPointerException parameter = assertThrows(NullPointerException.class, () -> new City(1, null, "Berlin"));
        assertEquals("Parameter specified as non-null is null: key", parameter.getMessage());
        NullPointerException expression = assertThrows(NullPointerException.class,
                () -> Intrinsics.checkNotNullExpressionValue("c.getString(0)", null));
        assertEquals("c.getString(0) must not be null", expression.getMessage());
        UninitializedPropertyAccessException property = assertThrows(UninitializedPropertyAccessException.class,
                () -> Intrinsics.throwUninitializedPropertyAccessException("adapter"));
        assertEquals("lateinit property adapter has not been initialized", property.getMessage());
        Intrinsics.checkNotNullParameter("key", "berlin");
    }

    @Test
    public void areEqualTreatsNullsAsValues() {
        assertTrue(Intrinsics.areEqual(null, null));
        assertFalse(Intrinsics.areEqual(null, "friends"));
        assertFalse(Intrinsics.areEqual("friends", null));
        assertTrue(Intrinsics.areEqual("friends", new String("friends")));
    }
}
