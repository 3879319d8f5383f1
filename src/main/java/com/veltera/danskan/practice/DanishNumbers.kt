package com.veltera.danskan.practice

import java.text.Normalizer
import org.json.JSONArray

/** Danish numerals: maps their spoken or written forms to numbers. */
class DanishNumbers(data: JSONArray) {
    private val entries = data.objects()
    private val texts = entries.associate { it.getInt("number") to it.getString("danish") }
    private val forms: Map<String, Int> = buildMap {
        this@DanishNumbers.entries.forEach { entry ->
            val number = entry.getInt("number")
            val variants = entry.getJSONArray("forms")
            for (i in 0 until variants.length()) {
                // Each form is its words joined without spaces, the same way heard() builds
                // phrases. A form listed under two numbers keeps the later one.
                put(variants.getJSONArray(i).strings().joinToString(""), number)
            }
        }
    }
    /**
     * Limits how far heard() extends a phrase. maxOf throws when there are no forms.
     */
    private val longest = forms.keys.maxOf { it.length }

    fun text(number: Int): String = texts.getValue(number)

    /** The single number named in [text], or null when there is none, more than one, or it lies outside 1..1000. */
    fun heard(text: String): Int? {
        // Forms must be stored lowercase and without combining marks, or they cannot match these
        // words.
        val words = text.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
            .split(Regex("\\s+"))
            .map { it.trim(',', '!', '?', ';', ':', '"', '“', '”', '(', ')').removeSuffix(".") }
            .filter { it.isNotEmpty() }
        data class Match(val number: Int, val start: Int, val end: Int)
        val matches = mutableListOf<Match>()
        for (start in words.indices) {
            if (words[start].any { it.isDigit() }) {
                forms[words[start]]?.let { matches += Match(it, start, start + 1) }
                continue // a word with digits is only looked up on its own
            }
            var phrase = ""
            for (end in start until words.size) {
                if (words[end].any { it.isDigit() }) break
                phrase += words[end]
                // A phrase longer than every form can never match, so stop extending it.
                if (phrase.length > longest) break
                forms[phrase]?.let { matches += Match(it, start, end + 1) }
            }
        }
        // Drop matches that lie inside another match with a different span
        val maximal = matches.filter { m -> matches.none { o -> (o.start != m.start || o.end != m.end) && o.start <= m.start && o.end >= m.end } }
        // With forms "tre" and "treogtyve", "tre og tyve" matches both, and "tre" is dropped as
        // lying inside the longer span.
        return maximal.singleOrNull()?.takeIf { it.number in 1..1000 }?.number
    }
}
