/*
 * A zero-argument action that passes its stored download to the onTake callback when invoked.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Download

internal class TakeDownloadAction(
    private val onTake: (Download) -> Unit,
    private val download: Download,
) : Function0<Unit> {

    override fun invoke() {

        onTake(download)

    }
}
