package dev.melvito.player

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share editor's connect step (testAndSaveShare) against samba and WebDAV of stubs/up. */
@RunWith(RobolectricTestRunner::class)
class ShareEditTest {
    @Test fun wrongPasswordRefusedRightOneSaved() = runBlocking {
        val catalog = CatalogModel(ApplicationProvider.getApplicationContext<Application>())
        val busy = mutableStateOf(true)
        val error = mutableStateOf<Int?>(null)
        var closed = false
        val dav = Share("edit0", ShareKind.WEBDAV, "Dav", "http://198.51.100.2:8080/", "dav", "wrong")
        testAndSaveShare(catalog, dav, { closed = true }, busy, error)
        assertEquals(R.string.share_auth_failed, error.value)
        val smb = Share("edit1", ShareKind.SMB, "Private", "smb://198.51.100.2/private", "melvito", "wrong")
        error.value = null
        testAndSaveShare(catalog, smb, { closed = true }, busy, error)
        assertEquals(R.string.share_auth_failed, error.value)
        assertFalse(closed || catalog.shares.all.any { it.id == "edit1" })
        val good = smb.copy(password = "stubpass")
        testAndSaveShare(catalog, good, { closed = true }, busy, error)
        assertTrue(closed && good in catalog.shares.all && !busy.value)
        catalog.shares.remove(good)
    }
}
