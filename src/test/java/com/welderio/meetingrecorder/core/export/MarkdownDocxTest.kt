/*
 * Parses a sample markdown that covers every block kind with MarkdownParser, and exports it with
 * DocxExporter. The first test pins the block kinds, heading levels, inline spans and each block's
 * text, lines and rows. The second test reads the docx back as a zip and parses word/document.xml
 * with a namespace-aware DOM parser. It then checks that the texts survive in w:t runs and that
 * exactly one table and one w:b element appear.
 */
package com.welderio.meetingrecorder.core.export

import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.BULLET
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.CODE
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.DIVIDER
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.HEADING
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.ORDERED
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.PARAGRAPH
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.QUOTE
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind.TABLE
import com.welderio.meetingrecorder.core.export.MarkdownParser.InlineSpan
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownDocxTest {
    /**
     * trimIndent strips the common indent, so blocks start at column 0 while the code line keeps
     * its two extra spaces.
     */
    private val markdown = """
        # 会议纪要
        ## 议题
        正文 **要点** 与 *补充* 和 `code`
        第二行
        - 条目一
        2. 第二项
        > 引用
        > 续行
        ```
          val x = 1
        ```
        | 人 | 事 |
        |---|---|
        | 张三 | 跟进 |
        ---
        A & B <c>
    """.trimIndent()

    @Test fun parserGivesEachBlockKindAndInlineSpans() {
        val blocks = MarkdownParser.parse(markdown)
        // The two body lines join into one PARAGRAPH and the two quote lines into one QUOTE. The
        // "---" after the table is a DIVIDER.
        assertEquals(listOf(HEADING, HEADING, PARAGRAPH, BULLET, ORDERED, QUOTE, CODE, TABLE, DIVIDER, PARAGRAPH), blocks.map { it.kind })
        assertEquals(listOf(1, 2), blocks.take(2).map { it.level })
        assertEquals(
            listOf(
                InlineSpan("正文 "), InlineSpan("要点", bold = true), InlineSpan(" 与 "), InlineSpan("补充", italic = true),
                InlineSpan(" 和 "), InlineSpan("code", code = true), InlineSpan(" 第二行"),
            ),
            blocks[2].spans,
        )
        assertEquals("条目一", blocks[3].text)
        // The ordered item keeps its written number 2 rather than being renumbered from 1.
        assertEquals(2 to "第二项", blocks[4].index to blocks[4].text)
        assertEquals("引用 续行", blocks[5].text)
        assertEquals(listOf("  val x = 1"), blocks[6].lines)
        assertEquals(listOf(listOf("人", "事"), listOf("张三", "跟进")), blocks[7].rows)
        // A single * with no closing partner stays plain text instead of starting italics.
        assertEquals(listOf(InlineSpan("2*3 = 6")), MarkdownParser.parseInline("2*3 = 6"))
    }

    @Test fun docxIsAZipWhoseDocumentXmlHoldsTheMarkdownText() {
        // Each entry's bytes are read while the stream is positioned on it; generateSequence stops
        // when nextEntry returns null.
        val parts = ZipInputStream(DocxExporter.make(markdown, "周会").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        assertTrue(parts.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml")))
        val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(parts.getValue("word/document.xml").inputStream())
        val runs = document.getElementsByTagNameNS(w, "t")
        val text = (0 until runs.length).joinToString("|") { runs.item(it).textContent }
        // "周会" is the title passed to make. "A & B <c>" shows &, < and > surviving XML escaping as
        // textContent, and "2. " shows the ordered number written as text.
        listOf("周会", "会议纪要", "要点", "条目一", "2. ", "第二项", "引用 续行", "  val x = 1", "张三", "A & B <c>")
            .forEach { assertTrue("$it in $text", it in text) }
        assertEquals(1, document.getElementsByTagNameNS(w, "tbl").length)
        // Exactly one w:b element, matching the single bold span.
        assertEquals(1, document.getElementsByTagNameNS(w, "b").length)
    }
}
