/*
 * Holds saved questions and review items as an immutable value, where each update returns a new
 * copy and leaves the old one untouched. The init checks keep question ids and review texts
 * unique, and queue and reviewed keep that rule by matching items by text. toJson and fromJson use
 * the same key names, so data written by one can be read back by the other. Nullable strings are
 * written as JSONObject.NULL and read back through isNull.
 */
package com.veltera.danskan.practice

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Saved questions and review items, held as an immutable value. */
data class StudyData(
    val questions: List<SavedQuestion> = emptyList(),
    val reviews: List<ReviewItem> = emptyList(),
) {
    /**
     * require throws IllegalArgumentException on a duplicate, so every constructor call, fromJson
     * included, rejects a repeated question id or review text.
     */
    init {
        require(questions.map { it.id }.distinct().size == questions.size)
        require(reviews.map { it.text }.distinct().size == reviews.size)
    }

    /** At most six due reviews, the ones due earliest first. */
    fun due(now: Long): List<ReviewItem> =
        this.reviews.filter { r -> r.nextAt <= now }.sortedBy { it.nextAt }.take(ReviewItem.sessionLimit)

    /**
     * The text is trimmed before the checks and before it is stored. A blank text, or one already
     * queued, returns this unchanged, which keeps review texts unique.
     */
    fun queue(text: String, explanation: String?, now: Long): StudyData {
        val clean = text.trim()
        if (clean.isEmpty() || reviews.any { it.text == clean }) return this
        return copy(
            reviews = reviews + ReviewItem(
                text = clean,
                explanation = explanation,
                step = 0,
                nextAt = now + ReviewItem.intervals[0],
            ),
        )
    }

    /**
     * Questions keep their order. An unknown id changes nothing but still returns a copy equal to
     * this one.
     */
    fun bookmark(id: String): StudyData = copy(
        questions = questions.map { if (it.id == id) it.copy(inGlossary = true) else it },
    )

    /**
     * The old item is matched by text only and removed. Whatever after returns is appended, so the
     * item moves to the end of the list, and a null result drops it from the reviews.
     */
    fun reviewed(original: ReviewItem, passed: Boolean, now: Long): StudyData {
        val next = original.after(passed, now)
        return copy(reviews = reviews.filter { it.text != original.text } + listOfNotNull(next))
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put(
            "questions",
            JSONArray(
                questions.map { q ->
                    JSONObject().apply {
                        put("id", q.id)
                        put("question", q.question)
                        // The answer's text and category are flattened into the question object,
                        // and fromJson rebuilds the TeacherAnswer from them.
                        put("answer", q.answer.text)
                        put("category", q.answer.category)
                        put("createdAt", q.createdAt)
                        put("inGlossary", q.inGlossary)
                        put("examples", JSONArray(q.answer.examples.map { ex ->
                            JSONObject().apply {
                                put("danish", ex.danish)
                                put("icelandic", ex.icelandic)
                                // Writing JSONObject.NULL keeps the key present, and fromJson's
                                // isNull check turns it back into null.
                                put("pronunciation", ex.pronunciation ?: JSONObject.NULL)
                            }
                        }))
                    }
                }
            )
        )
        put(
            "reviews",
            JSONArray(
                reviews.map { r ->
                    JSONObject().apply {
                        put("text", r.text)
                        put("explanation", r.explanation ?: JSONObject.NULL)
                        put("step", r.step)
                        put("nextAt", r.nextAt)
                    }
                }
            )
        )
    }

    companion object {
        /**
         * Throws JSONException when a required key is missing or has the wrong type, and
         * IllegalArgumentException through init when ids or texts repeat.
         */
        @Throws(JSONException::class)
        fun fromJson(data: JSONObject): StudyData = StudyData(
            questions = data.getJSONArray("questions").objects().map { q ->
                SavedQuestion(
                    id = q.getString("id"),
                    question = q.getString("question"),
                    answer = TeacherAnswer(
                        text = q.getString("answer"),
                        examples = q.getJSONArray("examples").objects().map { ex ->
                            StudyExample(
                                danish = ex.getString("danish"),
                                icelandic = ex.getString("icelandic"),
                                pronunciation = if (ex.isNull("pronunciation")) null else ex.getString("pronunciation"),
                            )
                        },
                        category = q.getString("category"),
                    ),
                    createdAt = q.getLong("createdAt"),
                    inGlossary = q.getBoolean("inGlossary"),
                )
            },
            reviews = data.getJSONArray("reviews").objects().map { r ->
                ReviewItem(
                    text = r.getString("text"),
                    explanation = if (r.isNull("explanation")) null else r.getString("explanation"),
                    step = r.getInt("step"),
                    nextAt = r.getLong("nextAt"),
                )
            },
        )
    }
}
