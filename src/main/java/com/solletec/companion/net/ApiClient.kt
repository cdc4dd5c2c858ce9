/*
 * Wraps each server endpoint in a suspend method that builds a path and, where needed, a JSON or
 * multipart body. Every call then runs through a private chain of helpers: json parses the text
 * that request decodes from the bytes that requestBytes fetches. Only requestBytes touches the
 * network, so headers, timeouts, the bearer token and the mapping of failures to ApiException are
 * all set in one place. Answers become model objects through parsers such as LessonParser or
 * through from functions on the model types. The base URL and token are read from the shared
 * Session on every call, so a sign-in or sign-out applies to the next request without rebuilding
 * the client.
 */
package com.solletec.companion.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What a sign-in returns: the bearer token, the user, and the user's school (null without one). */
data class LoginResult(val token: String, val user: User, val school: School?)

/** A lesson with its reviewers and slide decks, as one lesson's page shows them. */
data class LessonContent(
    val lesson: Lesson,
    val reviewers: List<ReviewerSummary>,
    val slideDecks: List<SlideDeckSummary>,
)

/**
 * The study server's REST API. Every call runs on Dispatchers.IO against [Session.baseUrl], read on each
 * call, and sends the session's bearer token when one is set.
 *
 * A non-2xx answer throws [ApiException] with its status and the body's "message"; a network failure
 * throws one with status 0.
 */
class ApiClient(private val session: Session) {

    suspend fun login(email: String, password: String): LoginResult {
        // The credentials go out as a JSON body. On a non-2xx status requestBytes throws before
        // any field is read, so a failed sign-in never yields a LoginResult.
        val o = json("POST", "/api/login", JSONObject().put("email", email).put("password", password))
        // token and user are required, and getString and getJSONObject throw org.json's
        // JSONException when either key is missing. A missing or non-object school gives null
        // through optJSONObject.
        return LoginResult(
            token = o.getString("token"),
            user = User.from(o.getJSONObject("user")),
            school = o.optJSONObject("school")?.let(SchoolParser),
        )
    }

    /** Revokes the token on the server; clearing the [Session] is the caller's job. */
    suspend fun logout() {
        // Uses request rather than json because the answer is never parsed. This POST has no body,
        // so requestBytes still sends an empty one.
        request("POST", "/api/logout")
    }

    suspend fun subjects(): List<Subject> =
        json("GET", "/api/subjects").optJSONArray("subjects").map(SubjectParser)

    suspend fun lessons(subjectId: Int): List<Lesson> =
        json("GET", "/api/subjects/$subjectId/lessons").optJSONArray("lessons").map(LessonParser)

    suspend fun pinnedLessons(): List<Lesson> =
        json("GET", "/api/lessons/pinned").optJSONArray("lessons").map(PinnedLessonParser)

    suspend fun lessonContent(lessonId: Int): LessonContent {
        // The lesson key is required and read with getJSONObject, which throws JSONException when
        // it is absent. The two lists are read with optJSONArray instead.
        val o = json("GET", "/api/lessons/$lessonId")
        return LessonContent(
            lesson = LessonParser(o.getJSONObject("lesson")),
            reviewers = o.optJSONArray("reviewers").map(ReviewerSummaryParser),
            slideDecks = o.optJSONArray("slide_decks").map(SlideDeckSummaryParser),
        )
    }

    /** Pins the lesson when [pinned] is true, unpins it otherwise; returns the lesson as it now is. */
    suspend fun pin(lessonId: Int, pinned: Boolean): Lesson =
        LessonParser(json(if (pinned) "POST" else "DELETE", "/api/lessons/$lessonId/pin").getJSONObject("lesson"))

    /** A null [gradeLevelId] or [termId] is left out of the request. */
    suspend fun createLesson(subjectId: Int, title: String, gradeLevelId: Int?, termId: Int?): Lesson {
        // org.json's put removes the key when the value is null, rather than writing JSON null,
        // and this is how null ids are left out. For example, gradeLevelId 3 with termId null
        // sends only title and grade_level_id: 3.
        val body = JSONObject().put("title", title).put("grade_level_id", gradeLevelId).put("term_id", termId)
        return LessonParser(json("POST", "/api/subjects/$subjectId/lessons", body).getJSONObject("lesson"))
    }

