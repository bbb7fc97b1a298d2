/*
 * Checks the JSON-file stores kept in a stores folder under filesDir. Each write is verified by
 * opening a new store on the same folder, so only what reached disk counts. HistoryStore,
 * JsonListStore and MemoryStore share that folder, each using its own file name.
 */
package com.mellelio.android.server

import android.app.Application
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.MemoryStore.Bucket
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Plain Application: the stores only need Robolectric for their logging.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "stores").apply { mkdirs() }
    private val msgs = JsonArray(listOf(JsonPrimitive("m")))
    private fun titles(s: HistoryStore) = s.all().map { (it["title"] as JsonPrimitive).content }

    @Test
    fun historyPersistsReplacesByIdCapsAndSurvivesABadFile() {
        val h = HistoryStore(dir)
        // add returns true only when an entry with that id already existed and was replaced.
        assertFalse(h.add(5, "a", msgs))
        h.add(null, "b", msgs)
        assertTrue(h.add(5, "a2", msgs))
        // Entries are kept newest first, and a replaced entry keeps its place, so the order is b,
        // then a2.
        assertEquals(listOf("b", "a2"), titles(HistoryStore(dir)))
        h.deleteByIds(setOf("5"))
        // After 200 more adds the store holds exactly 200 entries, newest first, so b is dropped.
        for (i in 1..200) h.add(1000L + i, "t$i", msgs)
        val again = titles(HistoryStore(dir))
        assertEquals(listOf(200, "t200", "t1"), listOf(again.size, again.first(), again.last()))
        // An unparsable file reads as empty, and the next add overwrites it.
        File(dir, "history.json").writeText("{not json")
        val broken = HistoryStore(dir)
        assertEquals(0, broken.all().size)
        broken.add(null, "c", msgs)
        assertEquals(listOf("c"), titles(HistoryStore(dir)))
    }

    @Test
    fun jsonListPersistsAndSkipsWhatItCannotRead() {
        val s = JsonListStore(dir, "list.json")
        s.mutate { it.add(buildJsonObject { put("id", "1") }) }
        s.replaceAll(s.all() + buildJsonObject { put("id", "2") })
        assertEquals(2, JsonListStore(dir, "list.json").size())
        // Array elements that are not objects are skipped. A top-level object instead of an array
        // yields no entries at all.
        File(dir, "list.json").writeText("""[1, {"id":"x"}, "s"]""")
        assertEquals(1, JsonListStore(dir, "list.json").size())
        File(dir, "list.json").writeText("""{"id":"x"}""")
        assertEquals(0, JsonListStore(dir, "list.json").size())
    }

    @Test
    fun memoryRendersParsesBucketsAndRemoves() {
        val text = MemoryStore.render(listOf("a", "- b"))
        assertEquals("${MemoryStore.HEADER}\n\n- a\n- b\n", text)
        // parseEntries keeps only dash lines that have content and strips the marker. render adds
        // the marker only where it is missing.
        assertEquals(listOf("a", "b"), MemoryStore.parseEntries(text + "\nnot an entry\n-   \n"))
        // splitTag finds a bracketed tag after a leading date and moves it out of the text. A
        // second date is not a tag, so null comes back with the text unchanged.
        assertEquals("习惯" to "[2024-01-02] 早起", MemoryStore.splitTag("[2024-01-02] [习惯] 早起"))
        assertEquals(null to "[2024-01-02] [2024-01-03] x", MemoryStore.splitTag("[2024-01-02] [2024-01-03] x"))
        assertEquals(Bucket.HABIT, MemoryStore.bucketOf("[偏好] 咖啡"))
        assertEquals(Bucket.APP, MemoryStore.bucketOf("[2024-1-2] [软件] 微信"))
        // Bucket tags match by their exact text, so [APP] is not taken for [软件] and falls to NOTE.
        assertEquals(Bucket.NOTE, MemoryStore.bucketOf("[APP] 微信"))
        val m = MemoryStore(dir)
        m.replaceAll(listOf("Likes Tea", "likes coffee", "早起"))
        assertEquals(0, m.remove(" "))
        // remove matches case-insensitively as a substring and returns how many entries went. A
        // blank query removes nothing.
        assertEquals(2, m.remove("LIKES"))
        assertEquals(listOf("早起"), MemoryStore(dir).entries())
    }
}
