/*
 * Fetches the categories of one site through the model's io.
 */
package dev.melvito.player

import dev.melvito.vod.Category
import dev.melvito.vod.Site

private class CategoriesLoader(private val model: CatalogModel, private val site: Site) {

  suspend fun run(): List<Category> = model.io.categories(site)
}
