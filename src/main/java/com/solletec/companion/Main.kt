/*
 * Starts the desktop window and renders the app entirely from AppViewModel's state. ReviewerApp
 * collects the StateFlow and, on each new AppState, draws the top bar, whichever dialogs the
 * state's fields switch on, the progress bar, the banners and the screen on top of the stack.
 * Input never changes that state directly: every button and screen callback calls a view-model
 * method, whose later state update triggers recomposition. The only state held in the composable
 * itself is the sign-out confirmation flag, and titleFor maps each Screen to its top bar title.
 */
package com.solletec.companion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.solletec.companion.ui.AnswerKeyDialog
import com.solletec.companion.ui.DeleteLessonDialog
import com.solletec.companion.ui.ErrorBanner
import com.solletec.companion.ui.HistoryScreen
import com.solletec.companion.ui.HomeScreen
import com.solletec.companion.ui.LessonContentScreen
import com.solletec.companion.ui.LessonFormScreen
import com.solletec.companion.ui.LessonsScreen
import com.solletec.companion.ui.LoadingBox
import com.solletec.companion.ui.LoginScreen
import com.solletec.companion.ui.OfflineBanner
import com.solletec.companion.ui.OfflineScreen
import com.solletec.companion.ui.PinnedScreen
import com.solletec.companion.ui.ProfileScreen
import com.solletec.companion.ui.ResultScreen
import com.solletec.companion.ui.ReviewerTheme
import com.solletec.companion.ui.ReviewerFormScreen
import com.solletec.companion.ui.SlideDeckFormScreen
import com.solletec.companion.ui.SlidesScreen
import com.solletec.companion.ui.TakeScreen
import com.solletec.companion.ui.UpdateDialog
import kotlinx.coroutines.flow.collectLatest

