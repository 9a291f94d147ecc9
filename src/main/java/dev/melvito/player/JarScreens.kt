/*
 * Compose UI for sites of kind JAR, built on a shared CatalogModel: a count note, a consent
 * dialog, a per-source settings list, a blocked-plugin notice and a small tag. Each composable
 * reads catalog state such as jars, jarPrompt, jarSetup, pluginInstalled and plugin.blocked while
 * composing. User actions go back through the model's methods: askJars, acceptJars, installPlugin,
 * revokeJar and dismissJarPrompt. What is shown therefore follows the model on the next
 * recomposition, not any state held here.
 */
package dev.melvito.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The RowScope receiver means these label helpers can only be called inside a Row content lambda,
 * such as the content slot of a Button or TextButton.
 */
@Composable
private fun RowScope.notNowLabel() {
    Text(stringResource(R.string.not_now), color = muted)
}

@Composable
private fun RowScope.jarUpdatePluginLabel() {
    Text(
        stringResource(R.string.jar_update_plugin),
        color = ember,
    )
}

@Composable
private fun RowScope.openSettingsLabel() {
    Text(
        stringResource(R.string.plugin_open_settings),
        color = ember,
    )
}

/**
 * Drawn in paper rather than ember, unlike the two labels above.
 */
@Composable
private fun RowScope.tryAgainLabel() {
    Text(
        stringResource(R.string.plugin_try_again),
        color = paper,
    )
}

/** Notes how many jar sites in the list are not yet allowed. */
@Composable
fun JarImportNote(catalog: CatalogModel, sites: List<Site>) {
    // Counts sites, not distinct addresses, so two sites sharing one unallowed jar address add 2.
    // For example, 3 jar sites with one allowed address gives 2.
    val pending = sites.count { it.kind == SiteKind.JAR && !catalog.jars.allows(it.jarAddress) }
    // With nothing pending, the composable emits no UI at all.
    if (pending == 0) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Glyph.lock, null, Modifier.size(14.dp), tint = faint)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.jar_import_note, pending), color = muted, style = Type.caption)
    }
}

/** Host of a jar address for display, without "www."; falls back to the address itself. */
fun jarSourceName(address: String): String =
    runCatching { URI(address).host }.getOrNull()
        ?.removePrefix("www.")
        ?.ifEmpty { null } ?: address

/**
 * Consent dialog for the pending jar prompt, showing the plugin setup state
 * and letting the user accept, retry or dismiss.
 */
@Composable
fun JarAcceptDialog(catalog: CatalogModel) {
    // The dialog is composed only while a prompt is pending; when jarPrompt is null, nothing is
    // drawn.
    val prompt = catalog.jarPrompt ?: return
    // Read once per composition so that the effect key, the status branch and the button state all
    // agree on the same setup value.
    val setup = catalog.jarSetup
    // Closes itself once the setup reaches DONE.
    LaunchedEffect(setup) { if (setup == JarSetup.DONE) catalog.dismissJarPrompt() }
    // Back or an outside tap goes through the same dismissJarPrompt as the Cancel button.
    Dialog(onDismissRequest = { catalog.dismissJarPrompt() }) {
        Surface(shape = RoundedCornerShape(22.dp), color = raised, contentColor = paper) {
            // Width is capped at 480dp. Padding comes after verticalScroll, so the padding sits
            // inside the scrolling area and scrolls with the content.
            Column(
                Modifier.widthIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(ember.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Glyph.lock, null, Modifier.size(22.dp), tint = ember) }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.jar_accept_title), style = Type.title)
                    val sources = prompt.sources.joinToString("、") { jarSourceName(it) }
                    Text(
                        stringResource(R.string.jar_accept_lead, prompt.sites, sources),
                        color = muted,
                        style = Type.body,
                    )
                }
                Point(Glyph.lock, R.string.jar_point_isolated, R.string.jar_point_isolated_text)
                Point(Icons.Default.CheckCircle, R.string.jar_point_checked, R.string.jar_point_checked_text)
                Point(Icons.Default.Info, R.string.jar_point_trust, R.string.jar_point_trust_text)

                // PERMISSION and INSTALLING show a spinner, while STOPPED and MANUAL show danger
                // text. Any other state, DONE among them, shows an install note only when the
                // plugin is not yet installed.
                when (setup) {
                    JarSetup.PERMISSION -> Status(stringResource(R.string.jar_setup_permission))
                    JarSetup.INSTALLING -> Status(stringResource(R.string.jar_setup_installing))
                    JarSetup.STOPPED -> Text(stringResource(R.string.jar_setup_stopped), color = danger, style = Type.caption)
                    JarSetup.MANUAL -> Text(stringResource(R.string.plugin_install_hint), color = danger, style = Type.caption)
                    else -> if (!catalog.pluginInstalled) {
                        // Faint caption rather than danger, since this is a notice that accepting
                        // will involve the plugin, not an error.
                        Text(stringResource(R.string.jar_install_note), color = faint, style = Type.caption)
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ catalog.dismissJarPrompt() }) { Text(stringResource(R.string.cancel)) }
                    Spacer(Modifier.width(8.dp))
                    // In STOPPED the primary button retries installPlugin and reads "retry";
                    // otherwise it calls acceptJars. It is disabled during PERMISSION, INSTALLING
                    // and MANUAL, so it is enabled in STOPPED and in every remaining state.
                    Button(
                        onClick = { if (setup == JarSetup.STOPPED) catalog.installPlugin() else catalog.acceptJars() },
                        enabled = setup != JarSetup.PERMISSION && setup != JarSetup.INSTALLING && setup != JarSetup.MANUAL,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = paper, contentColor = ink),
                    ) { Text(stringResource(if (setup == JarSetup.STOPPED) R.string.retry else R.string.jar_accept)) }
                }
            }
        }
    }
}

