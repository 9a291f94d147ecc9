/*
 * Runs catalog.shareAuthReason on the IO dispatcher, where null means success. It then clears busy
 * and either saves the share and closes, or sets error.
 */
package dev.melvito.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testAndSaveShare(
    catalog: CatalogModel,
    share: Share,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>
) {
    val failure = withContext(Dispatchers.IO) { catalog.shareAuthReason(share) }
    busy.value = false
    if (failure == null) {
        catalog.shares.save(share)
        close()
    } else {
        error.value = failure
    }
}
