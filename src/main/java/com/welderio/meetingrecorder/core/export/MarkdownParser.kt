/*
 * Turns Markdown text into a flat list of typed blocks. It scans the lines once and picks each
 * block's kind by trying tests in a fixed order: fenced code, heading, divider, quote, table,
 * bullet, ordered item, and finally paragraph. Quote and paragraph blocks also get inline spans
 * from parseInline, which splits text into plain, bold, italic and code runs. The paragraph loop
 * uses the same isDivider and isTableRow helpers to decide where a paragraph stops, so block
 * detection and paragraph ending stay in step.
 */
package com.welderio.meetingrecorder.core.export

/**
 * Dead-simple Markdown parser for common structures:
 * headings (# ## ###), paragraphs, bullet/ordered lists, **bold**, *italic*,
 * `code`, blockquotes, code blocks ( ``` ), tables, and dividers.
 *
 * Returns a list of typed blocks.
 */
object MarkdownParser {

    /**
     * Which fields matter depends on kind: level only for HEADING, index only for ORDERED, lines
     * for CODE, rows for TABLE, and spans for QUOTE and PARAGRAPH; the rest keep their defaults.
     */
    data class Block(
        val kind: BlockKind,
        val text: String,
        val level: Int = 0,       // heading depth
        val index: Int = 0,       // ordered list number
        val lines: List<String> = emptyList(),
        val rows: List<List<String>> = emptyList(),
        val spans: List<InlineSpan> = emptyList()
    )

    enum class BlockKind {
        HEADING, PARAGRAPH, BULLET, ORDERED, CODE, QUOTE, DIVIDER, TABLE
    }

    data class InlineSpan(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false
    )

    fun parse(markdown: String): List<Block> {
        val blocks = mutableListOf<Block>()
        /**
         * Normalizing CRLF first keeps a trailing carriage return out of code-block lines, which
         * are stored untrimmed.
         */
        val rawLines = markdown.replace("\r\n", "\n").split("\n")
        var i = 0
        while (i < rawLines.size) {
            val line = rawLines[i].trim()

            // Blank line — skip
            if (line.isEmpty()) { i++; continue }

            // Code block
            if (line.startsWith("```")) {
                val codeLines = mutableListOf<String>()
                i++
                while (i < rawLines.size && !rawLines[i].trim().startsWith("```")) {
                    codeLines.add(rawLines[i])
                    i++
                }
                i++ // skip closing ```
                blocks.add(Block(BlockKind.CODE, codeLines.joinToString("\n"), lines = codeLines))
                continue
            }

            // Heading
            if (line.matches(Regex("^#{1,6}\\s+.+"))) {
                // For "### Notes", depth is 3 and the text becomes "Notes".
                val depth = line.takeWhile { it == '#' }.length
                blocks.add(Block(
                    BlockKind.HEADING,
                    line.drop(depth).trim(),
                    level = depth
                ))
                i++
                continue
            }

            // Divider
            if (isDivider(line)) {
                blocks.add(Block(BlockKind.DIVIDER, "———"))
                i++
                continue
            }

            // Blockquote
            if (line.startsWith(">")) {
                val quoteLines = mutableListOf<String>()
                // Consecutive ">" lines merge into one QUOTE block, so "> a" followed by "> b"
                // gives the text "a b".
                while (i < rawLines.size && rawLines[i].trim().startsWith(">")) {
                    quoteLines.add(rawLines[i].trim().removePrefix(">").trim())
                    i++
                }
                blocks.add(Block(BlockKind.QUOTE, quoteLines.joinToString(" "), spans = parseInline(quoteLines.joinToString(" "))))
                continue
            }

            // Table
            if (isTableRow(line)) {
                val tableRows = mutableListOf<List<String>>()
                while (i < rawLines.size && isTableRow(rawLines[i].trim())) {
                    // Empty cells are filtered out, so "| a | | b |" yields ["a", "b"] and later
                    // cells shift left.
                    val cells = rawLines[i].trim().split('|').map { it.trim() }.filter { it.isNotEmpty() }
                    // Skip separator rows like |---|---|
                    if (cells.all { it.matches(Regex("^:?-{2,}:?$")) }) { i++; continue }
                    tableRows.add(cells)
                    i++
                }
                // The text joins each row's list form, for example "[a, b] | [c, d]".
                blocks.add(Block(BlockKind.TABLE, tableRows.joinToString(" | "), rows = tableRows))
                continue
            }

            // Bullet list
            if (line.matches(Regex("^[-*+]\\s+.+"))) {
                // Dropping two characters removes the marker and one space; trim removes any
                // further spaces.
                blocks.add(Block(BlockKind.BULLET, line.substring(2).trim()))
                i++
                continue
            }

            // Ordered list
            if (line.matches(Regex("^\\d+[.)]\\s+.+"))) {
                // "12) Item" gives index 12 and text "Item": digits are dropped and then one "."
                // or ")". A digit run too long for Int makes the index fall back to 1.
                val num = line.takeWhile { it.isDigit() }.toIntOrNull() ?: 1
                blocks.add(Block(BlockKind.ORDERED, line.dropWhile { it.isDigit() }.drop(1).trim(), index = num))
                i++
                continue
            }

            // Paragraph — collect consecutive non-empty lines until a blank line or new block start
            val paraLines = mutableListOf(line)
            i++
            while (i < rawLines.size) {
                val next = rawLines[i].trim()
                // Any line starting with "#" stops the paragraph, even one that is not a valid
                // heading; that line then starts the next block on the following pass.
                if (next.isEmpty() || next.startsWith("```") || next.startsWith(">") ||
                    next.startsWith("#") || next.matches(Regex("^[-*+]\\s+.+")) ||
                    next.matches(Regex("^\\d+[.)]\\s+.+")) || isTableRow(next) || isDivider(next)) break
                paraLines.add(next)
                i++
            }
            blocks.add(Block(BlockKind.PARAGRAPH, paraLines.joinToString(" ")))
            // Attach spans
            val last = blocks.removeLast()
            blocks.add(last.copy(spans = parseInline(last.text)))
        }
        return blocks
    }

