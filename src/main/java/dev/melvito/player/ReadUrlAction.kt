/*
 * Callable that, when run, passes the stored url to the editor's read.
 */
package dev.melvito.player

internal class ReadUrlAction(val editor: ConfigEditor, val url: String) : () -> Unit {
    override operator fun invoke() {
        editor.read(url)
    }
}
