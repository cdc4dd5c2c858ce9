// A stand-in for the study server that can't be had here: the in-memory state it keeps (seeded from
// stubs/seed.json), the JSON it answers with, and the grading of attempts.
package stubs

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Ends a request with [status] and `{"message": ...}`. */
class HttpError(val status: Int, message: String) : Exception(message)

class User(val id: Int, var name: String, val email: String, var password: String, val isAdmin: Boolean,
           val isStudent: Boolean, val schoolId: Int?, var avatar: String? = null)
class Lesson(val id: Int, val subjectId: Int, val userId: Int, var title: String, val notes: String?, val termId: Int?,
             val gradeLevelId: Int?, var isPrivate: Boolean, var updatedAt: String)
class Material(val id: Int, val lesson: Lesson, val title: String, val mime: String, val size: Long, val text: String?)
class Question(val id: Int, val type: String, val text: String, val choices: List<String>, val answer: String,
               val explanation: String?, val diagramSvg: String? = null, val preformatted: Boolean = false,
               val maxPoints: Int = if (type == "essay") 5 else 1) {
    val autoGradable get() = type != "essay"
}
class Reviewer(val id: Int, val lesson: Lesson, val title: String, val gradeLevel: String?, val questions: List<Question>)
class Slide(val id: Int, val title: String, val bullets: List<String>, val notes: String?)
class Deck(val id: Int, val lesson: Lesson, val title: String, val summary: String?, val gradeLevel: String?, val slides: List<Slide>)
class Answer(val id: Int, val question: Question, val given: String, var isCorrect: Boolean?, var selfAssessed: Boolean = false) {
    val points get() = if (isCorrect == true) question.maxPoints else 0
}
class Attempt(val id: Int, val userId: Int, val reviewer: Reviewer, val takenAt: String, val answers: List<Answer>)

val TYPE_LABELS = mapOf("multiple_choice" to "Multiple Choice", "true_false" to "True or False",
    "identification" to "Identification", "essay" to "Essay")
val INSTRUCTIONS = mapOf("multiple_choice" to "Choose the best answer.",
    "true_false" to "Write True if the statement is correct, otherwise False.",
    "identification" to "Write the word or term asked for.", "essay" to "Answer in a few sentences.")

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun nul(v: Any?): Any = v ?: JSONObject.NULL
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** Everything the stand-in knows; one request at a time touches it (the server runs one thread). */
class StudyData(seedFile: File) {
    private val seed = JSONObject(seedFile.readText())
    val schools = seed.getJSONArray("schools").objects()
    val subjects = seed.getJSONArray("subjects").objects()
    val gradeLevels = seed.getJSONArray("grade_levels").objects()
    val terms = seed.getJSONArray("terms").objects()
    val limits: JSONObject = seed.getJSONObject("generation_limits")
    val users = seed.getJSONArray("users").objects().map {
        User(it.getInt("id"), it.getString("name"), it.getString("email"), it.getString("password"),
            it.optBoolean("is_admin"), it.optBoolean("is_student", true), it.intOrNull("school_id"))
    }
    val lessons = seed.getJSONArray("lessons").objects().map {
        Lesson(it.getInt("id"), it.getInt("subject_id"), it.getInt("user_id"), it.getString("title"), it.str("notes"),
            it.intOrNull("term_id"), it.intOrNull("grade_level_id"), it.optBoolean("is_private"), it.getString("updated_at"))
    }.toMutableList()
    private var lastId = 1000
    fun newId() = ++lastId

