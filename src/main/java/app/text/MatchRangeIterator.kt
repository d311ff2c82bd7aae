/*
 * Splits text into the ranges between successive matches: each match closes the current piece, and
 * the tail after the last match is yielded last. The state field makes hasNext and next lazy,
 * running advance once per element.
 */
package app.text

class MatchRangeIterator(private val input: MatchInput) : Iterator<IntRange> {
    private var state = -1 // -1 = need look for next, 0 = done, 1 = has next
    private var nextItem: IntRange? = null
    private var currentStartIndex = 0.coerceAtMost(input.text.length)
    private var nextSearchIndex = currentStartIndex

    private fun advance() {
        val inputString = input.text

        if (nextSearchIndex < 0) {
            state = 0
            nextItem = null
            return
        }

        if (nextSearchIndex > inputString.length) {
            nextItem = currentStartIndex .. inputString.lastIndex
            nextSearchIndex = -1
        } else {
            val match = input.getNextMatch(inputString, nextSearchIndex)

            if (match == null) {
                nextItem = currentStartIndex .. inputString.lastIndex
                nextSearchIndex = -1
            } else {
                val matchStart = match.first
                val matchLength = match.second

                // E.g. text "a,b" with a match at 1 of length 1 yields 0..0, then 2..2 once the
                // next search fails.
                nextItem = currentStartIndex until matchStart

                currentStartIndex = matchStart + matchLength
                // An empty match would be found again at the same index, so the search moves one
                // past it while the next piece still starts at the match end.
                nextSearchIndex = currentStartIndex + (if (matchLength == 0) 1 else 0)
            }
        }

        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1)
            advance()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1)
            advance()
        if (state == 0)
            throw NoSuchElementException()
        val result = nextItem as IntRange
        nextItem = null
        state = -1
        return result
    }
}
