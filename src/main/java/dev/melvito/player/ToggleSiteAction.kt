/*
 * Callable that, when run, passes the site's key to the editor's toggle.
 */
package dev.melvito.player

import dev.melvito.vod.Site

internal class ToggleSiteAction(val editor: ConfigEditor, val site: Site) : () -> Unit {
    override operator fun invoke() {
        editor.toggle(site.key)
    }
}
