/*
 * Extension helpers that search a CharSequence for one or several strings, forwards or backwards,
 * optionally ignoring case, and split it on delimiters into ranges or substrings. A search goes
 * through findAnyOf or indexOf2/lastIndexOf2, which fall back to a position-by-position scan built
 * on regionMatches. splitToSequence wraps findAnyOf in a lambda that reports each match as start
 * index and length. DelimitedRangesSequence then turns those matches into the ranges between them.
 * split maps each range to its text through substring.
 */
package app.text

/**
 * Is -1 for an empty sequence, so ranges ending at it come out empty.
 */
internal inline val CharSequence.lastIndex: Int
    get() = length - 1

/**
 * The range end is inclusive, so an empty range such as 3..2 yields subSequence(3, 3), an empty
 * string.
 */
internal fun CharSequence.substring(range: IntRange): String {
    return subSequence(range.start, range.endInclusive + 1).toString()
}

/**
 * Any offset that would run the compared region past either end, or a negative offset, gives false
 * rather than an index error.
 */
internal fun CharSequence.regionMatches(thisOffset: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    if (otherOffset < 0 || thisOffset < 0 || thisOffset > this.length - length || otherOffset > other.length - length) {
        return false
    }

    for (index in 0 until length) {
        if (!this[thisOffset + index].equals(other[otherOffset + index], ignoreCase)) {
            return false
        }
    }

    return true
}

/**
 * The forward range includes length itself, so an empty needle matches at the end. The backward
 * scan starts no later than lastIndex and stops at endIndex or 0.
 */
private fun CharSequence.indexOfCharSequence(string: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, last: Boolean = false): Int {
    val indices: IntProgression = if (!last)  IntRange(Math.max(startIndex, 0), Math.min(endIndex, length)) else (Math.min(startIndex, lastIndex) downTo Math.max(endIndex, 0))

    for (index in indices) {
        // The needle is the receiver here, so its region from 0 is matched against this text at
        // index.
        if (string.regionMatches(0, this, index, string.length, ignoreCase)) {
            return index
        }
    }

    return -1
}

/**
 * At each position the strings are tried in collection order, so the first listed string that fits
 * wins. For example, with ["ab", "a"] on "xab" the result is (1, "ab"), and with ["a", "ab"] it is
 * (1, "a").
 */
private fun CharSequence.findAnyOfInternal(strings: Collection<String>, startIndex: Int, ignoreCase: Boolean, last: Boolean): Pair<Int, String>? {
    // A single case-sensitive string takes the indexOf2/lastIndexOf2 path, which uses
    // String.indexOf when the receiver is a String.
    if (!ignoreCase && strings.size == 1) {
        val string = strings.single()
        val index = if (!last) indexOf2(string, startIndex) else lastIndexOf2(string, startIndex)
        return if (index < 0) null else index to string
    }

    // Unlike indexOfCharSequence, the forward scan runs to length inclusive with no end bound, and
    // the backward scan always runs down to 0.
    val indices: IntProgression = if (!last)  IntRange(Math.max(startIndex, 0), length) else (Math.min(startIndex, lastIndex) downTo 0)

    for (index in indices) {
        for (string in strings) {
            if (string.regionMatches(0, this, index, string.length, ignoreCase)) {
                return index to string
            }
        }
    }

    return null
}

internal fun CharSequence.findAnyOf(strings: Collection<String>, startIndex: Int, ignoreCase: Boolean, last: Boolean): Pair<Int, String>? {
    return findAnyOfInternal(strings, startIndex, ignoreCase, last)
}

/**
 * Returns -1 when nothing matches; the String fast path is only taken for case-sensitive searches.
 */
