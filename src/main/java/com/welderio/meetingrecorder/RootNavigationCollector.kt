/*
 * Each Unit emitted into this collector sends the app to the login route with the whole back stack
 * cleared.
 */
package com.welderio.meetingrecorder

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

internal class RootNavigationCollector(private val navController: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navController.navigate("login") {
            // Clear the whole back stack before showing login.
            popUpTo(0) { inclusive = true }
        }
    }
}