    // ── Inline spans ────────────────────────────────────

    fun parseInline(text: String): List<InlineSpan> {
        val spans = mutableListOf<InlineSpan>()
        var remaining = text
        // At a given position "**" is tried before "*", so "**x**" is read as bold. The lazy
        // quantifiers end each run at the nearest closing marker.
        val pattern = Regex("(\\*\\*(.+?)\\*\\*|\\*(.+?)\\*|`(.+?)`)")
        while (remaining.isNotEmpty()) {
            val match = pattern.find(remaining)
            if (match == null) {
                spans.add(InlineSpan(remaining))
                break
            }
            if (match.range.first > 0) {
                spans.add(InlineSpan(remaining.substring(0, match.range.first)))
            }
            val bold = match.groupValues[2]
            val italic = match.groupValues[3]
            val code = match.groupValues[4]
            when {
                bold.isNotEmpty()   -> spans.add(InlineSpan(bold, bold = true))
                italic.isNotEmpty() -> spans.add(InlineSpan(italic, italic = true))
                code.isNotEmpty()   -> spans.add(InlineSpan(code, code = true))
            }
            // For "a **b** c" this gives plain "a ", bold "b", then plain " c".
            remaining = remaining.substring(match.range.last + 1)
        }
        // Empty input yields one empty plain span, so callers always get at least one span.
        if (spans.isEmpty()) spans.add(InlineSpan(""))
        return spans
    }

    // ── Helpers ──────────────────────────────────────────

    private fun isDivider(line: String): Boolean {
        return line.matches(Regex("(-{3,}|\\*{3,})"))
    }

    private fun isTableRow(line: String): Boolean {
        // The length check stops a lone "|" from counting as both the start and the end of a row.
        return line.startsWith("|") && line.endsWith("|") && line.length >= 2
    }
}