/**
 * The title and text arguments are string resource ids. The icon is decorative, with a null
 * content description.
 */
@Composable
private fun Point(icon: ImageVector, title: Int, text: Int) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.padding(top = 2.dp).size(18.dp), tint = muted)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(title), color = paper, style = Type.body, fontWeight = FontWeight.SemiBold)
            Text(stringResource(text), color = muted, style = Type.caption)
        }
    }
}

/**
 * Spinner plus caption, used only for the in-progress setup states PERMISSION and INSTALLING.
 */
@Composable
private fun Status(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = ember)
        Spacer(Modifier.width(10.dp))
        Text(text, color = muted, style = Type.caption)
    }
}

/** Lists the jar sources with a switch to allow or revoke each one. */
@Composable
fun JarSettings(catalog: CatalogModel) {
    // Each group destructures into a jar address and the sites that use it, giving one row per
    // address.
    val groups = catalog.jarSites()
    Text(stringResource(R.string.jar_sites), style = Type.title)
    Text(stringResource(R.string.jar_sources_hint), color = muted, style = Type.body)

    // Offers a plugin update when jars are allowed and the installer has a newer build.
    val installReady = catalog.jars.allowed.isNotEmpty()
    // All three must hold: at least one address allowed, the plugin installed, and the installer
    // reporting an update.
    if (installReady && catalog.pluginInstalled && catalog.installer.updateAvailable()) {
        TextButton({ catalog.installPlugin() }) { Text(stringResource(R.string.plugin_update)) }
    }
    // Shown when the installed plugin reports itself blocked.
    if (catalog.pluginInstalled && catalog.plugin.blocked) PluginBlocked(catalog)

    // Bounded height so a long list scrolls inside.
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // The allowed state is read per row on each composition, so a revoke or accept shows once
        // the model changes.
        groups.forEach { (address, sites) ->
            val allowed = catalog.jars.allows(address)
            // Tapping the row or the switch revokes an allowed source or asks
            // consent for its sites.
            val toggle = { if (allowed) catalog.revokeJar(address) else catalog.askJars(sites) }
            // The whole row runs the same toggle as the switch. The clip comes before clickable so
            // the ripple keeps the rounded corners.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = toggle)
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width left over by the switch, keeping the
                // switch at the end; both texts ellipsize to one line.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        jarSourceName(address),
                        color = paper,
                        style = Type.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        stringResource(
                            R.string.jar_meta,
                            address.substringAfterLast('/'),
                            sites.size,
                            sites.take(3).joinToString("、") { it.name },
                        ),
                        color = muted,
                        style = Type.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The new checked value is ignored and toggle runs instead. The switch therefore
                // shows the model's allowed state, which changes only if the model does.
                Switch(allowed, onCheckedChange = { toggle() })
            }
        }
    }
}

/**
 * Notice shown when the installed plugin is blocked, with a shortcut to the
 * plugin's app details settings and a second action run in the background.
 */
@Composable
private fun PluginBlocked(model: CatalogModel) {
    // Context used to launch the system app details screen for SpiderPlugin.PACKAGE.
    val ctx = LocalContext.current
    // The scope is bound to this composable, so leaving composition cancels a running retry at its
    // next suspension point.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(danger.copy(alpha = 0.10f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.plugin_blocked_title), color = paper, style = Type.body, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.plugin_blocked_hint), color = muted, style = Type.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton({
                // runCatching drops any failure to start the settings screen, for example when no
                // activity handles the intent.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK allows the launch even when the local context is not
                    // an Activity.
                    ctx.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", SpiderPlugin.PACKAGE, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text(stringResource(R.string.plugin_blocked_action)) }
            // retryPlugin runs on the IO dispatcher, keeping its work off the main thread.
            TextButton({ scope.launch(Dispatchers.IO) { retryPlugin(model) } }) {
                Text(stringResource(R.string.plugin_restore_action))
            }
        }
    }
}

/** Small tag marking a jar site. */
@Composable
fun JarTag() {
    // A fixed literal, not a string resource, drawn as a small ember-tinted pill beside the site
    // name.
    Text(
        "jar",
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(ember.copy(alpha = 0.12f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = ember,
        style = Type.caption,
    )
}
