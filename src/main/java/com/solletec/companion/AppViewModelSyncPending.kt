package com.solletec.companion

import com.solletec.companion.net.ApiException
import com.solletec.companion.net.PendingAttempt

import kotlinx.coroutines.flow.update

/** Submit the queued offline attempts in order, removing each once it is sent. */
internal suspend fun AppViewModel.syncPending(queue: List<PendingAttempt>) {
    // Counts successful submissions; stopSync receives it on both exit paths.
    var sent = 0
    for (p in queue) {
        runCatching { api.submit(p.reviewerId, p.answers) }
            .onSuccess { offline.removePending(p.id); sent++ }
            // Server-rejected (4xx other than 401)? Discard it so one bad
            // attempt can't wedge the queue. Any other failure stops the sync.
            .onFailure { e ->
                val status = (e as? ApiException)?.status
                // For example, 400 or 422 discards the attempt, while 401, 500 or a non-API
                // failure stops the sync.
                if (status != null && status in 400..499 && status != 401) {
                    offline.removePending(p.id)
                    _state.update {
                        it.copy(error = "\"${p.reviewerTitle}\" could not be submitted: ${e.message}")
                    }
                } else {
                    // The failed attempt and all later ones stay queued for the next sync.
                    stopSync(sent)
                    return
                }
            }
    }
    stopSync(sent)
}
