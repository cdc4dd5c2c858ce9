/*
 * Tests the app update offer: showing and dismissing the prompt, downloading the installer and
 * trying to run it, and refusing a download that fails its checksum. It also checks the rule
 * behind showUpdatePrompt. Dismissals and install attempts are stored with the session, so a new
 * AppViewModel or Session sees what an earlier one recorded.
 */
package com.solletec.companion

import com.solletec.companion.net.AppUpdate
import com.solletec.companion.net.Session
import com.solletec.companion.platform.AppPaths
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import stubs.StudyServer

class UpdateTest : AppTest() {
    private fun offered() = signedIn().apply { await { it.update != null } }

    @Test
    fun dismiss() {
        val vm = offered()
        assertEquals(13, vm.state.value.update!!.versionCode)
        assertTrue(vm.state.value.showUpdatePrompt)
        vm.dismissUpdate()
        assertFalse(vm.state.value.showUpdatePrompt)
        // The dismissal of version 13 carries over to a new view model.
        assertFalse(AppViewModel().await { it.update != null }.showUpdatePrompt)
    }

    @Test
    fun install() {
        val vm = offered()
        val seen = mutableListOf<Float?>()
        // Collecting on Unconfined records every published downloadProgress, so 1f is seen even
        // though the progress is null again by the end.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { seen += it.downloadProgress } }
        vm.startUpdate()
        val s = vm.await { it.error != null && it.downloadProgress == null }
        job.cancel()
        assertTrue(1f in seen)
        val dir = AppPaths.dir("updates")
        assertEquals("Couldn't start the installer. It was saved to $dir.", s.error)
        // The installer can't start on the test machine, but the file is kept in updates at the
        // advertised size and the version is recorded as attempted.
        assertEquals(s.update!!.sizeBytes, File(dir, "reviewer-4.6.0.msi").length())
        assertEquals(13, Session().attemptedUpdateVersion)
        val next = AppViewModel().await { it.update != null }
        // After a refused install, the next start shows the prompt again.
        assertTrue(next.updateInstallRefused && next.showUpdatePrompt)
    }

    @Test
    fun corrupted() {
        val f = File(home, "update.json")
        // The checksum field is replaced, so the downloaded file no longer matches it.
        f.writeText(JSONObject(File("stubs/update.json").readText()).put("sha256", "0".repeat(64)).toString())
        server.stop()
        server = StudyServer(updateFile = f, port = 0).start()
        System.setProperty("companion.serverUrl", server.baseUrl)
        val vm = offered()
        vm.startUpdate()
        assertEquals("The download was incomplete or corrupted. Please try again.", vm.await { it.error != null }.error)
        // The rejected download is deleted and no version is recorded as attempted.
        assertTrue(AppPaths.dir("updates").list()!!.isEmpty())
        assertEquals(0, Session().attemptedUpdateVersion)
    }

    @Test
    fun promptRule() {
        fun show(mandatory: Boolean, dismissed: Int, refused: Boolean) = AppState(
            update = AppUpdate(13, "4.6.0", null, 1, "", mandatory, ""),
            dismissedUpdateVersion = dismissed, updateInstallRefused = refused,
        ).showUpdatePrompt
        assertFalse(AppState().showUpdatePrompt)
        // Cases: an optional update 13 shows when version 12 was dismissed and hides when 13 was.
        // A mandatory one shows despite the dismissal unless its install was refused, and with
        // nothing dismissed it shows even after a refusal.
        assertTrue(show(false, 12, false))
        assertFalse(show(false, 13, false))
        assertTrue(show(true, 13, false))
        assertFalse(show(true, 13, true))
        assertTrue(show(true, 0, true))
    }
}
