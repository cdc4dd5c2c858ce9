/*
 * Keeps one immutable AppState in a StateFlow and turns each user action into coroutine work on a
 * main-dispatcher scope. Server calls go through ApiClient, local copies and the per-user offline
 * queue go through OfflineStore on Dispatchers.IO, and every result is folded back with
 * _state.update. Navigation is a stack of Screen values inside that state; actions push, pop or
 * replace entries, and the UI shows the last one. Most server work goes through launchLoad, which
 * sets loading before handing the block to load, while the answer-key and lesson-form flows catch
 * refusals themselves with ownErrors so the message shows in place. Session holds the token,
 * cached user, school name and update choices, and init reads them back on the next start.
 */
package com.solletec.companion

import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Connectivity
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.FileOpener
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.Patcher
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.Session
import com.solletec.companion.net.SlideDeckSummary
import com.solletec.companion.net.Subject
import com.solletec.companion.net.Updater
import com.solletec.companion.net.User
import com.solletec.companion.ui.countOf
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the app's state and runs every user action: network calls through [api], files on
 * Dispatchers.IO, state updates on the Swing main thread.
 */
class AppViewModel {
    /**
     * Internal so code outside this class, such as the syncPending extension, can change it. Every
     * write goes through update, which retries on a concurrent change, so two coroutines finishing
     * together don't lose each other's fields.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * The same Session instance is handed to ApiClient below. The view model writes the token,
     * user, school name and update choices into it, and init reads them back.
     */
    internal val session = Session()
    internal val api = ApiClient(session)
    internal val offline = OfflineStore()
    internal val updater = Updater()
    internal val patcher = Patcher()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings, so later
     * actions still run. Dispatchers.Main runs launched bodies on the UI thread, and file work is
     * moved off it with withContext(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Used wherever pinned lessons are loaded or re-added, so that list is always highest id
     * first. withLesson and the delete filter keep the existing order because they never change
     * ids.
     */
    private val pinOrder = LessonIdDescending()

    /**
     * Null while signed out. The offline queue is keyed by this id, so queue reads fall back to an
     * empty list and submit can't queue without it.
     */
    private val userId: Int? get() = _state.value.user?.id

    /**
     * init sits below the property initializers, so scope, api and pinOrder already exist when it
     * launches work; moved above them, it would see them uninitialized.
     */
    init {
        // A stored session opens Home without signing in again.
        val user = session.cachedUser
        // Both a signed-in session and a cached user are needed; with either missing, the state
        // stays at its default AppState and the user signs in.
        if (session.isSignedIn && user != null) {
            _state.value = AppState(stack = listOf(Screen.Home), user = user, schoolName = session.schoolName)
            launchLoad { loadHome() }
            checkForUpdate()
        }
        // Runs whether or not a session was restored, because saved downloads don't depend on a
        // user; with no user the pending list stays empty.
        scope.launch { reloadOfflineLists() }
    }

    // ── Session ──────────────────────────────────────────────────────────────

    fun login(email: String, password: String) = launchLoad {
        val result = api.login(email, password)
        // Stored in Session so init on a later start can rebuild the signed-in state from
        // cachedUser and schoolName without asking for a password.
        session.token = result.token
        session.cachedUser = result.user
        session.schoolName = result.school?.name
        // The stack is reset to Home alone, so Login can't be reached with Back, and any earlier
        // error is cleared.
        _state.update {
            it.copy(user = result.user, schoolName = result.school?.name, stack = listOf(Screen.Home), error = null)
        }
        // Must come after the state update above: reloadOfflineLists reads userId from state to
        // pick this user's queue, and before that update it would find no user.
        reloadOfflineLists()
        checkForUpdate()
        loadHome()
    }

    /** Revokes the token when the server can be reached; signs out locally either way. */
    fun logout() {
        scope.launch {
            try {
                // Only ApiException is swallowed, so a failed or unreachable revoke still reaches
                // signOutLocally.
                api.logout()
            } catch (_: ApiException) {
            }
            signOutLocally()
        }
    }

    /** Downloaded files stay, so their lists and the update offer are kept; the queue is per user. */
    internal fun signOutLocally() {
        session.clear()
        // Everything else, including user, stack, answers and pending, goes back to AppState
        // defaults, so nothing the signed-out user typed or queued stays visible.
        _state.update {
            AppState(
                online = it.online, downloads = it.downloads, deckDownloads = it.deckDownloads,
                update = it.update, dismissedUpdateVersion = it.dismissedUpdateVersion,
                updateInstallRefused = it.updateInstallRefused,
            )
        }
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    fun back() = _state.update { if (it.canGoBack) it.copy(stack = it.stack.dropLast(1)) else it }

    /**
     * Without a user there is no Home to show, so on Login the state is returned unchanged.
     */
    fun goHome() = _state.update { if (it.user != null) it.copy(stack = listOf(Screen.Home)) else it }

    /**
     * Only screens backed by server or offline data reload; Profile, Slides, Take, Result and the
     * three forms fall to else and nothing happens.
     */
    fun refresh() {
        when (val screen = _state.value.screen) {
            is Screen.Home -> launchLoad { loadHome() }
            is Screen.Lessons -> launchLoad { loadLessons(screen.subject) }
            is Screen.LessonContent -> refreshLesson(screen.lesson)
            is Screen.Pinned -> launchLoad { loadPinned() }
            is Screen.History -> launchLoad { loadAttempts() }
            is Screen.Offline -> scope.launch { reloadOfflineLists() }
            else -> Unit
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun onWindowFocusChanged(focused: Boolean) {
        // Losing focus does nothing; each regained focus rechecks connectivity.
        if (!focused) return
        scope.launch {
            // Both calls run on IO so the check never blocks the UI thread, and the result is
            // written to state back on the main dispatcher.
            val online = withContext(Dispatchers.IO) {
                Connectivity.invalidate()
                Connectivity.isOnline(session.baseUrl)
            }
            _state.update { it.copy(online = online) }
            // Back online with attempts queued (state.pending mirrors the queue): send them.
            if (online && !_state.value.syncing && _state.value.pending.isNotEmpty()) syncPending()
        }
    }

    // ── Browse ───────────────────────────────────────────────────────────────

    fun openSubject(subject: Subject) {
        // lessons is emptied first so the previous subject's list isn't shown under the new title;
        // while it is empty and loading is set, Main shows its loading box.
        _state.update { it.copy(stack = it.stack + Screen.Lessons(subject), lessons = emptyList()) }
        launchLoad { loadLessons(subject) }
    }

    fun openLesson(lesson: Lesson) {
        // Emptying reviewers and slideDecks lets Main show the loading box until this lesson's
        // content arrives, instead of the previous lesson's items.
        _state.update {
            it.copy(stack = it.stack + Screen.LessonContent(lesson), reviewers = emptyList(), slideDecks = emptyList())
        }
        launchLoad { loadLessonContent(lesson.id) }
    }

    fun openPinnedLesson(lesson: Lesson) = openLesson(lesson)

    fun openPinned() {
        push(Screen.Pinned)
        launchLoad { loadPinned() }
    }

    /**
     * No load is needed because Profile is drawn from the user already in state.
     */
    fun openProfile() = push(Screen.Profile)

    fun openOffline() {
        push(Screen.Offline)
        scope.launch { reloadOfflineLists() }
    }

    fun openHistory() {
        push(Screen.History)
        launchLoad { loadAttempts() }
    }

    /** Shows the attempt fresh from the server; an open Result of the same attempt is replaced. */
    fun openAttempt(attempt: Attempt) = launchLoad {
        // Only the id of the passed attempt is used; the Result shows the server's current copy.
        val fresh = api.attempt(attempt.id)
        _state.update { s ->
            val top = s.screen
            // Opening the same attempt from its own Result swaps that entry rather than stacking a
            // copy. With [Home, History, Result(5)], a fresh attempt 5 gives [Home, History,
            // Result(5)], while attempt 6 gives [Home, History, Result(5), Result(6)].
            val below = if (top is Screen.Result && top.attempt.id == fresh.id) s.stack.dropLast(1) else s.stack
            s.copy(stack = below + Screen.Result(fresh))
        }
    }

    fun refreshLesson(lesson: Lesson) = launchLoad { loadLessonContent(lesson.id) }

    fun toggleLessonPin(lesson: Lesson) = launchLoad {
        // The requested state is the inverse of isPinned on the Lesson as passed in, and the
        // lesson the server returns is what gets stored.
        val updated = api.pin(lesson.id, !lesson.isPinned)
        _state.update { s ->
            val pinned = s.pinnedLessons.filter { it.id != updated.id } + listOfNotNull(updated.takeIf { it.isPinned })
            s.withLesson(updated).copy(pinnedLessons = pinned.sortedWith(pinOrder))
        }
    }

    // ── Taking ───────────────────────────────────────────────────────────────

    fun startReviewer(reviewer: ReviewerSummary) = launchLoad {
        // The saved copy is read first so serverOrSaved can fall back to it. Only the parsed
        // detail from api.reviewer is kept; the raw half is needed only when saving a copy.
        val saved = withContext(Dispatchers.IO) { offline.reviewer(reviewer.id) }
        val detail = serverOrSaved(saved) { api.reviewer(reviewer.id).first }
        // answers is cleared so each take starts blank, even when the same reviewer was taken
        // before.
        _state.update { it.copy(answers = emptyMap(), stack = it.stack + Screen.Take(detail)) }
    }

    /**
     * The map keeps one entry per question, so retyping an answer replaces the earlier text.
     */
    fun setAnswer(questionId: Int, text: String) = _state.update { it.copy(answers = it.answers + (questionId to text)) }

    /** Posts the answers; offline, or when the server can't be reached, queues them instead. */
    fun submit(reviewer: ReviewerDetail) = launchLoad {
        // submitting is cleared in finally, so the flag drops on every path: success, queueing, a
        // rethrown error or the early return for a missing user.
        _state.update { it.copy(submitting = true) }
        try {
            val answers = _state.value.answers
            // Offline skips the request. Online, an ApiException with status 0 (no response) also
            // leads to queueing, while any real server status is rethrown.
            val attempt = if (!_state.value.online) null else try {
                api.submit(reviewer.id, answers)
            } catch (e: ApiException) {
                if (e.status != 0) throw e
                null
            }
            if (attempt != null) {
                // dropTake pops the Take screen only if it is on top, and the new attempt goes to
                // the front of the history list.
                _state.update { s ->
                    s.copy(stack = s.stack.dropTake() + Screen.Result(attempt), attempts = listOf(attempt) + s.attempts)
                }
            } else {
                // With no user id the answers are not queued and the Take screen stays open.
                val uid = userId ?: return@launchLoad
                // Writing the entry and rereading the queue in one IO block means the pending list
                // in state includes the entry just added.
                val pending = withContext(Dispatchers.IO) {
                    offline.queue(reviewer.id, reviewer.title, answers, uid)
                    offline.pending(uid)
                }
                // Setting queuedNotice opens the "Saved locally" dialog in Main, which stays until
                // dismissQueuedNotice clears it.
                _state.update {
                    it.copy(
                        pending = pending, stack = it.stack.dropTake(),
                        queuedNotice = "\"${reviewer.title}\" was saved with ${countOf(answers.size, "answer")}.",
                    )
                }
            }
        } finally {
            _state.update { it.copy(submitting = false) }
        }
    }

    fun dismissQueuedNotice() = _state.update { it.copy(queuedNotice = null) }

    fun selfAssess(answerId: Int, correct: Boolean) = launchLoad {
        val attempt = api.selfAssess(answerId, correct)
        _state.update { s ->
            s.copy(
                stack = s.stack.map { if (it is Screen.Result && it.attempt.id == attempt.id) Screen.Result(attempt) else it },
                attempts = s.attempts.map { if (it.id == attempt.id) attempt else it },
            )
        }
    }

    // ── Offline ──────────────────────────────────────────────────────────────

    fun downloadReviewer(reviewer: ReviewerSummary) = launchLoad {
        // Holds one id for the progress marker, and finally clears it to null even when the fetch
        // or the save fails.
        _state.update { it.copy(downloadingReviewerId = reviewer.id) }
        try {
            // The parsed detail and its raw form are both passed to offline.save.
            val (detail, raw) = api.reviewer(reviewer.id)
            // Titles come from the nearest LessonContent on the stack; with none open, null titles
            // are saved with the copy.
            val lesson = openLessonOnStack()
            val downloads = withContext(Dispatchers.IO) {
                offline.save(detail, raw, lesson?.title, lesson?.subjectName)
                offline.downloads()
            }
            // The list is reread from the store after saving, so state matches what is on disk
            // rather than being patched by hand.
            _state.update { it.copy(downloads = downloads) }
        } finally {
            _state.update { it.copy(downloadingReviewerId = null) }
        }
    }

    fun downloadDeck(deck: SlideDeckSummary) = launchLoad {
        _state.update { it.copy(downloadingDeckId = deck.id) }
        try {
            // Same steps as downloadReviewer, with the deck's own progress id and deck list.
            val (full, raw) = api.deck(deck.id)
            val lesson = openLessonOnStack()
            val decks = withContext(Dispatchers.IO) {
                offline.save(full, raw, lesson?.title, lesson?.subjectName)
                offline.deckDownloads()
            }
            _state.update { it.copy(deckDownloads = decks) }
        } finally {
            _state.update { it.copy(downloadingDeckId = null) }
        }
    }

    /**
     * Both overloads delete by reviewer id, one from a lesson's list entry and one from an offline
     * download entry.
     */
    fun removeDownload(reviewer: ReviewerSummary) = deleteReviewerCopy(reviewer.id)

    fun removeDownload(download: Download) = deleteReviewerCopy(download.reviewerId)

    fun removeDeckDownload(deck: SlideDeckSummary) = deleteDeckCopy(deck.id)

    fun removeDeckDownload(download: DeckDownload) = deleteDeckCopy(download.deckId)

    /** Takes a saved reviewer with no server. */
    fun openDownload(download: Download) {
        // Uses scope.launch instead of launchLoad: no server is involved, so no loading bar
        // appears.
        scope.launch {
            val detail = withContext(Dispatchers.IO) { offline.reviewer(download.reviewerId) }
            // A null from the store turns into a banner message instead of a Take screen.
            if (detail == null) {
                _state.update { it.copy(error = "This saved reviewer can't be opened.") }
            } else {
                _state.update { it.copy(answers = emptyMap(), stack = it.stack + Screen.Take(detail)) }
            }
        }
    }

    fun openDeckDownload(download: DeckDownload) {
        scope.launch {
            // When the saved deck is null, a banner message is shown and no Slides screen is
            // pushed.
            val deck = withContext(Dispatchers.IO) { offline.deck(download.deckId) }
            if (deck == null) _state.update { it.copy(error = "This saved slide deck can't be opened.") }
            else push(Screen.Slides(deck))
        }
    }

    fun openSlides(deck: SlideDeckSummary) = launchLoad {
        // Same server-or-saved choice as startReviewer: offline with a saved deck opens it without
        // a request.
        val saved = withContext(Dispatchers.IO) { offline.deck(deck.id) }
        push(Screen.Slides(serverOrSaved(saved) { api.deck(deck.id).first }))
    }

    fun syncPending() {
        // Needs both a user and a signed-in session; either missing leaves syncing false.
        val uid = userId ?: return
        if (!session.isSignedIn) return
        // syncing is set before the queue is read, so onWindowFocusChanged, which checks syncing,
        // won't start a second run meanwhile.
        _state.update { it.copy(syncing = true) }
        // The queue is read on IO and handed to the one-argument syncPending, the extension that
        // later reports back through stopSync.
        scope.launch { syncPending(withContext(Dispatchers.IO) { offline.pending(uid) }) }
    }

    /** Called by the syncPending extension when it ends, with the number of attempts it sent. */
    internal fun stopSync(sent: Int) {
        // userId is read when the sync ends, so the queue reread belongs to whoever is signed in
        // then; if signed out meanwhile, pending becomes empty.
        val uid = userId
        scope.launch {
            val pending = withContext(Dispatchers.IO) { uid?.let { offline.pending(it) }.orEmpty() }
            _state.update { it.copy(syncing = false, pending = pending) }
        }
        // History reloads only when something was sent, since only then does the server hold new
        // attempts.
        if (sent > 0) launchLoad { loadAttempts() }
    }

    // ── Authoring ────────────────────────────────────────────────────────────

    fun openLessonForm(subject: Subject) {
        // lessonFormError from an earlier try is cleared as the form opens.
        _state.update { it.copy(lessonFormError = null, stack = it.stack + Screen.LessonForm(subject)) }
        launchLoad {
            // The two lists are fetched one after the other, so a failure fetching grade levels
            // means terms are never requested.
            val levels = api.gradeLevels()
            val terms = api.terms()
            _state.update { it.copy(academicGradeLevels = levels, terms = terms) }
        }
    }

    /** The server's refusal shows on the form (lessonFormError), not in the banner. */
    fun createLesson(subject: Subject, title: String, gradeLevelId: Int?, termId: Int?) {
        // The saving flag is set before launching so the form disables at once; finally clears it
        // whatever happens.
        _state.update { it.copy(savingLessonForm = true, lessonFormError = null) }
        launchLoad {
            try {
                ownErrors({ msg -> _state.update { it.copy(lessonFormError = msg) } }) {
                    api.createLesson(subject.id, title, gradeLevelId, termId)
                    // The form is popped only if it is still on top, so a user who already
                    // navigated away keeps their stack.
                    _state.update { s -> s.copy(stack = if (s.screen is Screen.LessonForm) s.stack.dropLast(1) else s.stack) }
                    // Inside ownErrors, so a failed reload of the list is reported on
                    // lessonFormError as well, not in the banner.
                    loadLessons(subject)
                }
            } finally {
                _state.update { it.copy(savingLessonForm = false) }
            }
        }
    }

    fun updateLessonTitle(lesson: Lesson, title: String) = launchLoad {
        val updated = api.updateLesson(lesson.id, title = title)
        // withLesson swaps the returned lesson into the stack, the lesson list and the pinned
        // list.
        _state.update { it.withLesson(updated) }
    }

    fun toggleLessonVisibility(lesson: Lesson) = launchLoad {
        val updated = api.updateLesson(lesson.id, isPrivate = !lesson.isPrivate)
        _state.update { it.withLesson(updated) }
    }

    /**
     * Only records the lesson; Main shows the confirmation dialog while it is set, and
     * confirmDeleteLesson does the deleting.
     */
    fun deleteLesson(lesson: Lesson) = _state.update { it.copy(pendingDeleteConfirmation = lesson) }

    fun cancelPendingDeletion() = _state.update { it.copy(pendingDeleteConfirmation = null) }

    fun confirmDeleteLesson(lesson: Lesson, deleteAttempts: Boolean) {
        // Cleared before the request so the dialog closes at once, whether or not the delete
        // succeeds.
        _state.update { it.copy(pendingDeleteConfirmation = null) }
        launchLoad {
            api.deleteLesson(lesson.id, deleteAttempts)
            _state.update { s ->
                // Back to below the lesson's screen, dropping whatever was opened from it.
                val stack = s.stack.takeWhile { !(it is Screen.LessonContent && it.lesson.id == lesson.id) }
                // Stack [Home, Lessons(s), LessonContent(7), Take], deleting lesson 7, becomes
                // [Home, Lessons(s)]. If the lesson screen was the first entry, takeWhile leaves
                // nothing and Home is used.
                s.copy(
                    stack = stack.ifEmpty { listOf(Screen.Home) },
                    lessons = s.lessons.filter { it.id != lesson.id },
                    pinnedLessons = s.pinnedLessons.filter { it.id != lesson.id },
                )
            }
            (_state.value.screen as? Screen.Lessons)?.let { loadLessons(it.subject) }
            // History reloads only when the lesson's attempts were deleted too.
            if (deleteAttempts) loadAttempts()
        }
    }

    fun uploadMaterials(lesson: Lesson, files: List<Pair<String, ByteArray>>) = launchLoad {
        val materials = api.uploadMaterials(lesson.id, files)
        // The returned materials go into state, then the lesson content reloads so the screen
        // reflects the upload.
        _state.update { it.copy(materials = materials) }
        loadLessonContent(lesson.id)
    }

    fun openReviewerForm(lesson: Lesson) = openGenerationForm(Screen.ReviewerForm(lesson), lesson)

    fun openSlideDeckForm(lesson: Lesson) = openGenerationForm(Screen.SlideDeckForm(lesson), lesson)

    fun createReviewer(
        lesson: Lesson, fileIds: List<Int>, counts: Map<String, Int>, gradeLevel: Int,
        autoGenerate: Boolean, comprehensive: Boolean,
    ) = generate(lesson) {
        // Runs through generate, which pops the form on success and reloads the lesson and the
        // generation limits.
        api.createReviewer(lesson.id, fileIds, counts, gradeLevel, autoGenerate, comprehensive)
    }

    fun createSlideDeck(lesson: Lesson, fileIds: List<Int>, slideCount: Int, gradeLevel: Int, comprehensive: Boolean) =
        generate(lesson) { api.createSlideDeck(lesson.id, fileIds, slideCount, gradeLevel, comprehensive) }

    // ── Answer key ───────────────────────────────────────────────────────────

    fun openAnswerKey(lesson: Lesson, reviewer: ReviewerSummary) {
        // busy starts true so the dialog shows progress while the first code is requested.
        _state.update { it.copy(answerKeyState = AnswerKeyState(reviewer.id, busy = true)) }
        requestAnswerKeyCode(reviewer.id)
    }

    /**
     * Editing the code clears the previous error.
     */
    fun updateAnswerKeyCode(code: String) = updateKey { it.copy(code = code, error = null) }

    /** Asks the server for a new code. */
    fun resendAnswerKeyCode() {
        // With no dialog open there is nothing to resend, so the call is ignored.
        val key = _state.value.answerKeyState ?: return
        updateKey { it.copy(busy = true, error = null) }
        requestAnswerKeyCode(key.reviewerId)
    }

    /** A wrong code leaves the dialog on its step with the server's message. */
    fun verifyAnswerKeyCode() {
        // The code captured here is sent; edits made after this point don't reach the request.
        val key = _state.value.answerKeyState ?: return
        updateKey { it.copy(busy = true, error = null) }
        launchLoad {
            answerKeyCall {
                val entries = api.verifyAnswerKey(key.reviewerId, key.code)
                // Success moves the dialog to its Content step with the entries and ends the busy
                // state.
                updateKey { it.copy(step = AnswerKeyStep.Content, entries = entries, busy = false) }
            }
        }
    }

    /**
     * Once this is null, updateKey does nothing, so a request finishing after dismissal can't
     * reopen the dialog.
     */
    fun dismissAnswerKey() = _state.update { it.copy(answerKeyState = null) }

    // ── Documents ────────────────────────────────────────────────────────────

    fun viewReviewerPdf(reviewer: ReviewerSummary) = openDocument { api.reviewerPdf(reviewer.id) }

    /**
     * Same path as viewReviewerPdf: fetch the file, save it, then open it with the system app.
     */
    fun downloadDeckPptx(deck: SlideDeckSummary) = openDocument { api.deckPptx(deck.id) }

    // ── Profile ──────────────────────────────────────────────────────────────

    fun updateProfileName(name: String) = launchLoad { setUser(api.updateProfile(name)) }

    /**
     * Nothing in state changes on success, because no user data comes back.
     */
    fun changePassword(current: String, new: String, confirm: String) = launchLoad {
        api.changePassword(current, new, confirm)
    }

    /**
     * setUser writes the returned user to both Session and state.
     */
    fun uploadAvatar(jpeg: ByteArray) = launchLoad { setUser(api.uploadAvatar(jpeg)) }

    fun removeAvatar() = launchLoad { setUser(api.removeAvatar()) }

    /**
     * The path is turned into a full URL by api.webPageUrl.
     */
    fun openPrivacyPolicy() = browse("/privacy")

    fun openSupport() = browse("/support")

    // ── Updates ──────────────────────────────────────────────────────────────

    fun startUpdate() {
        // With no update in state the call is ignored.
        val update = _state.value.update ?: return
        scope.launch { downloadAndInstall(update, session.baseUrl) }
    }

    fun dismissUpdate() {
        val update = _state.value.update ?: return
        // Stored in Session as well as state, so checkForUpdate reads it back into state on a
        // later run.
        session.dismissedUpdateVersion = update.versionCode
        _state.update { it.copy(dismissedUpdateVersion = update.versionCode) }
    }

    /** A patch is offered only where it applies to this build and this run can be patched. */
    private fun checkForUpdate() {
        scope.launch {
            // A failed check is not worth a banner.
            val update = try {
                // Any ApiException becomes null, and a null result, failed or empty, ends the
                // check with no change to state.
                api.checkUpdate(BuildInfo.currentCode)
            } catch (_: ApiException) {
                null
            } ?: return@launch
            // Both the update's appliesTo and, for a patch, the Patcher must agree; otherwise
            // nothing is offered.
            if (!update.appliesTo(BuildInfo.currentCode) || (update.isPatch && !patcher.canPatch())) return@launch
            _state.update {
                it.copy(
                    update = update,
                    dismissedUpdateVersion = session.dismissedUpdateVersion,
                    // Handed to the installer before, yet this build is still older.
                    updateInstallRefused = session.attemptedUpdateVersion == update.versionCode &&
                        BuildInfo.currentCode < update.versionCode,
                )
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Marks loading and runs [block] through [load]. */
    private fun launchLoad(block: suspend () -> Unit) {
        // loading is set before the coroutine is scheduled, so the progress bar appears as soon as
        // the action is taken.
        _state.update { it.copy(loading = true) }
        scope.launch { load(block) }
    }

    /** Runs [block], sending a refusal to [onError] instead of the banner; a 401 still goes to [load]. */
    private suspend fun ownErrors(onError: (String?) -> Unit, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: ApiException) {
            // Exceptions other than ApiException pass through untouched, and status 0 (no
            // response) counts as a refusal and goes to onError.
            if (e.status == 401) throw e
            onError(e.message)
        }
    }

    private fun push(screen: Screen) = _state.update { it.copy(stack = it.stack + screen) }

    /**
     * [Home, LessonContent, Take] becomes [Home, LessonContent]; a stack without Take on top comes
     * back unchanged.
     */
    private fun List<Screen>.dropTake(): List<Screen> = if (lastOrNull() is Screen.Take) dropLast(1) else this

    /** The lesson being shown, for the titles saved with offline copies. */
    private fun openLessonOnStack(): Lesson? =
        _state.value.stack.filterIsInstance<Screen.LessonContent>().lastOrNull()?.lesson

    /** Replaces [lesson] wherever it is shown. */
    private fun AppState.withLesson(lesson: Lesson) = copy(
        stack = stack.map { if (it is Screen.LessonContent && it.lesson.id == lesson.id) Screen.LessonContent(lesson) else it },
        lessons = lessons.map { if (it.id == lesson.id) lesson else it },
        pinnedLessons = pinnedLessons.map { if (it.id == lesson.id) lesson else it },
    )

    /** Offline with a saved copy, or the server unreachable: the saved copy. */
    private suspend fun <T> serverOrSaved(saved: T?, fetch: suspend () -> T): T {
        // With saved null and the server unreachable, the status 0 exception is rethrown. Online,
        // the server is always tried first even when a saved copy exists.
        if (!_state.value.online && saved != null) return saved
        return try {
            fetch()
        } catch (e: ApiException) {
            if (e.status == 0 && saved != null) saved else throw e
        }
    }

    /**
     * The three requests run in sequence and the state updates once at the end, so a failure in
     * any of them leaves subjects, attempts and pinned lessons as they were.
     */
    private suspend fun loadHome() {
        val subjects = api.subjects()
        val attempts = api.attempts()
        val pinned = api.pinnedLessons().sortedWith(pinOrder)
        _state.update { it.copy(subjects = subjects, attempts = attempts, pinnedLessons = pinned) }
    }

    private suspend fun loadLessons(subject: Subject) {
        val lessons = api.lessons(subject.id)
        _state.update { it.copy(lessons = lessons) }
    }

    private suspend fun loadPinned() {
        val pinned = api.pinnedLessons().sortedWith(pinOrder)
        _state.update { it.copy(pinnedLessons = pinned) }
    }

    private suspend fun loadAttempts() {
        val attempts = api.attempts()
        _state.update { it.copy(attempts = attempts) }
    }

    private suspend fun loadLessonContent(lessonId: Int) {
        val content = api.lessonContent(lessonId)
        // withLesson also brings the lesson itself up to date everywhere it is shown, with the
        // server's current title, pin and visibility.
        _state.update { it.copy(reviewers = content.reviewers, slideDecks = content.slideDecks).withLesson(content.lesson) }
    }

    /** The offline lists mirror [OfflineStore]; the queue is the signed-in user's. */
    private suspend fun reloadOfflineLists() {
        // Captured before switching to IO, so the whole reload uses one user id.
        val uid = userId
        val (downloads, decks, pending) = withContext(Dispatchers.IO) {
            // Returned as a Triple so all three lists land in one state update.
            Triple(offline.downloads(), offline.deckDownloads(), uid?.let { offline.pending(it) }.orEmpty())
        }
        _state.update { it.copy(downloads = downloads, deckDownloads = decks, pending = pending) }
    }

    private fun deleteReviewerCopy(reviewerId: Int) {
        scope.launch {
            val downloads = withContext(Dispatchers.IO) {
                // Deletes, then rereads on IO, so the list in state matches the store after the
                // removal.
                offline.delete(reviewerId)
                offline.downloads()
            }
            _state.update { it.copy(downloads = downloads) }
        }
    }

    private fun deleteDeckCopy(deckId: Int) {
        scope.launch {
            val decks = withContext(Dispatchers.IO) {
                offline.deleteDeck(deckId)
                offline.deckDownloads()
            }
            _state.update { it.copy(deckDownloads = decks) }
        }
    }

    private fun openGenerationForm(form: Screen, lesson: Lesson) {
        // materials is reset so the form doesn't show another lesson's files while loading; the
        // forms in Main treat null as an empty list.
        _state.update { it.copy(stack = it.stack + form, materials = null) }
        launchLoad {
            val materials = api.materials(lesson.id)
            val limits = api.generationLimits()
            _state.update { it.copy(materials = materials, generationLimits = limits) }
        }
    }

    /** Runs a generation, then returns to the lesson with its new item listed. */
    private fun generate(lesson: Lesson, create: suspend () -> Unit) {
        // Set before launching so the form disables at once; finally clears it.
        _state.update { it.copy(creatingReviewerOrDeck = true) }
        launchLoad {
            try {
                create()
                _state.update { s ->
                    val top = s.screen
                    // The form is popped only if it is still on top.
                    s.copy(stack = if (top is Screen.ReviewerForm || top is Screen.SlideDeckForm) s.stack.dropLast(1) else s.stack)
                }
            } finally {
                _state.update { it.copy(creatingReviewerOrDeck = false) }
            }
            // These run after finally and only when create succeeded, since an exception from
            // create skips them.
            loadLessonContent(lesson.id)
            val limits = api.generationLimits()
            _state.update { it.copy(generationLimits = limits) }
        }
    }

    /**
     * With no dialog open, change is not applied and answerKeyState stays null.
     */
    private fun updateKey(change: (AnswerKeyState) -> AnswerKeyState) =
        _state.update { s -> s.copy(answerKeyState = s.answerKeyState?.let(change)) }

    /** Answer-key refusals show in the dialog, which stays on its step. */
    private suspend fun answerKeyCall(block: suspend () -> Unit) =
        ownErrors({ msg -> updateKey { it.copy(error = msg, busy = false) } }, block)

    private fun requestAnswerKeyCode(reviewerId: Int) = launchLoad {
        answerKeyCall {
            val email = api.requestAnswerKeyCode(reviewerId)
            // The server returns the email the code was sent to; code is reset so an old entry
            // isn't resent by mistake.
            updateKey { it.copy(step = AnswerKeyStep.EnterCode, email = email, code = "", busy = false) }
        }
    }

    private fun openDocument(fetch: suspend () -> Pair<String, ByteArray>) {
        // Main shows the progress bar while this is set; finally clears it even when the fetch
        // fails.
        _state.update { it.copy(downloadingDocument = true) }
        launchLoad {
            try {
                val (name, bytes) = fetch()
                // FileOpener's message (no app to open it) goes to the banner; the file stays saved.
                withContext(Dispatchers.IO) { FileOpener.open(FileOpener.save(name, bytes)) }
            } finally {
                _state.update { it.copy(downloadingDocument = false) }
            }
        }
    }

    private fun setUser(user: User) {
        // Written to Session too, so the cached user read in init is the updated one.
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    /** Opens a server page in the system browser, or says where to find it. */
    private fun browse(path: String) {
        scope.launch {
            val url = api.webPageUrl(path)
            val opened = withContext(Dispatchers.IO) {
                runCatching {
                    // runCatching turns any failure of the Desktop calls, including a malformed
                    // URI, into false, the same as BROWSE being unsupported, and both lead to the
                    // banner with the URL.
                    val desktop = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
                    if (desktop) Desktop.getDesktop().browse(URI(url))
                    desktop
                }.getOrDefault(false)
            }
            if (!opened) _state.update { it.copy(error = "This machine can't open a web browser. Visit $url instead.") }
        }
    }
}