/**
 * application keeps running until exitApplication is called, which here happens when the single
 * window is closed.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Reviewer Student Mobile Companion",
    ) {
        // remember keeps one AppViewModel for the life of the window; without it every
        // recomposition of the window content would build a fresh view model and drop all app
        // state.
        ReviewerTheme { ReviewerApp(remember { AppViewModel() }) }
    }
}

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewerApp(viewModel: AppViewModel) {
    // collectAsState turns the StateFlow into Compose state, so each new AppState recomposes the
    // parts that read it, and the by delegation reads its current value.
    val state by viewModel.state.collectAsState()
    // This flag lives in the composable rather than the view model, and both the top bar button
    // and the profile's onLogout only set it, so logout runs only after the dialog is confirmed.
    var confirmSignOut by remember { mutableStateOf(false) }
    // Keying the effect on windowInfo restarts the collector only if the window info object itself
    // changes.
    val windowInfo = LocalWindowInfo.current
    // Forward window focus changes to the view model.
    LaunchedEffect(windowInfo) {
        // snapshotFlow emits the current focus value first and then only when it changes, and
        // collectLatest cancels an unfinished handler call as soon as a newer value arrives.
        snapshotFlow { windowInfo.isWindowFocused }
            .collectLatest { focused -> viewModel.onWindowFocusChanged(focused) }
    }
    // Home returns early from topBar, so it has no back, dashboard or refresh actions; HomeScreen
    // provides its own navigation.
    Scaffold(
        topBar = {
            if (state.screen == Screen.Home) return@Scaffold
            TopAppBar(
                title = { Text(titleFor(state), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    if (state.screen !is Screen.Login) {
                        // Login has no back target, so the back button is hidden there.
                        IconButton(onClick = viewModel::back) {
                            Icon(Icons.Default.ArrowBack, "Back")
                        }
                    }
                },
                actions = {
                    if (state.screen is Screen.Profile) {
                        // On Profile the dashboard and refresh actions are replaced by sign-out.
                        TextButton(onClick = { confirmSignOut = true }) { Text("Sign out") }
                    } else {
                        // goHome returns to Home only when a user is signed in, and otherwise
                        // leaves the stack as it is.
                        IconButton(onClick = viewModel::goHome) {
                            Icon(Icons.Default.Home, "Dashboard")
                        }
                        // refresh reloads only screens backed by data and does nothing on the
                        // others, such as Take or the forms.
                        IconButton(onClick = viewModel::refresh) {
                            Icon(Icons.Default.Refresh, "Refresh data")
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            val screen = state.screen
            if (screen is Screen.Lessons && state.user?.canAuthor == true) {
                // The screen is read into a local val so screen.subject smart-casts inside the
                // lambda; a null user or canAuthor false hides the button.
                FloatingActionButton(onClick = { viewModel.openLessonForm(screen.subject) }) {
                    Icon(Icons.Default.Add, "New lesson")
                }
            }
        },
    ) { padding ->
        if (confirmSignOut) {
            // The flag is cleared before logout so the dialog closes even if logout changes the
            // screen.
            AlertDialog(
                onDismissRequest = { confirmSignOut = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmSignOut = false
                        viewModel.logout()
                    }) { Text("Sign out") }
                },
                dismissButton = {
                    OutlinedButton(onClick = { confirmSignOut = false }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Sign out?") },
                text = { Text("This ends the current local session but keeps your downloaded files.") },
            )
        }
        // The dialog stays until the view model clears queuedNotice, whether through OK or an
        // outside dismiss.
        state.queuedNotice?.let { notice ->
            AlertDialog(
                onDismissRequest = viewModel::dismissQueuedNotice,
                confirmButton = {
                    TextButton(viewModel::dismissQueuedNotice) { Text("OK") }
                },
                title = { Text("Saved locally") },
                text = {
                    Text(
                        "$notice\n\nThis device is offline, so the lesson was saved " +
                            "to the local sync queue."
                    )
                },
            )
        }
        // The dialog shows whenever answerKeyState is non-null; its callbacks edit that state, and
        // dismissAnswerKey sets it back to null.
        state.answerKeyState?.let { keyState ->
            AnswerKeyDialog(
                state = keyState,
                onCodeChange = viewModel::updateAnswerKeyCode,
                onResend = viewModel::resendAnswerKeyCode,
                onVerify = viewModel::verifyAnswerKeyCode,
                onDismiss = viewModel::dismissAnswerKey,
            )
        }
        // Deletion runs only through onConfirm, which also passes whether the lesson's attempts go
        // too.
        state.pendingDeleteConfirmation?.let { lesson ->
            DeleteLessonDialog(
                title = lesson.title,
                attemptCount = lesson.attemptCount,
                onConfirm = { deleteAttempts -> viewModel.confirmDeleteLesson(lesson, deleteAttempts) },
                onDismiss = viewModel::cancelPendingDeletion,
            )
        }
        // The update dialog needs both the prompt flag and a non-null update; either one alone
        // shows nothing.
        if (state.showUpdatePrompt) {
            // onInstall starts the download and install in the view model, and onDismiss stores
            // this version as dismissed both in state and in Session.
            state.update?.let { update ->
                UpdateDialog(
                    update = update, progress = state.downloadProgress,
                    installRefused = state.updateInstallRefused,
                    onInstall = viewModel::startUpdate,
                    onDismiss = viewModel::dismissUpdate,
                )
            }
        }
        // The Scaffold padding keeps the content below the top bar.
        Column(Modifier.fillMaxSize().padding(padding)) {
            // One bar covers both general loading and a document download in progress.
            if (state.loading || state.downloadingDocument) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The banner's close calls clearError, which sets error to null and removes it on the
            // next recomposition.
            state.error?.let { message -> ErrorBanner(message, viewModel::clearError) }
            // The banner is hidden on Login and shows the pending sync queue size.
            if (!state.online && state.screen != Screen.Login) {
                // The count shown is the signed-in user's pending queue, so it is empty after
                // sign-out.
                OfflineBanner(state.pending.size)
            }
            // The when captures the screen so each branch smart-casts and can read its own fields,
            // such as screen.lesson or screen.deck. Home and Profile draw nothing if user is null,
            // because their let blocks are skipped.
            when (val screen = state.screen) {
                is Screen.Login -> LoginScreen(state.loading, viewModel::login)
                is Screen.Home -> state.user?.let { user ->
                    HomeScreen(
                        user, state.schoolName, state.recentSubjects, state.attempts.isNotEmpty(),
                        state.pinnedLessons.size,
                        state.attempts.size,
                        state.downloads.size,
                        state.pending.size, state.attempts,
                        state.pinnedLessons,
                        viewModel::openSubject,
                        viewModel::openAttempt, viewModel::openPinnedLesson,
                        viewModel::openProfile, viewModel::openPinned,
                        viewModel::openOffline, viewModel::openHistory,
                    )
                }
                is Screen.Profile -> state.user?.let { user ->
                    ProfileScreen(
                        user = user,
                        loading = state.loading,
                        onUpdate = UpdateProfileName(viewModel),
                        onChangePassword = viewModel::changePassword,
                        onPrivacy = viewModel::openPrivacyPolicy,
                        onSupport = viewModel::openSupport,
                        onLogout = { confirmSignOut = true },
                        onUploadAvatar = UploadAvatar(viewModel),
                        onRemoveAvatar = RemoveAvatar(viewModel),
                    )
                }
                is Screen.Pinned -> if (state.loading && state.pinnedLessons.isEmpty()) {
                    // The spinner replaces the list only on the first load; during a refresh that
                    // already has data, the old list stays visible.
                    LoadingBox()
                } else {
                    // Tapping a pinned lesson goes through openLesson, which pushes its content
                    // screen and loads it.
                    PinnedScreen(state.pinnedLessons, viewModel::openPinnedLesson)
                }
                is Screen.Offline -> OfflineScreen(
                    downloads = state.downloads,
                    deckDownloads = state.deckDownloads,
                    pending = state.pending,
                    online = state.online,
                    syncing = state.syncing,
                    onTake = viewModel::openDownload,
                    onOpenDeck = viewModel::openDeckDownload,
                    onDelete = viewModel::removeDownload,
                    onDeleteDeck = viewModel::removeDeckDownload,
                    onSyncNow = viewModel::syncPending,
                )
                is Screen.Lessons -> if (state.loading && state.lessons.isEmpty()) LoadingBox() else {
                    // As with pinned lessons, an existing list stays on screen while lessons
                    // reload.
                    LessonsScreen(
                        lessons = state.lessons,
                        onOpenLesson = viewModel::openLesson,
                    )
                }
                is Screen.LessonContent -> if (
                    state.loading && state.reviewers.isEmpty() && state.slideDecks.isEmpty()
                ) LoadingBox() else {
                    // The two id sets are rebuilt on each recomposition from the download lists,
                    // so a removed download loses its marker as soon as state updates.
                    LessonContentScreen(
                        screen.lesson,
                        state.reviewers,
                        state.slideDecks,
                        state.downloads.map { it.reviewerId }.toSet(),
                        state.downloadingReviewerId,
                        state.deckDownloads.map { it.deckId }.toSet(),
                        state.downloadingDeckId,
                        viewModel::startReviewer,
                        viewModel::openSlides,
                        viewModel::downloadReviewer,
                        viewModel::downloadDeck,
                        viewModel::removeDownload,
                        viewModel::removeDeckDownload,
                        { reviewer -> viewModel.openAnswerKey(screen.lesson, reviewer) },
                        ToggleLessonPin(viewModel, screen),
                        { viewModel.openReviewerForm(screen.lesson) },
                        { viewModel.openSlideDeckForm(screen.lesson) },
                        UpdateLessonTitle(viewModel, screen),
                        DeleteLesson(viewModel, screen),
                        { viewModel.refreshLesson(screen.lesson) },
                        onViewPdf = viewModel::viewReviewerPdf,
                        onDownloadPptx = viewModel::downloadDeckPptx,
                        onToggleVisibility = ToggleLessonVisibility(viewModel, screen),
                        onUploadMaterials = UploadLessonMaterials(viewModel, screen),
                    )
                }
                is Screen.Slides -> SlidesScreen(screen.deck)
                is Screen.Take -> TakeScreen(
                    reviewer = screen.reviewer,
                    answers = state.answers, submitting = state.submitting,
                    onAnswer = SetAnswer(viewModel), onSubmit = SubmitTake(viewModel, screen),
                )
                is Screen.Result -> ResultScreen(
                    attempt = screen.attempt,
                    onView = viewModel::openAttempt,
                    onSelfAssess = SelfAssess(viewModel),
                )
                is Screen.History -> if (state.loading && state.attempts.isEmpty()) {
                    // The loading box shows only when there are no attempts yet; cached attempts
                    // stay visible during a refresh.
                    LoadingBox()
                } else {
                    // The view callback is built from the view model and passed in as onView.
                    HistoryScreen(
                        attempts = state.attempts,
                        onView = OpenAttemptFromList(viewModel),
                    )
                }
                is Screen.LessonForm -> LessonFormScreen(
                    subjectName = screen.subject.name,
                    allowedGradeLevels = state.academicGradeLevels,
                    availableTerms = state.terms,
                    saving = state.savingLessonForm,
                    error = state.lessonFormError,
                    onSubmit = CreateLesson(viewModel, screen),
                )
                is Screen.ReviewerForm -> ReviewerFormScreen(
                    materials = state.materials?.uploadedFiles ?: emptyList(),
                    limits = state.generationLimits,
                    busy = state.creatingReviewerOrDeck,
                    onSubmit = CreateReviewer(viewModel, screen),
                )
                is Screen.SlideDeckForm -> SlideDeckFormScreen(
                    files = state.materials?.uploadedFiles ?: emptyList(),
                    limits = state.generationLimits,
                    creating = state.creatingReviewerOrDeck,
                    onCreate = CreateSlideDeck(viewModel, screen),
                )
            }
        }
    }
}

/**
 * The when is an expression, so it must cover every Screen; a new screen type does not compile
 * until it gets a title here.
 */
private fun titleFor(state: AppState): String = when (val screen = state.screen) {
    is Screen.Login -> "Sign in"
    is Screen.Home -> "Home"
    is Screen.Profile -> "My profile"
    is Screen.Pinned -> "Pinned lessons"
    is Screen.Offline -> "Offline"
    is Screen.Lessons -> screen.subject.name
    is Screen.LessonContent -> screen.lesson.title
    is Screen.Slides -> screen.deck.title
    is Screen.Take -> screen.reviewer.title
    is Screen.Result -> "Result"
    is Screen.History -> "My attempts"
    is Screen.LessonForm -> "New lesson"
    is Screen.ReviewerForm -> "New reviewer"
    is Screen.SlideDeckForm -> "New slides"
}
