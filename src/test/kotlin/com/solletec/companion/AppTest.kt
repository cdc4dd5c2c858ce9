/*
 * Each test gets an empty data folder, a StudyServer on a free port whose URL is written to the
 * companion.serverUrl property, and a reset Connectivity. Helpers block until a matching AppState
 * appears and build a view model that is already signed in.
 */
package com.solletec.companion

import com.solletec.companion.net.Connectivity
import com.solletec.companion.platform.AppPaths
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import stubs.StudyServer

/** Starts a fresh stub server and a clean app data folder for each test. */
abstract class AppTest {
    lateinit var server: StudyServer

    @BeforeEach
    fun startServer() {
        // Reading home forces the lazy temporary folder, and with it user.home, to be set before
        // AppPaths is touched on the next line.
        home
        AppPaths.data.listFiles()?.forEach { it.deleteRecursively() }
        // Port 0 lets the system choose a free port, and baseUrl then reports the real one.
        server = StudyServer(port = 0).start()
        System.setProperty("companion.serverUrl", server.baseUrl)
        // Called after the URL changes, so nothing from the previous test's server carries over.
        Connectivity.invalidate()
    }

    @AfterEach
    fun stopServer() = server.stop()

    /** Waits for a state that meets [done], or fails after ten seconds. */
    fun AppViewModel.await(done: (AppState) -> Boolean): AppState =
        runBlocking { withTimeout(10_000) { state.first(done) } }

    /** A view model signed in as [email], on Home with its data loaded. */
    fun signedIn(email: String = "student@example.com"): AppViewModel = AppViewModel().apply {
        login(email, "password")
        await { it.screen == Screen.Home && !it.loading && it.subjects.isNotEmpty() }
    }

    companion object {
        /** The app's data and downloads go to a temporary home, set before AppPaths is first read. */
        val home by lazy {
            Files.createTempDirectory("companion-test").toFile().also { System.setProperty("user.home", it.path) }
        }
    }
}
