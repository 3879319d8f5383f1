/*
 * Parses the shipped curriculum asset once per test instance and checks the facts the screens and
 * rules lean on. These include the level-1 category, the foundation lesson's lines and the set of
 * exercise kinds. The tests also check how number words are read back and how conversations are
 * built. Separately, parse() must reject a level id outside 1 to 3.
 */
package com.veltera.danskan

import com.veltera.danskan.practice.Curriculum
import com.veltera.danskan.practice.FoundationLesson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CurriculumTest {
    /**
     * The relative path resolves against the working directory, so the tests must run from the
     * module root.
     */
    private val text = File("src/main/assets/curriculum.json").readText()
    private val curriculum = Curriculum.parse(text)

    @Test
    fun shippedCurriculumHoldsWhatTheScreensRun() {
        assertEquals("grunnur", curriculum.categoryForLevel(1, "").id)
        assertEquals(FoundationLesson.lines, curriculum.exercise(FoundationLesson.id).lines)
        assertEquals(setOf("scripted", "listening", "quiz", "numbers"), curriculum.exercises.map { it.kind }.toSet())
        assertTrue(curriculum.exercises.any { it.scenario != null } && curriculum.topics.isNotEmpty())
        assertTrue(curriculum.exercises.any { exercise -> exercise.lines.any { "[nafn]" in it.danish } })
        // Every number a numbers exercise can ask for must survive a round trip: text() gives its
        // words, and heard() must read them back as the same number, e.g. 7 becomes words and then
        // 7 again.
        curriculum.exercises.filter { it.kind == "numbers" }.forEach { exercise ->
            (exercise.from..exercise.through).forEach { assertEquals(it, curriculum.numbers.heard(curriculum.numbers.text(it))) }
        }
    }

    @Test
    fun numbersAreHeardAloneInWordsOrDigits() {
        val numbers = curriculum.numbers
        assertEquals(5, numbers.heard("Fem!"))
        assertEquals(17, numbers.heard("det er 17"))
        assertEquals(1, numbers.heard("et"))
        // Two numbers in one utterance give null rather than either one, and so does speech that
        // holds no number.
        assertNull(numbers.heard("fem og seks"))
        assertNull(numbers.heard("hej med dig"))
    }

    @Test
    fun conversationIsBuiltFromScenarioOrTopic() {
        val lesson = curriculum.conversation("kynning-1", "Anna")
        assertEquals("Hæ! Hvað heitir þú?", lesson.openingTranslation)
        assertEquals("Jeg hedder Anna.", lesson.suggestions.first().danish)
        assertEquals(1, lesson.level)
        val topic = curriculum.topics.first()
        assertEquals(topic, curriculum.conversation(topic.id))
        // The id "bjorgun" yields IllegalArgumentException, so conversation() does not accept
        // every id.
        assertThrows(IllegalArgumentException::class.java) { curriculum.conversation("bjorgun") }
    }

    @Test
    fun levelsOtherThanOneToThreeAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // replaceFirst changes only the first "id": 3. The test relies on that occurrence
            // being a level id, and parse must then throw.
            Curriculum.parse(text.replaceFirst("\"id\": 3", "\"id\": 4"))
        }
    }
}
