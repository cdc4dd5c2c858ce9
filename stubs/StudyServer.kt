// A stand-in for the study server, which can't be had here: serves the REST API the app calls on
// loopback, from data kept in memory and seeded from stubs/seed.json.
// Start it from the project folder (optional port as the argument, default 8765):
//   mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.StudyServerKt -Dexec.classpathScope=test
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class Reply(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

fun json(o: JSONObject, status: Int = 200) = Reply(status, "application/json", o.toString().toByteArray())
fun message(text: String) = json(JSONObject().put("message", text))
fun required(o: JSONObject, field: String) =
    o.optString(field).takeIf { it.isNotBlank() } ?: throw HttpError(422, "The ${field.replace('_', ' ')} field is required.")

/** One request: its method and path, query, body and the signed-in user. */
class Call(val ex: HttpExchange, server: String) {
    val method: String = ex.requestMethod
    val path = ex.requestURI.path.trimEnd('/')
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val json by lazy { String(body).let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
    val base = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: server
    var token: String? = null
    lateinit var user: User
    private var ids = listOf<Int>()
    val id get() = ids[0]

    /** Matches "METHOD /path/{}/..." where each {} is a number, kept in [id]. */
    fun on(route: String): Boolean {
        val (m, p) = route.split(' ')
        val want = p.split('/'); val got = path.split('/')
        if (m != method || want.size != got.size) return false
        val found = mutableListOf<Int>()
        for (i in want.indices) when {
            want[i] == "{}" -> found += got[i].toIntOrNull() ?: return false
            want[i] != got[i] -> return false
        }
        ids = found
        return true
    }

    fun parts() = multipart(ex.requestHeaders.getFirst("Content-Type"), body)
}

class Part(val name: String?, val filename: String?, val type: String?, val data: ByteArray)

/** Splits a multipart/form-data body at the boundary named in [contentType]. */
fun multipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
    if (boundary.isNullOrEmpty()) throw HttpError(422, "Expected multipart/form-data.")
    fun find(what: ByteArray, from: Int): Int =
        (from..body.size - what.size).firstOrNull { i -> what.indices.all { body[i + it] == what[it] } } ?: -1
    val delimiter = "\r\n--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    val first = find(delimiter.copyOfRange(2, delimiter.size), 0)
    var start = if (first < 0) body.size else first + delimiter.size - 2
    // Each part: CRLF, headers, a blank line, data up to CRLF--boundary; "--" after a boundary ends the body.
    while (start + 2 <= body.size && body[start] != '-'.code.toByte()) {
        val headerEnd = find("\r\n\r\n".toByteArray(), start)
        val end = if (headerEnd < 0) -1 else find(delimiter, headerEnd + 4)
        if (end < 0) break
        val headers = String(body, start + 2, headerEnd - start - 2).lines()
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        parts += Part(Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
            body.copyOfRange(headerEnd + 4, end))
        start = end + delimiter.size
    }
    return parts
}

private val MIME = mapOf("txt" to "text/plain", "md" to "text/markdown", "pdf" to "application/pdf",
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "png" to "image/png", "jpg" to "image/jpeg", "svg" to "image/svg+xml", "gif" to "image/gif", "msi" to "application/x-msi")

class StudyServer(seed: File = File("stubs/seed.json"), private val updateFile: File = File("stubs/update.json"), private val port: Int = 8765) {
    private val data = StudyData(seed)
    private val iconDir = File(seed.absoluteFile.parentFile, "icons")
    private val downloadDir = File(seed.absoluteFile.parentFile, "downloads")
    private var server: HttpServer? = null
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    fun start(): StudyServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> try { respond(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    private fun respond(ex: HttpExchange) {
        val reply = try {
            route(Call(ex, baseUrl))
        } catch (e: HttpError) {
            json(JSONObject().put("message", e.message), e.status)
        } catch (e: org.json.JSONException) {
            json(JSONObject().put("message", "The request body is not valid JSON."), 400)
        } catch (e: Exception) {
            e.printStackTrace()
            json(JSONObject().put("message", "Server error: $e"), 500)
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }

    private fun route(c: Call): Reply = with(data) {
        if (c.path.startsWith("/api/") && c.path != "/api/login") {
            c.token = c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            c.user = tokens[c.token] ?: throw HttpError(401, "Unauthenticated.")
        }
        val u by lazy { c.user }
        val b = c.base
        fun lessonReply(l: Lesson, status: Int = 200) = json(JSONObject().put("lesson", lessonJson(l, u, b)), status)
        fun attemptReply(a: Attempt, status: Int = 200) = json(JSONObject().put("attempt", attemptJson(a)), status)
        fun lessonList(list: List<Lesson>) = json(JSONObject().put("lessons", JSONArray(list.map { lessonJson(it, u, b) })))
        fun materialsReply(l: Lesson, status: Int = 200) =
            json(JSONObject().put("uploaded_files", JSONArray(materials.filter { it.lesson === l }.map { materialJson(it) })), status)
        when {
            c.on("POST /api/login") -> {
                val email = required(c.json, "email"); val password = required(c.json, "password")
                val user = users.firstOrNull { it.email.equals(email.trim(), true) && it.password == password }
                    ?: throw HttpError(401, "These credentials do not match our records.")
                val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[token] = user
                json(JSONObject().put("token", token).put("user", userJson(user, b))
                    .put("school", nul(schools.firstOrNull { it.getInt("id") == user.schoolId })))
            }
            c.on("POST /api/logout") -> { tokens.remove(c.token); message("Logged out.") }
            c.on("GET /api/subjects") -> json(JSONObject().put("subjects", JSONArray(subjects.map { subjectJson(it, b) })))
            c.on("GET /api/subjects/{}/lessons") -> {
                if (subjects.none { it.getInt("id") == c.id }) throw HttpError(404, "Subject not found.")
                lessonList(lessons.filter { it.subjectId == c.id && (!it.isPrivate || it.userId == u.id) })
            }
            c.on("POST /api/subjects/{}/lessons") -> {
                if (subjects.none { it.getInt("id") == c.id }) throw HttpError(404, "Subject not found.")
                if (u.isStudent && !u.isAdmin) throw HttpError(403, "This action is unauthorized.")
                val title = required(c.json, "title").trim()
                val grade = c.json.intOrNull("grade_level_id")?.takeIf { id -> gradeLevels.any { it.getInt("id") == id } }
                val term = c.json.intOrNull("term_id")?.takeIf { id -> terms.any { it.getInt("id") == id } }
                lessonReply(Lesson(newId(), c.id, u.id, title, null, term, grade, false, now()).also { lessons += it }, 201)
            }
            c.on("GET /api/lessons/pinned") ->
                lessonList(pins.filter { it.first == u.id }.mapNotNull { p -> lessons.firstOrNull { it.id == p.second && (!it.isPrivate || it.userId == u.id) } })
            c.on("GET /api/lessons/{}") -> {
                val l = visibleLesson(u, c.id)
                json(JSONObject().put("lesson", lessonJson(l, u, b))
                    .put("reviewers", JSONArray(reviewers.filter { it.lesson === l }.map { reviewerSummary(it, b) }))
                    .put("slide_decks", JSONArray(decks.filter { it.lesson === l }.map { deckSummary(it, b) })))
            }
            c.on("PUT /api/lessons/{}") -> {
                val l = ownLesson(u, c.id)
                if (c.json.has("title")) l.title = required(c.json, "title").trim()
                if (c.json.has("is_private")) l.isPrivate = c.json.getBoolean("is_private")
                l.updatedAt = now()
                lessonReply(l)
            }
            c.on("DELETE /api/lessons/{}") -> {
                val l = ownLesson(u, c.id)
                if (c.query["delete_attempts"] == "true") attempts.removeIf { it.reviewer.lesson === l }
                lessons.remove(l); reviewers.removeIf { it.lesson === l }; decks.removeIf { it.lesson === l }
                materials.removeIf { it.lesson === l }; pins.removeIf { it.second == l.id }
                message("Lesson deleted.")
            }
            c.on("POST /api/lessons/{}/pin") -> { val l = visibleLesson(u, c.id); pins += u.id to l.id; lessonReply(l) }
            c.on("DELETE /api/lessons/{}/pin") -> { val l = visibleLesson(u, c.id); pins -= u.id to l.id; lessonReply(l) }
            c.on("GET /api/lessons/{}/materials") -> materialsReply(visibleLesson(u, c.id))
            c.on("POST /api/lessons/{}/materials") -> {
                val l = ownLesson(u, c.id)
                val files = c.parts().filter { it.filename != null && it.name in setOf("files[]", "files") }
                val allowed = limits.getJSONArray("allowed_extensions").strings()
                val maxFiles = limits.getInt("max_files"); val maxKb = limits.getInt("max_kb")
                if (files.isEmpty()) throw HttpError(422, "Choose at least one file to upload.")
                if (materials.count { it.lesson === l } + files.size > maxFiles) throw HttpError(422, "A lesson can have at most $maxFiles files.")
                for (f in files) {
                    if (f.filename!!.substringAfterLast('.', "").lowercase() !in allowed)
                        throw HttpError(422, "${f.filename} is not an allowed file type (${allowed.joinToString(", ")}).")
                    if (f.data.size > maxKb * 1024L) throw HttpError(422, "${f.filename} is larger than $maxKb KB.")
                }
                for (f in files) {
                    val ext = f.filename!!.substringAfterLast('.').lowercase()
                    materials += Material(newId(), l, f.filename, MIME[ext] ?: f.type ?: "application/octet-stream",
                        f.data.size.toLong(), if (ext == "txt" || ext == "md") String(f.data) else null)
                }
                l.updatedAt = now()
                materialsReply(l, 201)
            }
            c.on("GET /api/generation-limits") -> {
                val unlimited = limits.getBoolean("has_unlimited_generations")
                json(JSONObject(limits.toMap()).put("daily_used", usedToday(u))
                    .put("daily_remaining", if (unlimited) JSONObject.NULL else maxOf(0, limits.getInt("daily_limit") - usedToday(u))))
            }
            c.on("GET /api/academic-grade-levels") -> json(JSONObject().put("grade_levels", JSONArray(gradeLevels)))
            c.on("GET /api/terms") -> json(JSONObject().put("terms", JSONArray(terms)))
            c.on("POST /api/lessons/{}/reviewers") -> {
                val (l, gen) = generation(c, u)
                val counts = c.json.optJSONObject("counts") ?: JSONObject()
                counts.keySet().forEach { if (it !in TYPE_LABELS) throw HttpError(422, "Unknown question type: $it.") }
                val asked = TYPE_LABELS.keys.associateWith { counts.optInt(it) }
                val min = limits.getInt("min_questions"); val max = limits.getInt("max_questions")
                if (asked.values.any { it < 0 } || asked.values.sum() !in min..max) throw HttpError(422, "Ask for between $min and $max questions.")
                val r = Reviewer(newId(), l, l.title + numbered(" Reviewer", reviewers.count { it.lesson === l }), gradeName(c, l), gen.questions(asked))
                reviewers += r; countGeneration(u); l.updatedAt = now()
                json(JSONObject().put("reviewer", reviewerSummary(r, b)), 201)
            }
            c.on("POST /api/lessons/{}/slide-decks") -> {
                val (l, gen) = generation(c, u)
                val count = c.json.optInt("slide_count")
                val min = limits.getInt("min_slides"); val max = limits.getInt("max_slides")
                if (count !in min..max) throw HttpError(422, "Ask for between $min and $max slides.")
                val d = Deck(newId(), l, l.title + numbered(" Slides", decks.count { it.lesson === l }),
                    "A $count-slide overview of ${l.title}.", gradeName(c, l), gen.slides(count))
                decks += d; countGeneration(u); l.updatedAt = now()
                json(JSONObject().put("slide_deck", deckSummary(d, b)), 201)
            }
            c.on("GET /api/reviewers/{}") -> json(reviewerJson(reviewer(u, c.id)))
            c.on("GET /api/slide-decks/{}") -> json(deckJson(deck(u, c.id)))
            c.on("POST /api/reviewers/{}/attempts") -> {
                val r = reviewer(u, c.id)
                val given = c.json.optJSONObject("answers") ?: JSONObject()
                attemptReply(grade(u, r, given.keySet().mapNotNull { k -> k.toIntOrNull()?.let { it to given.optString(k) } }.toMap()), 201)
            }
            c.on("GET /api/attempts") ->
                json(JSONObject().put("attempts", JSONArray(attempts.filter { it.userId == u.id }.sortedByDescending { it.id }.map { attemptJson(it) })))
            c.on("GET /api/attempts/{}") -> attemptReply(attempt(u, c.id))
            c.on("POST /api/attempt-answers/{}/self-assess") -> {
                val a = attempts.firstOrNull { it.userId == u.id && it.answers.any { x -> x.id == c.id } } ?: throw HttpError(404, "Answer not found.")
                val x = a.answers.first { it.id == c.id }
                if (x.question.autoGradable) throw HttpError(422, "This answer is graded automatically.")
                if (!c.json.has("is_correct")) throw HttpError(422, "The is correct field is required.")
                x.isCorrect = c.json.getBoolean("is_correct"); x.selfAssessed = true
                attemptReply(a)
            }
            c.on("POST /api/reviewers/{}/answer-key/code") -> {
                val r = reviewer(u, c.id).also { ownLesson(u, it.lesson.id) }
                val code = "%06d".format(random.nextInt(1_000_000))
                answerKeyCodes[u.id to r.id] = code
                println("Answer key code for ${u.email}: $code")
                json(JSONObject().put("email", u.email))
            }
            c.on("POST /api/reviewers/{}/answer-key") -> {
                val r = reviewer(u, c.id).also { ownLesson(u, it.lesson.id) }
                if (answerKeyCodes[u.id to r.id] != c.json.optString("code").trim()) throw HttpError(422, "The code is invalid or has expired.")
                answerKeyCodes.remove(u.id to r.id)
                json(JSONObject().put("entries", JSONArray(r.questions.map {
                    JSONObject().put("question_id", it.id).put("correct_answer", it.answer).put("explanation", nul(it.explanation))
                })))
            }
            c.on("GET /api/reviewers/{}/pdf") -> reviewer(u, c.id).let { download(reviewerPdf(it), "application/pdf", "${it.title}.pdf") }
            c.on("GET /api/slide-decks/{}/pptx") -> deck(u, c.id).let { download(deckPptx(it), MIME.getValue("pptx"), "${it.title}.pptx") }
            c.on("PUT /api/profile") -> { u.name = required(c.json, "name").trim(); json(JSONObject().put("user", userJson(u, b))) }
            c.on("PUT /api/profile/password") -> {
                if (c.json.optString("current_password") != u.password) throw HttpError(422, "The current password is incorrect.")
                val password = required(c.json, "password")
                if (password != c.json.optString("password_confirmation")) throw HttpError(422, "The password confirmation does not match.")
                u.password = password
                message("Password updated.")
            }
            c.on("POST /api/profile/avatar") -> {
                val part = c.parts().firstOrNull { it.name == "avatar" && it.data.isNotEmpty() } ?: throw HttpError(422, "The avatar field is required.")
                u.avatar?.let { avatars.remove(it) }
                u.avatar = "${u.id}-${newId()}.jpg".also { avatars[it] = part.data }
                json(JSONObject().put("user", userJson(u, b)))
            }
            c.on("DELETE /api/profile/avatar") -> {
                u.avatar?.let { avatars.remove(it) }; u.avatar = null
                json(JSONObject().put("user", userJson(u, b)))
            }
            c.on("GET /api/app-update") -> appUpdate(c)
            c.on("GET /privacy") -> page("Privacy Policy", "This study server stand-in keeps everything in memory on this computer and forgets it when it stops.")
            c.on("GET /support") -> page("Support", "This is the study server stand-in. Ask your teacher or the school's administrator for help.")
            c.method == "GET" && c.path.count { it == '/' } == 2 && !c.path.substringAfterLast('/').startsWith(".") -> {
                val name = c.path.substringAfterLast('/')
                val bytes = when (c.path.substringBeforeLast('/')) {
                    "/icons" -> File(iconDir, name).takeIf { it.isFile }?.readBytes()
                    "/downloads" -> File(downloadDir, name).takeIf { it.isFile }?.readBytes()
                    "/avatars" -> avatars[name]
                    else -> null
                } ?: throw HttpError(404, "Not found.")
                Reply(200, MIME[name.substringAfterLast('.')] ?: "application/octet-stream", bytes)
            }
            else -> throw HttpError(404, "Not found.")
        }
    }

    /** The owned lesson and a generator over the chosen materials' text (or the notes), after the daily cap. */
    private fun generation(c: Call, u: User): Pair<Lesson, Generator> = with(data) {
        val l = ownLesson(u, c.id)
        if (!limits.getBoolean("has_unlimited_generations") && usedToday(u) >= limits.getInt("daily_limit"))
            throw HttpError(429, "You have reached today's generation limit.")
        val ids = c.json.optJSONArray("file_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
        val chosen = ids.map { id -> materials.firstOrNull { it.id == id && it.lesson === l } ?: throw HttpError(422, "The selected file is invalid.") }
        val fromFiles = Generator(chosen.mapNotNull { it.text }.joinToString("\n"), data::newId)
        val gen = if (!fromFiles.isEmpty) fromFiles else Generator(l.notes.orEmpty(), data::newId)
        if (gen.isEmpty) throw HttpError(422, "There is no text to generate from. Upload a .txt or .md file or add notes.")
        l to gen
    }

    /** " Reviewer" for a lesson's first one, then " Reviewer 2", " Reviewer 3", ... */
    private fun numbered(name: String, existing: Int) = if (existing == 0) name else "$name ${existing + 1}"

    private fun gradeName(c: Call, l: Lesson) = c.json.optInt("grade_level").takeIf { it > 0 }?.let { "Grade $it" }
        ?: data.gradeLevels.firstOrNull { it.getInt("id") == l.gradeLevelId }?.getString("name")

    private fun download(bytes: ByteArray, type: String, name: String) =
        Reply(200, type, bytes, mapOf("Content-Disposition" to "attachment; filename=\"${name.replace(Regex("[\"\\\\/:*?<>|]"), "_")}\""))

    private fun page(title: String, text: String) = Reply(200, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray())

    /** Reads update.json afresh; offers it when newer than the app's version_code. */
    private fun appUpdate(c: Call): Reply {
        val offer = JSONObject(updateFile.readText())
        val code = c.query["version_code"]?.toIntOrNull() ?: 0
        if (c.query["platform"] != offer.getString("platform") || offer.getInt("version_code") <= code) return json(JSONObject().put("available", false))
        val file = File(downloadDir, offer.getString("file"))
        val sha = offer.str("sha256") ?: MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        return json(JSONObject().put("available", true).put("platform", offer.getString("platform"))
            .put("version_code", offer.getInt("version_code")).put("version_name", offer.getString("version_name"))
            .put("notes", nul(offer.str("notes"))).put("size_bytes", file.length()).put("sha256", sha)
            .put("mandatory", offer.optBoolean("mandatory")).put("download_url", "${c.base}/downloads/${file.name}")
            .put("kind", offer.optString("kind", "full")).put("base_version_code", nul(offer.intOrNull("base_version_code"))))
    }
}

fun main(args: Array<String>) {
    val server = StudyServer(port = args.firstOrNull()?.toInt() ?: 8765).start()
    println("Study server stand-in listening on ${server.baseUrl}")
}
