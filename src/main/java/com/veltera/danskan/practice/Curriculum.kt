/*
 * Parses a versioned JSON course description into a read-only catalog of levels, categories,
 * exercises, number words and conversation topics. The private constructor makes parse the only
 * way to build one, and parse checks ids and each exercise's content before construction. Lookups
 * key on exercise id. conversation turns either a stored topic or a scenario exercise into a
 * ConversationLesson, and prepare turns a numbers exercise into concrete lines.
 */
package com.veltera.danskan.practice

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class Curriculum private constructor(
    val levels: List<CourseLevel>,
    val categories: List<CourseCategory>,
    val exercises: List<Exercise>,
    val numbers: DanishNumbers,
    val topics: List<ConversationLesson>
) {
    /**
     * Throws if the id is absent; parse has already rejected duplicate exercise ids.
     */
    fun exercise(id: String): Exercise {
        return exercises.single { it.id == id }
    }

    fun inCategory(id: String): List<Exercise> {
        return exercises.filter { it.category == id }
    }

    /**
     * Returns the selected category only if it belongs to the level, otherwise the first category
     * of that level, and throws when the level has none.
     */
    fun categoryForLevel(level: Int, selected: String): CourseCategory {
        return categories.firstOrNull { it.level == level && it.id == selected } ?: categories.first { it.level == level }
    }

    fun conversation(id: String, learnerName: String = ""): ConversationLesson {
        // Topics are checked before exercises, so a topic whose id equals an exercise id wins.
        topics.find { it.id == id }?.let { return it }
        // Not a topic: build the lesson from the exercise's scenario.
        val exercise = exercise(id)
        // Throws IllegalArgumentException for an exercise without a scenario.
        val scenario = requireNotNull(exercise.scenario)
        // The learner's first line, personalized, becomes the first suggestion, ahead of
        // repeatHelp; with no learner line only repeatHelp remains.
        val opener = exercise.lines.find { it.speaker == "learner" }?.personalized(learnerName)
        return ConversationLesson(
            id,
            exercise.title,
            scenario.opening,
            scenario.context,
            categories.single { it.id == exercise.category }.level,
            id,
            exercise.introduction,
            exercise.lines.firstOrNull()?.takeIf { it.speaker == "teacher" }?.icelandic,
            scenario.keywords,
            listOfNotNull(opener) + repeatHelp
        )
    }

    /**
     * Any kind other than "numbers" is returned unchanged.
     */
    fun prepare(id: String, selection: List<Int>? = null, random: Random = Random): Exercise {
        val exercise = exercise(id)
        if (exercise.kind != "numbers") return exercise
        // A selection counts only if it is non-empty, has no duplicates and stays inside
        // from..through; otherwise up to ten random distinct numbers are drawn, so a range of 1..5
        // yields all five in shuffled order.
        val numbers = selection?.takeIf {
            it.isNotEmpty() && it.distinct().size == it.size && it.all { number -> number in exercise.from..exercise.through }
        } ?: (exercise.from..exercise.through).shuffled(random).take(10)
        // Each line pairs the Danish words for the number with its digits and keeps the number
        // itself.
        val lines = numbers.map { LessonLine(this.numbers.text(it), it.toString(), number = it) }
        return exercise.copy(lines = lines)
    }

    companion object {
        /**
         * Appended as the last suggestion of every conversation lesson.
         */
        private val repeatHelp = LessonLine("Undskyld, kan du gentage det?", "Afsakið, geturðu endurtekið þetta?")

        fun parse(text: String): Curriculum {
            val root = JSONObject(text)
            // Any version other than 1 fails with IllegalArgumentException.
            require(root.getInt("version") == 1)
            val levels = root.getJSONArray("levels").objects().map { CourseLevel(it.getInt("id"), it.getString("title"), it.getString("description"), it.getString("context")) }
            val categories = root.getJSONArray("categories").objects().map { CourseCategory(it.getString("id"), it.getString("title"), it.getInt("level")) }
            val exercises = root.getJSONArray("exercises").objects().map {
                // Optional fields fall back to defaults: missing guidance and introduction give
                // empty strings, and missing from or through give 0.
                val scenario = it.optJSONObject("scenario")
                Exercise(
                    it.getString("id"),
                    it.getString("title"),
                    it.getString("category"),
                    it.getString("kind"),
                    parseLines(it.optJSONArray("lines")),
                    it.optString("guidance"),
                    scenario?.optString("introduction").orEmpty(),
                    it.optInt("from"),
                    it.optInt("through"),
                    parseLines(it.optJSONArray("pairs")),
                    it.optJSONArray("questions")?.objects()?.map {
                        ListeningQuestion(it.getString("id"), it.getString("danish"), it.getString("prompt"), it.getString("answer"), it.getJSONArray("alternatives").strings(), it.getString("explanation"))
                    }.orEmpty(),
                    scenario?.let { Scenario(it.getString("opening"), it.getString("context"), parseLines(it.optJSONArray("keywords"))) }
                )
            }
            // Levels must be exactly ids 1, 2 and 3 in that order.
            require(levels.map { it.id } == listOf(1, 2, 3))
            require(categories.map { it.id }.distinct().size == categories.size)
            require(exercises.map { it.id }.distinct().size == exercises.size)
            // Each exercise must name an existing category and meet its kind's rule, and unknown
            // kinds fail; for example, from 5 through 3 is rejected because through must lie in
            // 5..1000.
            require(exercises.all { exercise ->
                categories.any { it.id == exercise.category } && when (exercise.kind) {
                    "scripted" -> exercise.lines.isNotEmpty() && exercise.learnerIndices.isNotEmpty()
                    "listening" -> exercise.questions.isNotEmpty()
                    "quiz" -> exercise.pairs.size >= 4
                    "numbers" -> exercise.from in 1..1000 && exercise.through in exercise.from..1000
                    else -> false
                }
            })
            // Topic ids are "topic:" plus the title; topics are built after the exercise checks
            // and are not checked themselves.
            val topics = root.getJSONArray("topics").objects().map {
                ConversationLesson("topic:" + it.getString("title"), "Spjall: " + it.getString("title"), it.getString("opening"), it.getString("context"), suggestions = parseLines(it.getJSONArray("suggestions")) + repeatHelp)
            }
            return Curriculum(levels, categories, exercises, DanishNumbers(root.getJSONArray("numbers")), topics)
        }

        private fun parseLines(array: JSONArray?): List<LessonLine> {
            // A line without a speaker counts as spoken by the learner; a null array gives an
            // empty list.
            return array?.objects()?.map { LessonLine(it.getString("danish"), it.getString("icelandic"), it.optString("speaker", "learner")) }.orEmpty()
        }
    }
}

/**
 * Throws if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> {
    return (0 until length()).map { getJSONObject(it) }
}

fun JSONArray.strings(): List<String> {
    return (0 until length()).map { getString(it) }
}
