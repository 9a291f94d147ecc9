package dev.melvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind

// Draws one selectable site row with its check box, name, badges and metadata line.
@Composable
private fun SiteCheckRow(
    model: CatalogModel,
    site: Site,
    checked: Boolean,
    isNew: Boolean,
    onClick: () -> Unit,
) {
    val editor = model.editor
    val health = model.health[site]
    val failing = model.health.failing(site)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = !editor.saving, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so the box takes no taps of its own; the row's clickable handles
        // every toggle, so it is also disabled while the editor is saving.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(checkedColor = ember, checkmarkColor = onEmber),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the leftover width and ellipsizes, so the badges that follow keep
                // their full size on one line.
                Text(site.name, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (isNew) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.new_badge),
                        style = Type.caption,
                        color = ember,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(ember.copy(alpha = 0.16f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
                if (site.kind == SiteKind.JAR) {
                    Spacer(Modifier.width(6.dp))
                    JarTag()
                }
            }
            val pinned = model.health.isPinned(site)
            // Pinned wins over failing. The failing text needs a health entry for its reason, so a
            // failing site with no entry gets an empty status.
            val status = when {
                pinned -> stringResource(R.string.site_pinned)
                failing && health != null -> "${stringResource(R.string.site_failing)}·${reasonText(health.reason)}"
                else -> ""
            }
            // CMS sites get an empty engine label; every other kind shows the engine string.
            val engine = if (site.kind == SiteKind.CMS) "" else stringResource(R.string.site_engine)
            // The danger colour follows failing alone, so it applies even when the status text is
            // empty.
            Text(
                meta(
                    stringResource(if (site.searchable) R.string.site_search else R.string.site_browse),
                    engine,
                    host(site),
                    status,
                ),
                style = Type.caption,
                color = if (failing) danger.copy(alpha = 0.85f) else muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
