/*
 * A zero-argument action that passes its stored download to the onDelete callback when invoked.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Download

internal class DeleteDownloadAction(
    private val onDelete: (Download) -> Unit,
    private val download: Download,
) : Function0<Unit> {

    override fun invoke() {

        onDelete(download)

    }
}
