package app.text

/** The text to split and the search that finds the next match (its start and length) from an index. */
class MatchInput(val text: CharSequence, private val search: (CharSequence, Int) -> Pair<Int, Int>?) {
    fun getNextMatch(input: CharSequence, startIndex: Int): Pair<Int, Int>? = search(input, startIndex)
}