    /** Sends only the fields that are not null. */
    suspend fun updateLesson(lessonId: Int, title: String? = null, isPrivate: Boolean? = null): Lesson {
        // Same null rule as createLesson: a call with only isPrivate = true sends a body holding
        // just is_private: true.
        val body = JSONObject().put("title", title).put("is_private", isPrivate)
        return LessonParser(json("PUT", "/api/lessons/$lessonId", body).getJSONObject("lesson"))
    }

    /** [deleteAttempts] also removes the attempts taken on the lesson's reviewers. */
    suspend fun deleteLesson(lessonId: Int, deleteAttempts: Boolean) {
        // This DELETE has no body, so the flag travels in the query string as the literal true or
        // false.
        request("DELETE", "/api/lessons/$lessonId?delete_attempts=$deleteAttempts")
    }

    suspend fun materials(lessonId: Int): MaterialsResponse =
        MaterialsResponse.from(json("GET", "/api/lessons/$lessonId/materials"))

    /** [files] are (file name, bytes) pairs; the answer lists all of the lesson's files. */
    suspend fun uploadMaterials(lessonId: Int, files: List<Pair<String, ByteArray>>): MaterialsResponse {
        // Each file becomes its own part, and all parts share the field name files[].
        val form = multipart(files.map { (name, bytes) -> Triple("files[]", name, bytes) })
        // Goes through request rather than json, because only request takes a multipart form.
        return MaterialsResponse.from(JSONObject(request("POST", "/api/lessons/$lessonId/materials", form = form)))
    }

    suspend fun generationLimits(): GenerationLimits =
        GenerationLimits.from(json("GET", "/api/generation-limits"))

    suspend fun gradeLevels(): List<AcademicGradeLevel> =
        json("GET", "/api/academic-grade-levels").optJSONArray("grade_levels").map(AcademicGradeLevelParser)

    suspend fun terms(): List<Term> =
        json("GET", "/api/terms").optJSONArray("terms").map(TermParser)

    /** [counts] maps a question type (e.g. "multiple_choice") to how many questions of it to generate. */
    suspend fun createReviewer(
        lessonId: Int,
        fileIds: List<Int>,
        counts: Map<String, Int>,
        gradeLevel: Int,
        autoGenerate: Boolean,
        comprehensive: Boolean,
    ): ReviewerSummary {
        // JSONArray(fileIds) and JSONObject(counts) turn the list and the map into nested JSON.
        // For example, counts {multiple_choice=5} becomes {"multiple_choice": 5}.
        val body = JSONObject()
            .put("file_ids", JSONArray(fileIds))
            .put("counts", JSONObject(counts))
            .put("grade_level", gradeLevel)
            .put("auto_generate", autoGenerate)
            .put("comprehensive", comprehensive)
        return ReviewerSummaryParser(json("POST", "/api/lessons/$lessonId/reviewers", body).getJSONObject("reviewer"))
    }

    suspend fun createSlideDeck(
        lessonId: Int,
        fileIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        comprehensive: Boolean,
    ): SlideDeckSummary {
        // Same shape as createReviewer, but with one slide_count instead of per-type counts and no
        // auto_generate flag.
        val body = JSONObject()
            .put("file_ids", JSONArray(fileIds))
            .put("slide_count", slideCount)
            .put("grade_level", gradeLevel)
            .put("comprehensive", comprehensive)
        return SlideDeckSummaryParser(json("POST", "/api/lessons/$lessonId/slide-decks", body).getJSONObject("slide_deck"))
    }

    /** The parsed reviewer and its raw JSON text, which [OfflineStore] saves for offline use. */
    suspend fun reviewer(reviewerId: Int): Pair<ReviewerDetail, String> {
        // Fetched as text rather than through json, so the exact text the server sent can be
        // returned next to the parsed form.
        val text = request("GET", "/api/reviewers/$reviewerId")
        return ReviewerDetail.from(JSONObject(text)) to text
    }

    /** The parsed deck and its raw JSON text, which [OfflineStore] saves for offline use. */
    suspend fun deck(deckId: Int): Pair<SlideDeck, String> {
        val text = request("GET", "/api/slide-decks/$deckId")
        return SlideDeck.from(JSONObject(text)) to text
    }

