/*
 * Keeps downloaded reviewers and slide decks as one JSON file per id, and queues attempts taken
 * offline as one file each. Each download wraps the server's raw JSON in an envelope with title,
 * lesson, subject, item count and save time, so the listing methods can read that metadata without
 * building the full model. Pending attempts are named from their take time and reviewer id; they
 * are listed oldest first and deleted by that id once handled. Every write goes through the
 * temp-then-rename helper. Every read goes through readJson, which turns missing or malformed
 * files into null so listings skip them.
 */
package com.solletec.companion.net

import com.solletec.companion.platform.AppPaths
import java.io.File
import org.json.JSONObject

/**
 * Local store for downloaded reviewers and slide decks, and the queue of attempts taken offline.
 */
class OfflineStore {
    private val reviewerDir: File = AppPaths.dir("offline/reviewers")
    private val deckDir: File = AppPaths.dir("offline/decks")
    private val pendingDir: File = AppPaths.dir("offline/pending")

    // ── Downloads ────────────────────────────────────────────────────────────

    fun save(detail: ReviewerDetail, rawJson: String, lessonTitle: String?, subjectName: String?) {
        // The raw JSON is stored as-is so reviewer() can rebuild it with ReviewerDetail.from.
        // JSONObject(rawJson) throws if rawJson isn't a JSON object, and nothing is written then.
        // A null lessonTitle or subjectName leaves its key out, which optStringOrNull reads back
        // as null.
        val envelope = JSONObject()
            .put("reviewer", JSONObject(rawJson))
            .put("title", detail.title)
            .put("lesson_title", lessonTitle)
            .put("subject_name", subjectName)
            .put("question_count", detail.questions.size)
            .put("saved_at", System.currentTimeMillis())
        // The file is named by reviewer id, so saving the same reviewer again replaces the earlier
        // download.
        write(File(reviewerDir, "${detail.id}.json"), envelope.toString())
    }

    fun isDownloaded(reviewerId: Int): Boolean = File(reviewerDir, "$reviewerId.json").exists()

    /**
     * Files that fail to parse or whose name isn't an integer are skipped; for example, a leftover
     * "5.json.tmp" gives the name "5.json" and is dropped. The list is sorted newest first.
     */
    fun downloads(): List<Download> =
        reviewerDir.listFiles().orEmpty().mapNotNull { file ->
            val json = readJson(file) ?: return@mapNotNull null
            Download(
                reviewerId = file.nameWithoutExtension.toIntOrNull() ?: return@mapNotNull null,
                title = json.optString("title"),
                lessonTitle = json.optStringOrNull("lesson_title"),
                subjectName = json.optStringOrNull("subject_name"),
                questionCount = json.optInt("question_count"),
                savedAt = json.optLong("saved_at"),
            )
        }.sortedByDescending { it.savedAt }

    /**
     * Returns null if the file is missing or unreadable, or if it has no "reviewer" object.
     */
    fun reviewer(reviewerId: Int): ReviewerDetail? {
        val envelope = readJson(File(reviewerDir, "$reviewerId.json")) ?: return null
        return envelope.optJSONObject("reviewer")?.let { ReviewerDetail.from(it) }
    }

    fun delete(reviewerId: Int) {
        File(reviewerDir, "$reviewerId.json").delete()
    }

    // ── Slide deck downloads ─────────────────────────────────────────────────

    fun save(deck: SlideDeck, rawJson: String, lessonTitle: String?, subjectName: String?) {
        // Same envelope layout as the reviewer save, with the deck under "deck" and slide_count in
        // place of question_count.
        val envelope = JSONObject()
            .put("deck", JSONObject(rawJson))
            .put("title", deck.title)
            .put("lesson_title", lessonTitle)
            .put("subject_name", subjectName)
            .put("slide_count", deck.slides.size)
            .put("saved_at", System.currentTimeMillis())
        write(File(deckDir, "${deck.id}.json"), envelope.toString())
    }

    fun isDeckDownloaded(deckId: Int): Boolean = File(deckDir, "$deckId.json").exists()

