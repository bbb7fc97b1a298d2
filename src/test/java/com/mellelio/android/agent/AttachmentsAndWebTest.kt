/*
 * Pins down the text parsing of Attachments, AttachmentPlanner and WebTools with fixed inputs and
 * exact expected outputs.
 */
package com.mellelio.android.agent

import java.io.File
import org.junit.Assert.*
import org.junit.Test

class AttachmentsAndWebTest {
    @Test
    fun attachmentsFindExistingPathsInFullWidthParens() {
        val real = File.createTempFile("shot", ".PNG").apply { deleteOnExit() }
        // Only the real temp file counts. Half-width parentheses, a path containing a newline, and
        // a path that does not exist are all skipped. The second mention of the same path is not
        // listed again.
        val text = "看（${real.path}）和（/nope.png）(/half.png)（/a\nb.png）（${real.path}）"
        assertEquals(listOf(real.path), Attachments.pathsIn(text))
        val exists = { p: String -> p != "/gone.jpg" }
        // An injected exists check takes the place of the disk, so /gone.jpg is dropped. Extension
        // case does not matter, as .JPEG and .HEIC show.
        assertEquals(listOf("/a.txt", "/b.JPEG"), Attachments.pathsIn("（/a.txt）（/gone.jpg）（/b.JPEG）", exists))
        assertEquals(listOf("/b.JPEG"), Attachments.imagePathsIn("（/a.txt）（/b.JPEG）", exists))
        assertEquals("image/heic", Attachments.mimeOf("x.HEIC"))
        assertNull(Attachments.mimeOf("x.txt"))
    }

    @Test
    fun plannerKeepsTheNewestImagesInConversationOrder() {
        val all = { _: String -> true }
        val texts = listOf("（/1.png）", "（/2.png）（/3.png）（/n.txt）", "（/1.png）")
        // /1.png is mentioned first and last. It is placed by its newest mention, after /2.png and
        // /3.png, and /n.txt is left out because it is not an image.
        assertEquals(listOf("/2.png", "/3.png", "/1.png"), AttachmentPlanner.plan(texts, exists = all))
        // max = 2 keeps the two newest images, still in conversation order.
        assertEquals(listOf("/3.png", "/1.png"), AttachmentPlanner.plan(texts, max = 2, exists = all))
        assertEquals(emptyList<String>(), AttachmentPlanner.plan(texts, max = 0, exists = all))
    }

    @Test
    fun webResultsAndPagesBecomeCompactText() {
        val xml = "<rss><item><link>x</link></item>" +
            "<item><title>A &amp; B</title><link> https://a </link><description><![CDATA[<b>hi</b>]]></description></item>" +
            "<item><title lang=\"zh\">C</title></item><item><title>D</title></item></rss>"
        // The first item has no title and is skipped. Entities are decoded, the link is trimmed,
        // CDATA text is kept as-is, and the limit of 2 stops before D.
        assertEquals("1. A & B\n   https://a\n   <b>hi</b>\n\n2. C", WebTools.parseBingRss(xml, 2))

        assertTrue(WebTools.parseSearchResults("<html>", 5).startsWith("ERROR: 搜索接口返回的不是 JSON"))
        assertTrue(WebTools.parseSearchResults("""{"data":[]}""", 5).startsWith("ERROR: 搜索接口没有返回 results"))
        assertEquals("ERROR: 搜索没有结果", WebTools.parseSearchResults("""{"results":[{"summary":"s"},3]}""", 5))
        // The blank summary is omitted, the content's whitespace collapses to "a b", and the limit
        // of 2 cuts T3.
        val raw = """{"results":[{"title":"T","url":"u","summary":" ","snippet":"sn","content":"a\n\n b"},{"title":"T2"},{"title":"T3"}]}"""
        assertEquals("1. T\n   u\n   sn\n   a b\n\n2. T2", WebTools.parseSearchResults(raw, 2))

        val html = "<html><head><style>p{}</style><script>var x=1</script></head><body><!-- c -->" +
            "<h1>标题</h1><p>a&nbsp;&nbsp; b<br>c &#20320;&#x597d;</p><ul><li>one</li></ul>" +
            "<table><tr><td>x</td><td>y</td></tr></table></body></html>"
        // Style, script and comments vanish. Runs of &nbsp; collapse to one space, and decimal and
        // hex entities decode. br gives a line break, li gets "- ", and table cells are joined
        // with a space.
        assertEquals("标题\na b\nc 你好\n\n- one\nx y", WebTools.htmlToText(html))
    }
}
