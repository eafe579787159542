package com.welderio.meetingrecorder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import com.welderio.meetingrecorder.core.network.AppContainer

/**
 * The main screen: the three tabs and their bottom bar. tab, showHistory and showLedger live here,
 * saved across tab switches and configuration changes.
 */
@Composable
internal fun MainTabs(
    container: AppContainer,
    onNavigateToTaskDetail: (String) -> Unit,
    onNavigateToMembership: () -> Unit,
    onLogout: () -> Unit,
) {
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val showHistory = rememberSaveable { mutableStateOf(false) }
    val showLedger = rememberSaveable { mutableStateOf(false) }
    val navigationBar = remember(tab) { MainTabsNavigationBar(tab) }
    Scaffold(
        bottomBar = { NavigationBar { with(navigationBar) { invoke() } } },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            MainTabsContent(
                container = container,
                showHistory = showHistory,
                onOpenTask = onNavigateToTaskDetail,
                tab = tab,
                showLedger = showLedger,
                onOpenMembership = onNavigateToMembership,
                onLoggedOut = onLogout,
            )
        }
    }
}