    val reviewers = seed.getJSONArray("reviewers").objects().map { r ->
        Reviewer(r.getInt("id"), lesson(r.getInt("lesson_id")), r.getString("title"), r.str("grade_level"),
            r.getJSONArray("questions").objects().map {
                val type = it.getString("type")
                Question(it.getInt("id"), type, it.getString("question_text"),
                    if (type == "true_false") listOf("True", "False") else it.optJSONArray("choices").strings(),
                    it.getString("answer"), it.str("explanation"), it.str("diagram_svg"), it.optBoolean("preformatted"),
                    it.optInt("max_points", if (type == "essay") 5 else 1))
            })
    }.toMutableList()
    val decks = seed.getJSONArray("slide_decks").objects().map { d ->
        Deck(d.getInt("id"), lesson(d.getInt("lesson_id")), d.getString("title"), d.str("summary"), d.str("grade_level"),
            d.getJSONArray("slides").objects().map { Slide(newId(), it.getString("title"), it.optJSONArray("bullets").strings(), it.str("notes")) })
    }.toMutableList()
    val materials = mutableListOf<Material>()
    val attempts = mutableListOf<Attempt>()
    val tokens = mutableMapOf<String, User>()
    val pins = linkedSetOf<Pair<Int, Int>>()                 // (user id, lesson id)
    val generations = mutableMapOf<Pair<Int, String>, Int>() // (user id, day) -> count
    val answerKeyCodes = mutableMapOf<Pair<Int, Int>, String>() // (user id, reviewer id) -> code
    val avatars = mutableMapOf<String, ByteArray>()

    private fun lesson(id: Int) = lessons.first { it.id == id }
    fun subject(id: Int) = subjects.first { it.getInt("id") == id }

    /** A lesson [u] may see: public ones and their own private ones; anything else is 404. */
    fun visibleLesson(u: User, id: Int) =
        lessons.firstOrNull { it.id == id && (!it.isPrivate || it.userId == u.id) } ?: throw HttpError(404, "Lesson not found.")
    fun ownLesson(u: User, id: Int) =
        visibleLesson(u, id).also { if (it.userId != u.id) throw HttpError(403, "This action is unauthorized.") }
    fun reviewer(u: User, id: Int) =
        reviewers.firstOrNull { it.id == id }?.also { visibleLesson(u, it.lesson.id) } ?: throw HttpError(404, "Reviewer not found.")
    fun deck(u: User, id: Int) =
        decks.firstOrNull { it.id == id }?.also { visibleLesson(u, it.lesson.id) } ?: throw HttpError(404, "Slide deck not found.")
    fun attempt(u: User, id: Int) =
        attempts.firstOrNull { it.id == id && it.userId == u.id } ?: throw HttpError(404, "Attempt not found.")

    fun usedToday(u: User) = generations[u.id to java.time.LocalDate.now().toString()] ?: 0
    fun countGeneration(u: User) { generations.merge(u.id to java.time.LocalDate.now().toString(), 1, Int::plus) }

    // ---- grading ----

    /** Grades [given] (question id -> text) against [r]'s questions and stores the attempt for [u]. */
    fun grade(u: User, r: Reviewer, given: Map<Int, String>): Attempt {
        val answers = r.questions.map { q ->
            val text = given[q.id] ?: ""
            val correct = when {
                text.isBlank() -> false
                !q.autoGradable -> null
                else -> text.trim().equals(q.answer.trim(), ignoreCase = true)
            }
            Answer(newId(), q, text, correct)
        }
        return Attempt(newId(), u.id, r, now(), answers).also { attempts += it }
    }

    // ---- JSON ----

    fun userJson(u: User, base: String) = JSONObject().put("id", u.id).put("name", u.name).put("email", u.email)
        .put("is_admin", u.isAdmin).put("is_student", u.isStudent).put("school_id", nul(u.schoolId))
        .put("avatar_url", nul(u.avatar?.let { "$base/avatars/$it" }))

    fun subjectJson(s: JSONObject, base: String) = JSONObject(s.toMap()).put("icon_url", nul(s.str("icon_url")?.let { base + it }))

