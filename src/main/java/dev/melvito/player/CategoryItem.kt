package dev.melvito.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.melvito.vod.Category

/**
 * One category segment. The selected segment is drawn as a droplet on the pill shape;
 * tapping an unselected segment picks that category, tapping the selected one returns to the full list.
 */
class CategoryItem(
    private val items: List<Category>,
    private val current: String?,
    private val inBar: Boolean,
    private val catalog: CatalogModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val on = c.id == current
        val shape = RoundedCornerShape(50)
        // Clipping comes before the droplet so the selected fill stays inside the pill. The bar
        // variant is 34dp tall, the others 32dp.
        val m = Modifier.height(if (inBar) 34.dp else 32.dp).clip(shape)
            .then(if (on) Modifier.droplet(shape) else Modifier)
        // Rebuilt only when on, catalog or c change, so the click lambda keeps its identity across
        // recompositions. Tapping the already selected segment clears the category (id "").
        val select = remember(on, catalog, c) {
            { catalog.pickCategory(if (on) "" else c.id) }
        }
        Box(
            m.selectable(selected = on, role = Role.Tab, onClick = select)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text(c.name, color = if (on) paper else paper.copy(0.7f), fontSize = 13.sp, fontWeight = if (on) FontWeight.ExtraBold else FontWeight.Bold, maxLines = 1) }
    }
}
