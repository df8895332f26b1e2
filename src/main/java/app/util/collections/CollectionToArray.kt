/*
 * Copies a collection into an `Array<Any?>`, treating the reported size only as a first guess.
 * Iteration decides the final length: the array grows by about half when more elements appear and
 * is trimmed when fewer do. `toArray` builds its own array. `toArrayInto` reuses the caller's
 * array when it is large enough and otherwise allocates one with the same component type.
 */
package app.util.collections

/**
 * Copies the elements of a collection into an array, growing the array when the
 * collection yields more elements than its reported size.
 */
object CollectionToArray {

    /**
     * A single zero-length instance is handed out for every empty result, so no allocation happens
     * on that path.
     */
    private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

    @JvmStatic
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY_ARRAY
        val iter = collection.iterator()
        if (!iter.hasNext()) return EMPTY_ARRAY
        var result = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            result[i] = iter.next()
            i++
            if (i >= result.size) {
                if (!iter.hasNext()) return result
                // Grows by roughly one half, for example i = 10 gives 31 ushr 1 = 15. If i * 3 + 1
                // overflows, the result is not above i, so the length is clamped to MAX_SIZE
                // instead.
                var newSize = i * 3 + 1 ushr 1
                if (newSize <= i) {
                    if (i >= MAX_SIZE) throw OutOfMemoryError()
                    newSize = MAX_SIZE
                }
                result = result.copyOf(newSize)
            } else if (!iter.hasNext()) {
                // The iterator yielded fewer elements than size reported, so the copy keeps only
                // the i elements actually read.
                return result.copyOf(i)
            }
        }
    }

    @JvmStatic
    fun toArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val iter = collection.iterator()
        if (!iter.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        // Reflection keeps the component type of the caller's array when that array is too small
        // to reuse.
        @Suppress("UNCHECKED_CAST")
        var result: Array<Any?> = if (size <= array.size) array else
            java.lang.reflect.Array.newInstance(array::class.java.componentType, size) as Array<Any?>
        var i = 0
        while (true) {
            result[i] = iter.next()
            i++
            if (i >= result.size) {
                if (!iter.hasNext()) return result
                var newSize = i * 3 + 1 ushr 1
                if (newSize <= i) {
                    if (i >= MAX_SIZE) throw OutOfMemoryError()
                    newSize = MAX_SIZE
                }
                result = result.copyOf(newSize)
            } else if (!iter.hasNext()) {
                break
            }
        }
        // The array was allocated here, so it is trimmed to the elements read. The caller's array
        // is never trimmed.
        if (result !== array) return result.copyOf(i)
        // The null right after the last element marks where the data ends inside a larger caller
        // array.
        array[i] = null
        return array
    }

    private const val MAX_SIZE: Int = Int.MAX_VALUE - 2
}