    /**
     * Same skipping and newest-first rules as downloads().
     */
    fun deckDownloads(): List<DeckDownload> =
        deckDir.listFiles().orEmpty().mapNotNull { file ->
            val json = readJson(file) ?: return@mapNotNull null
            DeckDownload(
                deckId = file.nameWithoutExtension.toIntOrNull() ?: return@mapNotNull null,
                title = json.optString("title"),
                lessonTitle = json.optStringOrNull("lesson_title"),
                subjectName = json.optStringOrNull("subject_name"),
                slideCount = json.optInt("slide_count"),
                savedAt = json.optLong("saved_at"),
            )
        }.sortedByDescending { it.savedAt }

    fun deck(deckId: Int): SlideDeck? {
        val envelope = readJson(File(deckDir, "$deckId.json")) ?: return null
        return envelope.optJSONObject("deck")?.let { SlideDeck.from(it) }
    }

    fun deleteDeck(deckId: Int) {
        File(deckDir, "$deckId.json").delete()
    }

    // ── Pending attempt queue ────────────────────────────────────────────────

    fun queue(
        reviewerId: Int,
        reviewerTitle: String,
        answers: Map<Int, String>,
        userId: Int,
    ): PendingAttempt {
        // JSON object keys must be strings, so question ids are stored as text; pending() turns
        // them back into Ints and drops any that don't parse.
        val answersJson = JSONObject().apply { answers.forEach { (k, v) -> put(k.toString(), v) } }
        val takenAt = System.currentTimeMillis()
        // The id is the file name, e.g. takenAt 1000 and reviewerId 42 give "1000-42" and the file
        // "1000-42.json".
        val id = "$takenAt-$reviewerId"
        val envelope = JSONObject()
            .put("reviewer_id", reviewerId)
            .put("reviewer_title", reviewerTitle)
            .put("answers", answersJson)
            .put("taken_at", takenAt)
            .put("user_id", userId)
        write(File(pendingDir, "$id.json"), envelope.toString())
        return PendingAttempt(id, reviewerId, reviewerTitle, answers, takenAt, userId)
    }

    /**
     * The id comes from the file name, so it matches what removePending expects. Fields that are
     * missing fall back to 0 or "". The list is sorted oldest first.
     */
    fun pending(): List<PendingAttempt> =
        pendingDir.listFiles().orEmpty().mapNotNull { file ->
            val json = readJson(file) ?: return@mapNotNull null
            val answersJson = json.optJSONObject("answers") ?: JSONObject()
            PendingAttempt(
                id = file.nameWithoutExtension,
                reviewerId = json.optInt("reviewer_id"),
                reviewerTitle = json.optString("reviewer_title"),
                answers = answersJson.keys().asSequence()
                    .mapNotNull { key -> key.toIntOrNull()?.let { it to answersJson.optString(key) } }
                    .toMap(),
                takenAt = json.optLong("taken_at"),
                userId = json.optInt("user_id"),
            )
        }.sortedBy { it.takenAt }

    /** Pending attempts belonging to a specific student (by user id). */
    fun pending(userId: Int): List<PendingAttempt> = pending().filter { it.userId == userId }

    /**
     * Reads and parses every pending file on each call.
     */
    fun pendingCount(userId: Int): Int = pending(userId).size

    fun removePending(id: String) {
        File(pendingDir, "$id.json").delete()
    }

    /** Deletes all downloaded reviewers and decks; the pending queue is kept. */
    fun clearDownloads() {
        // Only files directly inside the two download folders are deleted; pendingDir is not
        // touched.
        reviewerDir.listFiles().orEmpty().forEach { it.delete() }
        deckDir.listFiles().orEmpty().forEach { it.delete() }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Atomic-ish write: write to a temp file then rename, so a crash can't leave half a JSON. */
    private fun write(target: File, contents: String) {
        // The temp file sits in the target's own folder, so the rename stays within one directory.
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.writeText(contents)
        // If renaming onto an existing target fails, the old target is deleted and the rename is
        // tried once more.
        if (!temp.renameTo(target)) {
            target.delete()
            temp.renameTo(target)
        }
    }

    /**
     * Any exception, such as a missing file, an I/O error or malformed JSON, gives null, and
     * callers treat that as no entry.
     */
    private fun readJson(file: File): JSONObject? =
        runCatching { JSONObject(file.readText()) }.getOrNull()
}