    /** [answers] maps question id to the answer text; the server grades what it can. */
    suspend fun submit(reviewerId: Int, answers: Map<Int, String>): Attempt {
        val given = JSONObject()
        // JSON object keys must be strings, so question id 12 with answer "B" becomes {"12": "B"}.
        answers.forEach { (questionId, text) -> given.put(questionId.toString(), text) }
        val body = JSONObject().put("answers", given)
        return AttemptParser(json("POST", "/api/reviewers/$reviewerId/attempts", body).getJSONObject("attempt"))
    }

    /** Newest first. */
    suspend fun attempts(): List<Attempt> =
        json("GET", "/api/attempts").optJSONArray("attempts").map(AttemptParser)

    suspend fun attempt(attemptId: Int): Attempt =
        AttemptParser(json("GET", "/api/attempts/$attemptId").getJSONObject("attempt"))

    /** Marks an answer that is not auto-graded right or wrong; returns the whole updated attempt. */
    suspend fun selfAssess(answerId: Int, correct: Boolean): Attempt {
        val body = JSONObject().put("is_correct", correct)
        return AttemptParser(json("POST", "/api/attempt-answers/$answerId/self-assess", body).getJSONObject("attempt"))
    }

    /** Asks the server to email a one-time answer-key code; returns the address it went to, if given. */
    suspend fun requestAnswerKeyCode(reviewerId: Int): String? =
        json("POST", "/api/reviewers/$reviewerId/answer-key/code").optStringOrNull("email")

    suspend fun verifyAnswerKey(reviewerId: Int, code: String): List<AnswerKeyEntry> =
        json("POST", "/api/reviewers/$reviewerId/answer-key", JSONObject().put("code", code))
            .optJSONArray("entries").map(AnswerKeyEntryParser)

    /** The file name from Content-Disposition (else "reviewer-<id>.pdf") and the PDF bytes. */
    suspend fun reviewerPdf(reviewerId: Int): Pair<String, ByteArray> {
        // Calls requestBytes directly so the binary body stays intact and the Content-Disposition
        // header is available for the name.
        val (disposition, bytes) = requestBytes("GET", "/api/reviewers/$reviewerId/pdf")
        // For example, if the header has no quoted filename, reviewer 7 is named reviewer-7.pdf.
        return fileName(disposition, "reviewer-$reviewerId.pdf") to bytes
    }

    /** The file name from Content-Disposition (else "slides-<id>.pptx") and the PPTX bytes. */
    suspend fun deckPptx(deckId: Int): Pair<String, ByteArray> {
        val (disposition, bytes) = requestBytes("GET", "/api/slide-decks/$deckId/pptx")
        return fileName(disposition, "slides-$deckId.pptx") to bytes
    }

    suspend fun updateProfile(name: String): User =
        User.from(json("PUT", "/api/profile", JSONObject().put("name", name)).getJSONObject("user"))

    suspend fun changePassword(current: String, new: String, confirm: String) {
        val body = JSONObject()
            .put("current_password", current)
            .put("password", new)
            .put("password_confirmation", confirm)
        // The answer body is read but ignored. Only a non-2xx status, thrown as ApiException,
        // signals that the change was refused.
        request("PUT", "/api/profile/password", body)
    }

    /** [jpeg] is the already cropped image, sent as avatar.jpg. */
    suspend fun uploadAvatar(jpeg: ByteArray): User {
        // guessContentTypeFromName types this single part from its .jpg name.
        val form = multipart(listOf(Triple("avatar", "avatar.jpg", jpeg)))
        return User.from(JSONObject(request("POST", "/api/profile/avatar", form = form)).getJSONObject("user"))
    }

    suspend fun removeAvatar(): User =
        User.from(json("DELETE", "/api/profile/avatar").getJSONObject("user"))

    /** The Windows update offered over [versionCode], or null when there is none. */
    suspend fun checkUpdate(versionCode: Int): AppUpdate? =
        AppUpdate.from(json("GET", "/api/app-update?platform=windows&version_code=$versionCode"))

    /** The absolute URL of a server web page such as "/privacy" or "/support". */
    fun webPageUrl(path: String): String = session.baseUrl.trimEnd('/') + path

