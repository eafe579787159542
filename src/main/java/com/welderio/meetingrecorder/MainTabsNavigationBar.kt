/*
 * Draws three navigation bar items tied to one shared MutableIntState that holds the selected tab
 * index. A click writes that item's index into the state. Each item reads the index while
 * composing, so every item recomposes whenever the index changes, whoever changes it.
 */
package com.welderio.meetingrecorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

// Navigation bar content of the main screen; each item selects one of the three tabs.
internal class MainTabsNavigationBar(
    private val tab: MutableIntState,
) {
    /**
     * Must run with a RowScope receiver, such as a NavigationBar content lambda, because
     * NavigationBarItem is a RowScope extension.
     */
    @Composable
    operator fun RowScope.invoke() {
        // remember(tab) keeps one click lambda across recompositions until a different state
        // object is passed. An index outside 0..2 leaves no item selected.
        NavigationBarItem(
            selected = tab.intValue == 0,
            onClick = remember(tab) { { tab.intValue = 0 } },
            icon = {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mic_black_24dp),
                    contentDescription = "",
                )
            },
            label = { Text("meetings") },
        )
        // Index 1 selects the categories tab.
        NavigationBarItem(
            selected = tab.intValue == 1,
            onClick = remember(tab) { { tab.intValue = 1 } },
            icon = {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_folder_24px),
                    contentDescription = "",
                )
            },
            label = { Text("categories") },
        )
        // Index 2 selects the settings tab.
        NavigationBarItem(
            selected = tab.intValue == 2,
            onClick = remember(tab) { { tab.intValue = 2 } },
            icon = {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_settings_24px),
                    contentDescription = "",
                )
            },
            label = { Text("settings") },
        )
    }
}
