/*
 * Keeps each user's practice progress in one JSON file per user, named by a SHA-256 hash of the
 * user id. load reads the file and accepts format versions 1 through 4. It checks each stored
 * value's range with require and fills defaults for sections that older versions lack. save checks
 * the same ranges and always writes version 4 through a side file that is moved over the target.
 * Both methods synchronize on the store instance, so one store never runs a load and a save at the
 * same time.
 */
package com.veltera.danskan.practice

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class ProgressStore(private val directory: File) {
    @Synchronized fun load(userId: String): PracticeProgress {
        // A missing file means the user has no saved progress yet, so a default PracticeProgress
        // is returned instead of an error.
        val file = file(userId); if (!file.exists()) return PracticeProgress()
        val root = JSONObject(file.readText()); val version = root.getInt("version")
        // A file whose stored userId differs from the requested one is rejected rather than loaded
        // for the wrong user.
        require((version == 1 || version == 2 || version == 3 || version == 4) && root.getString("userId") == userId)
        val lineIndex = root.getInt("lineIndex"); require(lineIndex >= 0); val recordsJson = root.getJSONObject("records")
        val records = linkedMapOf<String, LineRecord>()
        recordsJson.keys().asSequence().forEach { key ->
            val item = recordsJson.getJSONObject(key); val wordsJson = item.getJSONArray("words")
            val words = List(wordsJson.length()) { index ->
                val word = wordsJson.getJSONObject(index)
                AssessedWord(word.getString("text"), word.getDouble("score"), word.getString("error")).also { require(it.valid) }
            }
            val latest = item.getDouble("latest"); val best = item.getDouble("best"); val attempts = item.getInt("attempts")
            // Each record must satisfy 0 ≤ latest ≤ best ≤ 100 with at least one attempt: latest
            // 80, best 92, attempts 3 passes, while latest 95 with best 90 fails.
            require(latest.isFinite() && best.isFinite() && latest in 0.0..100.0 && latest <= best && best <= 100.0 && attempts > 0)
            records[key] = LineRecord(latest, best, attempts, words)
        }
        // A "runs" object is used whenever present, whatever the version; only a version 1 file
        // without it gets a rebuilt run, and versions 2 to 4 without it get no runs.
        val runsJson = root.optJSONObject("runs"); val runs = when {
            runsJson != null -> linkedMapOf<String, LessonRun>().also { target ->
                runsJson.keys().asSequence().forEach { key ->
                    val value = runsJson.getJSONObject(key); val resultsJson = value.getJSONObject("results")
                    val values = linkedMapOf<Int, Boolean>(); resultsJson.keys().asSequence().forEach { index ->
                        val parsed = index.toInt(); require(parsed >= 0); values[parsed] = resultsJson.getBoolean(index)
                    }
                    target[key] = LessonRun(values, value.getBoolean("finished"))
                }
            }; version == 1 -> {
                // Version 1 files had no runs; rebuild one from the stored foundation lesson records.
                val completed = FoundationLesson.lines.indices.filter { FoundationLesson.key(it) in records }
                // For each foundation line that has a stored record, the result is whether that
                // record's words pass SentenceScoring for the line's Danish text; lines without a
                // record are left out of the run.
                val legacyResults = completed.associateWith { SentenceScoring(FoundationLesson.lines[it].danish).passed(records.getValue(FoundationLesson.key(it)).words) }
                mapOf(FoundationLesson.id to LessonRun(legacyResults))
            }; else -> emptyMap()
        }
        val setsJson = root.optJSONObject("numberSets"); val sets = when {
            setsJson != null -> linkedMapOf<String, List<Int>>().also { target ->
                setsJson.keys().asSequence().forEach { key ->
                    val array = setsJson.getJSONArray(key); val numbers = List(array.length()) { index ->
                        array.getInt(index).also { value -> require(value in 1..1000) }
                    }
                    // Each number set must hold distinct values in 1..1000; [3, 7, 3] fails here
                    // because distinct() shrinks it to two entries.
                    require(numbers.size == numbers.distinct().size); target[key] = numbers
                }
            }
            else -> emptyMap()
        }
        // A missing "conversations" array gives an empty list, and conversation ids must be unique
        // across the list.
        val conversationArray = root.optJSONArray("conversations"); val conversations = conversationArray?.objects()?.map { value ->
            val id = value.getString("id"); val scenario = if (value.isNull("scenarioId")) null else value.getString("scenarioId")
            val score = if (value.isNull("score")) null else value.getDouble("score")
            val independent = if (value.isNull("independent")) null else value.getBoolean("independent")
            val completedAt = value.getLong("completedAt")
            val examples = value.optJSONArray("reviewExamples")?.objects()?.map {
                StudyExample(it.getString("danish"), it.getString("icelandic"))
            }.orEmpty()
            ConversationResult(id, scenario, score, independent, completedAt, examples).also {
                // The `!= false` lets a null score pass; a score that is present must be finite
                // and within 0..100.
                require(id.isNotBlank() && it.completedAt >= 0 && it.score?.let { s -> s.isFinite() && s in 0.0..100.0 } != false)
            }
        }.orEmpty(); require(conversations.map(ConversationResult::id).distinct().size == conversations.size)
        val positions = loadIntegers(root, "positions"); val completions = loadIntegers(root, "completions")
        // The study section is required from version 4 on; older files get a default StudyData().
        val study = if (version >= 4) StudyData.fromJson(root.getJSONObject("study")) else StudyData()
        // lessonId falls back to the foundation lesson id when absent, and learnerName takes
        // optString's default.
        return PracticeProgress(lineIndex, records, root.optString("lessonId", FoundationLesson.id), positions, sets, runs, completions, root.optString("learnerName"), conversations, study)
    }

    /**
     * An absent object yields an empty map, so positions and completions default to empty; every
     * value present must be non-negative.
     */
    private fun loadIntegers(root: JSONObject, name: String): Map<String, Int> = root.optJSONObject(name)?.let { json ->
        json.keys().asSequence().associate { key -> key to json.getInt(key).also { require(it >= 0) } }
    }.orEmpty()

    /**
     * All validation happens before any bytes are written, so a failing require leaves the
     * existing file as it was.
     */
    @Synchronized fun save(userId: String, progress: PracticeProgress) {
        require(progress.lineIndex >= 0)
        val recordsJson = JSONObject()
        progress.records.forEach { (lineKey, record) ->
            val wordsJson = JSONArray()
            record.words.forEach {
                require(it.valid)
                wordsJson.put(JSONObject().put("text", it.text).put("score", it.score).put("error", it.error))
            }
            require(record.latest.isFinite() && record.latest in 0.0..100.0 && record.best.isFinite() &&
                record.latest <= record.best && record.best <= 100.0 && record.attempts > 0)
            recordsJson.put(lineKey, JSONObject().put("latest", record.latest).put("best", record.best)
                .put("attempts", record.attempts).put("words", wordsJson))
        }
        // Run result keys are Int indexes turned into strings because JSON object keys are
        // strings; load parses them back with toInt and requires them to be non-negative.
        val runsJson = JSONObject(); progress.runs.forEach { (lesson, run) ->
            runsJson.put(lesson, JSONObject().put("results", JSONObject(run.results.mapKeys { it.key.toString() }))
                .put("finished", run.finished))
        }
        val conversationsJson = JSONArray(); progress.conversations.forEach { result ->
            conversationsJson.put(JSONObject().put("id", result.id)
                .put("scenarioId", result.scenarioId ?: JSONObject.NULL)
                .put("score", result.score ?: JSONObject.NULL)
                .put("independent", result.independent ?: JSONObject.NULL)
                .put("completedAt", result.completedAt)
                .put("reviewExamples", JSONArray(result.reviewExamples.map {
                    JSONObject().put("danish", it.danish).put("icelandic", it.icelandic)
                })))
        }
        // Always writes version 4, so an older file is upgraded on its next save, including any
        // run rebuilt from version 1 records.
        val payload = JSONObject().put("version", 4).put("userId", userId).put("lineIndex", progress.lineIndex)
            .put("records", recordsJson).put("lessonId", progress.lessonId)
            .put("positions", JSONObject(progress.positions)).put("numberSets", JSONObject(progress.numberSets))
            .put("runs", runsJson).put("completions", JSONObject(progress.completions))
            .put("learnerName", progress.learnerName).put("conversations", conversationsJson)
            .put("study", progress.study.toJson())
            .toString().toByteArray(Charsets.UTF_8)
        require(directory.isDirectory || directory.mkdirs()); val target = file(userId)
        // Write to a side file, sync it, then atomically replace the real file.
        val pending = File(directory, target.name + ".pending")
        pending.outputStream().use { output -> output.write(payload); output.fd.sync() }
        // With ATOMIC_MOVE, other readers see either the old file or the new one; if the file
        // system cannot move atomically, Files.move throws and the pending file stays behind.
        Files.move(pending.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun file(userId: String): File {
        require(userId.isNotBlank())
        // The name is the lowercase hex of the SHA-256 digest of the UTF-8 user id, 64 characters
        // plus ".json", so any id, even one containing path separators, maps to a flat name inside
        // directory.
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
        return File(directory, digest.joinToString("") { "%02x".format(it) } + ".json")
    }
}
