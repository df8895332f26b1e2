package com.dradador.xykey.tool

class SortKeyComparator:Comparator<Map<String, Any>> {
    // Orders by the "sort" key; entries keyed "#" go after all others
    override fun compare(o1: Map<String, Any>, o2: Map<String, Any>): Int {
        // A missing or non-String "sort" value throws here.
        val key1 = o1["sort"] as String
        val key2 = o2["sort"] as String
        return if (key1 == key2) {
            0
        } else if (key2 == "#") {
            -1
        } else if (key1 == "#") {
            1
        } else {
            // Case-sensitive comparison by UTF-16 char code.
            key1.compareTo(key2)
        }
    }

}
