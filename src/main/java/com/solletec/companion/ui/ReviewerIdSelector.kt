package com.solletec.companion.ui

import com.solletec.companion.net.Download

// Key selector for download list items
internal object ReviewerIdSelector : (Download) -> Any {
    /**
     * Downloads sharing a reviewerId produce equal keys for their list items.
     */
    override fun invoke(download: Download): Any = download.reviewerId
}
