/*
 * Hosts the main tabs and turns their three requests into navigation: opening a task by its
 * number, opening membership, and logging out to the login screen.
 */
package com.welderio.meetingrecorder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.welderio.meetingrecorder.core.network.AppContainer

@Composable
internal fun MainRoute(
    navController: NavHostController,
    container: AppContainer,
) {
    // Each callback is remembered per controller, so recomposition hands MainTabs the same lambda
    // instances while the controller stays the same.
    MainTabs(
        container = container,
        onNavigateToTaskDetail = remember(navController) {
            { taskNo: String -> navController.navigate("task/$taskNo") }
        },
        onNavigateToMembership = remember(navController) {
            { navController.navigate("membership") }
        },
        onLogout = remember(navController) {
            {
                // Clear the whole back stack before returning to login.
                navController.navigate("login") {
                    popUpTo(0) {
                        inclusive = true
                    }
                }
            }
        },
    )
}
