/*
 * Holds a fixed list of Danish phrases paired with Icelandic glosses, plus an id and title, and
 * builds a progress key for any line index.
 */
package com.veltera.danskan.practice

/**
 * The foundation lesson: Danish phrases with their Icelandic meanings. Progress keys are built
 * from the lesson id, the line index and the Danish text.
 */
object FoundationLesson {
    const val id = "bjorgun"
    const val title = "Björgunarsetningar"

    val lines: List<LessonLine> =
        listOf(
            LessonLine("Jeg taler kun lidt dansk.", "Ég tala bara smá dönsku."),
            LessonLine("Jeg forstår ikke.", "Ég skil ekki."),
            LessonLine("Kan du tale langsomt?", "Geturðu talað hægt?"),
            LessonLine("Kan du sige det igen?", "Geturðu sagt þetta aftur?"),
            LessonLine("Hvad betyder det?", "Hvað þýðir þetta?"),
            LessonLine("Taler du engelsk?", "Talarðu ensku?"),
            LessonLine("Taler du dansk? Snakker du dansk?", "Talarðu dönsku? Bæði rétt: „tale“ er hlutlaust, „snakke“ óformlegra, eins og „spjalla“."),
            LessonLine("Undskyld.", "Afsakið."),
            LessonLine("Tak. Nej tak.", "Takk. Nei takk."),
            LessonLine("Hvordan siger man det på dansk?", "Hvernig segir maður það á dönsku?"),
            LessonLine("Kan du skrive det?", "Geturðu skrifað það?"),
            LessonLine("Jeg er ny i Danmark.", "Ég er ný(r) í Danmörku."),
        )

    /**
     * Joins id, index and Danish text with "|", so index 1 gives "bjorgun|1|Jeg forstår ikke."; an
     * index outside 0..11 throws from the list lookup, and editing a line's text changes its key.
     */
    fun key(index: Int): String = "$id|$index|${lines[index].danish}"
}