    private fun named(list: List<JSONObject>, id: Int?) =
        nul(list.firstOrNull { it.getInt("id") == id }?.let { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")) })

    fun lessonJson(l: Lesson, u: User, base: String): JSONObject {
        val s = subject(l.subjectId)
        return JSONObject().put("id", l.id).put("title", l.title).put("notes", nul(l.notes)).put("icon", nul(s.str("icon")))
            .put("icon_url", nul(s.str("icon_url")?.let { base + it }))
            .put("term", named(terms, l.termId)).put("grade_level", named(gradeLevels, l.gradeLevelId))
            .put("is_pinned", (u.id to l.id) in pins).put("is_private", l.isPrivate).put("can_edit", l.userId == u.id)
            .put("user_id", l.userId).put("was_used", attempts.any { it.reviewer.lesson === l })
            // The owner counts everyone's attempts on the lesson; others count their own.
            .put("attempt_count", attempts.count { (l.userId == u.id || it.userId == u.id) && it.reviewer.lesson === l })
            .put("subject", JSONObject().put("id", l.subjectId).put("name", s.getString("name")))
            .put("file_count", materials.count { it.lesson === l }).put("reviewer_count", reviewers.count { it.lesson === l })
            .put("slide_deck_count", decks.count { it.lesson === l }).put("updated_at", l.updatedAt)
    }

    private fun iconUrl(l: Lesson, base: String) = nul(subject(l.subjectId).str("icon_url")?.let { base + it })

    fun reviewerSummary(r: Reviewer, base: String) = JSONObject().put("id", r.id).put("title", r.title)
        .put("icon_url", iconUrl(r.lesson, base)).put("grade_level", nul(r.gradeLevel)).put("question_count", r.questions.size)

    fun deckSummary(d: Deck, base: String) = JSONObject().put("id", d.id).put("title", d.title)
        .put("icon_url", iconUrl(d.lesson, base)).put("grade_level", nul(d.gradeLevel)).put("slide_count", d.slides.size)

    fun materialJson(m: Material) = JSONObject().put("id", m.id).put("title", m.title).put("mime_type", m.mime).put("size_bytes", m.size)

    private fun questionFields(q: Question) = JSONObject().put("type", q.type).put("type_label", TYPE_LABELS[q.type])
        .put("preformatted", q.preformatted).put("question_text", q.text).put("choices", JSONArray(q.choices))
        .put("diagram_svg", nul(q.diagramSvg)).put("max_points", q.maxPoints)

    fun reviewerJson(r: Reviewer) = JSONObject().put("id", r.id).put("title", r.title).put("question_count", r.questions.size)
        .put("questions", JSONArray(r.questions.mapIndexed { i, q ->
            questionFields(q).put("id", q.id).put("position", i + 1).put("instructions", INSTRUCTIONS[q.type])
                .put("auto_gradable", q.autoGradable)
        }))

    fun deckJson(d: Deck) = JSONObject().put("id", d.id).put("title", d.title).put("summary", nul(d.summary))
        .put("slides", JSONArray(d.slides.mapIndexed { i, s ->
            JSONObject().put("id", s.id).put("position", i + 1).put("title", s.title).put("bullets", JSONArray(s.bullets)).put("notes", nul(s.notes))
        }))

    fun attemptJson(a: Attempt): JSONObject {
        val score = a.answers.sumOf { it.points }
        val total = a.answers.sumOf { it.question.maxPoints }
        return JSONObject().put("id", a.id).put("reviewer_id", a.reviewer.id).put("reviewer_title", a.reviewer.title)
            .put("lesson_title", a.reviewer.lesson.title).put("subject_name", subject(a.reviewer.lesson.subjectId).getString("name"))
            .put("score", score).put("total", total).put("percentage", if (total == 0) 0.0 else score * 100.0 / total)
            .put("taken_at", a.takenAt)
            .put("answers", JSONArray(a.answers.map { x ->
                questionFields(x.question).put("id", x.id).put("question_id", x.question.id)
                    .put("given_answer", nul(x.given.ifBlank { null })).put("correct_answer", x.question.answer)
                    .put("explanation", nul(x.question.explanation)).put("is_correct", nul(x.isCorrect))
                    .put("points_earned", x.points).put("self_assessed", x.selfAssessed)
            }))
    }
}