internal fun CharSequence.indexOf2(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int {
    return if (!ignoreCase && this is String) {
        this.indexOf(string, startIndex)
    } else {
        indexOfCharSequence(string, startIndex, length, ignoreCase)
    }
}

/**
 * startIndex is the last position a match may begin at, and the scan goes backwards from there.
 */
internal fun CharSequence.lastIndexOf2(string: String, startIndex: Int = lastIndex, ignoreCase: Boolean = false): Int {
    return if (!ignoreCase && this is String) {
        this.lastIndexOf(string, startIndex)
    } else {
        indexOfCharSequence(string, startIndex, 0, ignoreCase, true)
    }
}

/**
 * A limit of 0 means no limit. Each match is passed on as its index and delimiter length, which is
 * what DelimitedRangesSequence expects.
 */
internal fun CharSequence.splitToSequence(delimiters: Array<out String>, startIndex: Int = 0, ignoreCase: Boolean = false, limit: Int = 0): Sequence<IntRange> {
    require(limit >= 0) { "Limit must be non-negative, but was $limit." }

    val delimitersList = delimiters.asList()
    return DelimitedRangesSequence(this, startIndex, limit) { input: CharSequence, currentIndex: Int ->
        input.findAnyOf(delimitersList, currentIndex, ignoreCase, false)?.let { it.first to it.second.length }
    }
}

/**
 * Example: "a,b,,c" split on "," gives "a", "b", "", "c". With limit 2, "a,b,c" gives "a" and then
 * "b,c".
 */
internal fun CharSequence.split(delimiters: Array<out String>, ignoreCase: Boolean = false, limit: Int = 0): Sequence<String> {
    return splitToSequence(delimiters, 0, ignoreCase, limit).map { substring(it) }
}

/**
 * The ranges between the matches getNextMatch finds in input, from startIndex on: each match is
 * given as its start index and length, and the text between two matches is one range. With a
 * limit above 0 at most limit ranges are produced, the last one running to the end of input. An
 * empty match moves the search on by one character so the sequence always ends.
 */
private class DelimitedRangesSequence(
    private val input: CharSequence,
    private val startIndex: Int,
    private val limit: Int,
    private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {

    /**
     * Each call builds a fresh iterator with its own state, so the sequence can be iterated more
     * than once.
     */
    override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {
        // -1 when unknown, 0 when the sequence is done, 1 when nextItem holds the next range.
        var nextState: Int = -1
        // startIndex is clamped into 0..length, so a negative or too-large start cannot index
        // outside input.
        var currentStartIndex: Int = Math.min(Math.max(startIndex, 0), input.length)
        var nextSearchIndex: Int = currentStartIndex
        var nextItem: IntRange? = null
        // Counts the ranges computed so far, so the limit check can end the sequence on the
        // limit-th range.
        var counter: Int = 0

        private fun calcNext() {
            // -1 is set after the final range has been produced; the next call reports the end.
            if (nextSearchIndex < 0) {
                nextState = 0
                nextItem = null
                return
            }
            // The search index only passes length after an empty match at the very end. Splitting
            // "ab" on "" gives "", "a", "b" and then, from here, the empty range 2..1.
            if ((limit > 0 && ++counter >= limit) || nextSearchIndex > input.length) {
                nextItem = currentStartIndex..input.lastIndex
                nextSearchIndex = -1
            } else {
                val match = getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    nextItem = currentStartIndex..input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val (index, length) = match
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length
                    // An empty match would find itself again at the same index, so the next search
                    // starts one character later.
                    nextSearchIndex = currentStartIndex + if (length == 0) 1 else 0
                }
            }
            nextState = 1
        }

        override fun next(): IntRange {
            if (nextState == -1) {
                calcNext()
            }
            if (nextState == 0) {
                throw NoSuchElementException()
            }
            // nextItem is cleared after the read so each range is handed out exactly once.
            val result = nextItem as IntRange
            nextItem = null
            nextState = -1
            return result
        }

        // hasNext computes and caches the next range, and next returns it without searching again.
        override fun hasNext(): Boolean {
            if (nextState == -1) {
                calcNext()
            }
            return nextState == 1
        }
    }
}