    /**
     * Every JSON endpoint passes through here, so an answer that is not a JSON object throws
     * JSONException from this constructor, not ApiException.
     */
    private suspend fun json(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(request(method, path, body))

    /** The answer's body as text; [form] is a multipart (content type, bytes) pair and replaces [body]. */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        form: Pair<String, ByteArray>? = null,
    ): String = String(requestBytes(method, path, body, form).second, Charsets.UTF_8)

    /** The answer's Content-Disposition header (null when absent) and its body bytes. */
    private suspend fun requestBytes(
        method: String,
        path: String,
        body: JSONObject? = null,
        form: Pair<String, ByteArray>? = null,
    ): Pair<String?, ByteArray> = withContext(Dispatchers.IO) {
        // The trailing slash is trimmed so that a base ending in / and a path starting with / join
        // with exactly one slash.
        val conn = URL(session.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Both timeouts are in milliseconds: 15 seconds to connect and 60 seconds to wait on
        // reads.
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Accept", "application/json")
        // A null or blank token sends no Authorization header at all, so a bare "Bearer " is never
        // sent.
        session.token?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        try {
            // A form takes precedence over body when both are given. A JSON body is sent as its
            // UTF-8 text, typed application/json.
            val payload = form ?: body?.let { "application/json" to it.toString().toByteArray() }
            // A POST without a body still sends an empty one, so it carries Content-Length: 0.
            if (payload != null || method == "POST") {
                conn.doOutput = true
                payload?.let { conn.setRequestProperty("Content-Type", it.first) }
                // The stream is opened and closed even when there is no payload, which is how the
                // empty POST body goes out.
                conn.outputStream.use { out -> payload?.let { out.write(it.second) } }
            }
            // Reading responseCode completes the exchange. A connect failure or timeout surfaces
            // as an IOException here or in the write above.
            val status = conn.responseCode
            if (status !in 200..299) {
                // Any failure here is swallowed, so the generic message is used instead. This
                // covers a missing error stream and an error body that is not JSON.
                val message = runCatching {
                    JSONObject(conn.errorStream.use { String(it.readBytes(), Charsets.UTF_8) }).optStringOrNull("message")
                }.getOrNull()
                throw ApiException(status, message ?: "Something went wrong. Please try again.")
            }
            // A 2xx body is read fully into memory, so a download such as a PPTX is held as one
            // byte array.
            conn.getHeaderField("Content-Disposition") to conn.inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            // Every IOException, whether from connecting, writing or reading, becomes status 0
            // with this fixed message.
            throw ApiException(0, "Can't reach the server. Check your connection and try again.")
        } finally {
            // Runs on success and on both kinds of failure, so the connection is released in every
            // case.
            conn.disconnect()
        }
    }

    /** One part per (field, file name, bytes), each typed by its file name's extension. */
    private fun multipart(parts: List<Triple<String, String, ByteArray>>): Pair<String, ByteArray> {
        // nanoTime makes the boundary differ between calls, which lowers the chance that it
        // appears inside a file's bytes.
        val boundary = "----CompanionBoundary${System.nanoTime()}"
        val out = ByteArrayOutputStream()
        for ((field, name, bytes) in parts) {
            // For example, avatar.jpg is typed from its extension, while a name whose extension
            // the JDK's file-name map does not know falls back to application/octet-stream.
            val type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            // Each part opens with the boundary line and CRLF-ended headers. The blank line
            // written next ends the headers.
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$name\"\r\n".toByteArray())
            out.write("Content-Type: $type\r\n\r\n".toByteArray())
            out.write(bytes)
            // The CRLF after the bytes keeps the next boundary on a line of its own.
            out.write("\r\n".toByteArray())
        }
        // The closing boundary ends with an extra --, which marks the end of the form.
        out.write("--$boundary--\r\n".toByteArray())
        // The content type carries the same boundary string, so the parts can be split on the
        // other end.
        return "multipart/form-data; boundary=$boundary" to out.toByteArray()
    }

    /** The quoted filename of a Content-Disposition header, else [fallback]. */
    private fun fileName(disposition: String?, fallback: String): String =
        disposition?.let { Regex("filename=\"([^\"]+)\"").find(it) }?.groupValues?.get(1) ?: fallback
}
