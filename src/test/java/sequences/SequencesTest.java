package sequences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.collections.CollectionArrays;
import app.range.IntRange;
import kotlin.sequences.Sequence;

public class SequencesTest {
    @Test
    public void dropThenTransformIsLazyAndCollapsesDrops() {
        Sequence<Object> source = new IteratorSequence(Arrays.asList(1, 2, 3, 4, 5).iterator());
        DropSequence<Object> dropped = new DropSequence<>(source, 1).drop(2);
        assertEquals(3, dropped.n);
        TransformingSequence<Object, String> names = new TransformingSequence<>(dropped, (Object i) -> "#" + i);
        assertEquals(Arrays.asList("#4", "#5"), SequencesKt.toList(names));
    }

    @Test
    public void rangeIteratesToItsLastValue() {
        List<Integer> values = new ArrayList<>();
        for (int i : new IntRange(2, 5)) {
            values.add(i);
        }
        assertEquals(Arrays.asList(2, 3, 4, 5), values);
        assertEquals(new IntRange(1, 0), new IntRange(5, 2));
    }

    @Test
    public void collectionCopiesToArray() {
        assertArrayEquals(new Object[]{"a", "b"}, CollectionArrays.INSTANCE.toArray(Arrays.asList("a", "b")));
    }

}
