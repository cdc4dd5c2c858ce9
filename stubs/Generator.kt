// A stand-in for the study server's reviewer and slide generation, which can't be had here: it builds
// questions and slides from the sentences of the given text, honouring the counts asked for.
package stubs

import kotlin.random.Random

class Generator(text: String, private val newId: () -> Int) {
    private val sentences = text.replace(Regex("\\s+"), " ").split(Regex("(?<=[.!?])\\s+"))
        .map { it.trim() }.filter { words(it).size >= 4 }
    private val pool = words(text).filter { it.length >= 5 }.distinctBy { it.lowercase() }
    private val random = Random(text.hashCode())
    private var next = 0

    val isEmpty get() = sentences.isEmpty()

    private fun words(s: String) = Regex("[A-Za-z][A-Za-z'-]*").findAll(s).map { it.value }.toList()
    private fun sentence() = sentences[next++ % sentences.size]
    private fun keyWord(s: String) = words(s).maxBy { it.length }
    private fun swap(s: String, word: String, with: String) = s.replaceFirst(Regex("\\b${Regex.escape(word)}\\b"), with)
    private fun others(word: String, n: Int) =
        (pool.filter { !it.equals(word, ignoreCase = true) }.shuffled(random) + listOf("always", "never", "sometimes")).take(n)

    /** Questions in type order, exactly counts[type] of each. */
    fun questions(counts: Map<String, Int>): List<Question> = TYPE_LABELS.keys.flatMap { type ->
        (0 until (counts[type] ?: 0)).map { i ->
            val s = sentence()
            val key = keyWord(s)
            when (type) {
                "multiple_choice" -> Question(newId(), type, swap(s, key, "_____"), (others(key, 3) + key).shuffled(random), key,
                    "The sentence reads: $s")
                "true_false" -> if (i % 2 == 0) Question(newId(), type, s, listOf("True", "False"), "True", "The material says: $s")
                    else Question(newId(), type, swap(s, key, others(key, 1)[0]), listOf("True", "False"), "False", "The material says: $s")
                "identification" -> Question(newId(), type, swap(s, key, "_____"), emptyList(), key, "The sentence reads: $s")
                else -> Question(newId(), type, "Explain in your own words: $s", emptyList(), s, "A good answer restates: $s")
            }
        }
    }

    /** Exactly [count] slides; slide i is titled from sentence i, with it and the next two as bullets. */
    fun slides(count: Int): List<Slide> = (0 until count).map { i ->
        val title = words(sentences[i % sentences.size]).take(6).joinToString(" ").replaceFirstChar { it.uppercase() }
        Slide(newId(), title, (0 until minOf(3, sentences.size)).map { sentences[(i + it) % sentences.size] }, null)
    }
}
