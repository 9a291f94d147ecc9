/*
 * A no-argument action that calls previewOrOpen with the stored model, existing state and URL when
 * invoked.
 */
package dev.melvito.player

import androidx.compose.runtime.MutableState

private class ImportSheetOpenAction(
    private val url: String,
    private val model: CatalogModel,
    private val existing: MutableState<Subscription?>,
) : () -> Unit {
    override fun invoke() = previewOrOpen(model, existing, url)
}
