package com.welderio.meetingrecorder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.welderio.meetingrecorder.core.design.MeetingRecorderTheme
import com.welderio.meetingrecorder.core.network.AppContainer

import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as MeetingRecorderApp).container
        // A stored token that has not expired opens the main tabs; otherwise login comes first.
        val loggedIn = runBlocking { !container.tokenStore.current().isExpired() }
        setContent {
            MeetingRecorderTheme {
                AppNavHost(container, startDestination = if (loggedIn) "main" else "login")
            }
        }
    }
}

@Composable
internal fun AppNavHost(container: AppContainer, startDestination: String) {
    val navController = rememberNavController()
    // A forced logout (AppContainer.call) returns to login with an empty back stack.
    LaunchedEffect(navController) {
        container.logoutEvents.collect(RootNavigationCollector(navController))
    }
    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") { LoginRoute(navController, container) }
        composable("register") { RegisterRoute(navController, container) }
        composable("main") { MainRoute(navController, container) }
        composable("task/{taskNo}") { entry -> TaskDetailRoute(navController, container, entry) }
        composable("membership", content = MembershipDestination(container, navController))
    }
}
