/*
 * Renders the body of a cost-estimate card as a composable lambda over ColumnScope, reading every
 * figure from the EstimateData passed at construction. It ignores the scope it receives and builds
 * its own padded column with a title and four labeled rows.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.models.EstimateData

// 费用预估卡片内容

internal class EstimateCardContent(private val est: EstimateData) : @Composable ((ColumnScope) -> kotlin.Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("费用预估", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Components.LabeledRow("预估转写字数", "${est.estimatedChars} 字")
                // The rate is shown as points per 1000 characters, with the minimum charge in
                // parentheses. These rows only format the given values; no cost is computed here.
                Components.LabeledRow("费率", "${est.pointsRate} 积分 / 1000 字（最低 ${est.minChargePoints} 积分）")
                Components.LabeledRow("预计预扣", "${est.reservePointsEstimate} 积分")
                Components.LabeledRow("当前余额", "${est.balance} 积分")
            }
    }
}
