package app.collections

import java.util.Arrays

object CollectionArrays {
    /**
     * Shared zero-length result for empty collections; every such call returns this same instance.
     */
    val EMPTY = arrayOfNulls<Any?>(0)

    /**
     * Copies elements in iteration order, trusting the iterator over size, so a collection that
     * grows or shrinks during the copy still yields exactly the elements seen.
     */
    @androidx.annotation.NonNull
    fun toArray(@androidx.annotation.NonNull collection: Collection<*>): Array<Any?> {
        var es = collection.size
        var a: Array<Any?> = EMPTY;
        if (es != 0) {
            val itr = collection.iterator();
            if (itr.hasNext()) {
                var i = 0
                a = arrayOfNulls<Any?>(es)
                while (true) {
                    a[i++] = itr.next()
                    if (i >= a.size) {
                        // Grow array: not yet exact but there is another element.
                        if (itr.hasNext()) {
                            // Grows by about half, since the sum is taken before the shift: i = 10
                            // gives 31 ushr 1 = 15, and i = 1 gives 2.
                            var newLen = i * 3 + 1 ushr 1;
                            if (newLen <= i) {
                                // Length overflows integer.  Manufacture max length array.
                                if (i >= Integer.MAX_VALUE - 2)
                                    throw OutOfMemoryError();
                                newLen = Integer.MAX_VALUE - 2
                            }
                            // Grow mutable array.
                            a = Arrays.copyOf(a, newLen)
                        } else {
                            // All elements seen, array is exactly full.
                            break
                        }
                    } else if (!itr.hasNext()) {
                        // The iterator ended before size was reached, so trim to the i elements
                        // seen.
                        a = Arrays.copyOf(a, i)
                        break
                    }
                }
            }
        }
        return a;
    }

    @Suppress("UNCHECKED_CAST")
    @androidx.annotation.NonNull
    fun toTypedArray(@androidx.annotation.NonNull collection: Collection<*>, @androidx.annotation.NonNull a: Array<Any?>): Array<Any?> {
        var es = collection.size;
        if (es == 0) {
            // A null at index 0 marks the end in the caller's array.
            if (a.isNotEmpty()) a.set(0, null);
            return a;
        }
        val itr = collection.iterator();
        if (itr.hasNext()) {
            var i = 0
            var result: Array<Any?> = a
            if (es > a.size) {
                // Given array is too small: allocate one of the same component type.
                result = java.lang.reflect.Array.newInstance(a::class.java.componentType, es) as Array<Any?>
            }
            while (true) {
                result.set(i++, itr.next())
                if (i >= result.size)
                // Grow array: not yet exact but there is another element.
                    if (itr.hasNext()) {
                        var newLen = i * 3 + 1 ushr 1;
                        if (newLen <= i) {
                            // Length overflows integer.  Manufacture max length array.
                            if (i >= Integer.MAX_VALUE - 2)
                                throw OutOfMemoryError();
                            newLen = Integer.MAX_VALUE - 2
                        }
                        // Grow mutable array.
                        result = Arrays.copyOf(result, newLen)
                    } else {
                        // All elements seen, array is exactly full.
                        return result
                    }
                else if (!itr.hasNext())
                // Mark the end in the caller's array, or return an exact copy.
                    return if (result === a) { a[i] = null; a } else Arrays.copyOf(result, i)
            }
        }
        // Reached when size was nonzero but the iterator had no elements.
        if (a.isNotEmpty()) a.set(0, null)
        return a
    }
}
