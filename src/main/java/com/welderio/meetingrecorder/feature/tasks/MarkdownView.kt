package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.welderio.meetingrecorder.core.export.MarkdownParser
import com.welderio.meetingrecorder.core.export.MarkdownParser.BlockKind

/** 以 [MarkdownParser] 的块渲染 Markdown 预览。 */
@Composable
fun MarkdownView(markdown: String) {
    val blocks = remember(markdown) { MarkdownParser.parse(markdown) }
    Column(Modifier.fillMaxWidth()) {
        blocks.forEach { block ->
            val mod = Modifier.padding(vertical = 3.dp)
            when (block.kind) {
                BlockKind.HEADING -> Text(
                    inline(MarkdownParser.parseInline(block.text)),
                    style = when (block.level) {
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                    },
                    modifier = mod,
                )
                BlockKind.PARAGRAPH -> Text(inline(block.spans), modifier = mod)
                BlockKind.BULLET -> Row(mod) {
                    Text("•", Modifier.width(18.dp))
                    Text(inline(MarkdownParser.parseInline(block.text)))
                }
                BlockKind.ORDERED -> Row(mod) {
                    Text("${block.index}.", Modifier.width(24.dp))
                    Text(inline(MarkdownParser.parseInline(block.text)))
                }
                BlockKind.QUOTE -> Text(
                    inline(block.spans),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    modifier = mod.padding(start = 12.dp),
                )
                BlockKind.CODE -> Text(
                    block.text,
                    fontFamily = FontFamily.Monospace,
                    modifier = mod.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f), RoundedCornerShape(6.dp))
                        .padding(8.dp),
                )
                BlockKind.DIVIDER -> HorizontalDivider(mod)
                BlockKind.TABLE -> Column(mod.border(1.dp, MaterialTheme.colorScheme.outline)) {
                    block.rows.forEachIndexed { r, row ->
                        Row {
                            row.forEach { cell ->
                                Text(
                                    inline(MarkdownParser.parseInline(cell)),
                                    fontWeight = if (r == 0) FontWeight.SemiBold else null,
                                    modifier = Modifier.weight(1f).padding(6.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun inline(spans: List<MarkdownParser.InlineSpan>): AnnotatedString = buildAnnotatedString {
    spans.forEach { span ->
        withStyle(
            SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                fontFamily = if (span.code) FontFamily.Monospace else null,
            ),
        ) { append(span.text) }
    }
}
