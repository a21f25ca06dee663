/*
 * Chooses between the setup wizard and the main tabbed screen, inside a Material colour scheme
 * taken from the activity's uiTheme. The choice rests on activity.setupCompleted, which the
 * wizard's Finish sets and a lifecycle observer re-reads from AppPrefs on every resume. MainTabs
 * shows a top bar with a Help toggle, a bottom bar over MainTab, and one scrolling column holding
 * either Help or the selected tab. SetupWizard walks SetupStep in declaration order.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun TripLoggerApp(activity: MainActivity) {
    // Delegated to the activity's state, so both the resume check and Finish write the value the
    // activity holds, and each write recomposes the choice below.
    var setupCompleted by activity.setupCompleted
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a different owner disposes this effect and registers a
    // fresh observer.
    DisposableEffect(lifecycleOwner) {
        // A reset from ResetSetupActivity shows the wizard again when the app comes back.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) setupCompleted = AppPrefs.isSetupCompleted(activity)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // "Light" gives the light scheme and "System" follows the device; any other value, "Dark"
    // included, gives the dark scheme.
    val dark = when (activity.uiTheme.value) {
        "Light" -> false
        "System" -> isSystemInDarkTheme()
        else -> true
    }
    val colors = if (dark) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = colors) {
        Surface(Modifier.fillMaxSize()) {
            if (setupCompleted) {
                MainTabs(activity)
            } else {
                SetupWizard(activity) { setupCompleted = true }
            }
        }
    }
}

@Composable
private fun MainTabs(activity: MainActivity) {
    // Saveable, so the chosen tab and the Help flag survive activity recreation such as a
    // rotation.
    var tab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    var helpOpen by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("TripLogger", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // Help lies over the tabs rather than being one of them. While it is open no item
                // shows as selected, and tapping any item closes it.
                IconButton(onClick = { helpOpen = !helpOpen }) {
                    Icon(TripLoggerIcons.Help, contentDescription = "Help")
                }
            }
        },
        bottomBar = {
            NavigationBar {
                MainTab.entries.forEach { item ->
                    val label = item.name.lowercase().replaceFirstChar { it.uppercase() }
                    NavigationBarItem(
                        selected = tab == item && !helpOpen,
                        onClick = { tab = item; helpOpen = false },
                        icon = {
                            Icon(
                                when (item) {
                                    MainTab.HOME -> TripLoggerIcons.Home
                                    MainTab.TRIPS -> TripLoggerIcons.Trips
                                    MainTab.SETTINGS -> TripLoggerIcons.Settings
                                },
                                contentDescription = null
                            )
                        },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The scroll state is remembered at one place for all tabs and Help, so its offset
            // carries over when switching between them.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (helpOpen) {
                    HelpScreen(activity)
                } else {
                    when (tab) {
                        MainTab.HOME -> HomeTab(activity)
                        MainTab.TRIPS -> TripsTab(activity)
                        MainTab.SETTINGS -> SettingsTab(activity)
                    }
                }
            }
        }
    }
}

@Composable
private fun SetupWizard(activity: MainActivity, onFinished: () -> Unit) {
    var step by rememberSaveable { mutableStateOf(SetupStep.WELCOME) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Numbered from the ordinal: WELCOME has ordinal 0 and shows "Setup 1 of 7".
        Text("Setup ${step.ordinal + 1} of ${SetupStep.entries.size}", style = MaterialTheme.typography.labelLarge)
        // The steps between show a settings section, which carries the same title.
        if (step == SetupStep.WELCOME || step == SetupStep.REVIEW) Text(step.title, style = MaterialTheme.typography.headlineSmall)
        when (step) {
            SetupStep.WELCOME -> Text("Welcome to TripLogger. It records your car journeys from GPS and keeps a mileage log by trip type.")
            SetupStep.TRACKING -> TrackingSection(activity)
            SetupStep.BACKGROUND -> BackgroundSection(activity)
            SetupStep.TRACCAR -> TraccarSection(activity)
            SetupStep.EXPORT -> BackupSection(activity)
            SetupStep.LICENCE -> LicenceSection(activity)
            SetupStep.REVIEW -> Text("Setup is complete. Finish to open TripLogger; every choice can be changed later in Settings.")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (step != SetupStep.WELCOME) {
                // Back appears only after the first step, so ordinal − 1 never drops below zero.
                // Next appears on every step but REVIEW, which keeps ordinal + 1 in range only
                // while REVIEW is the last entry.
                OutlinedButton(onClick = { step = SetupStep.entries[step.ordinal - 1] }) { Text("Back") }
            }
            if (step == SetupStep.REVIEW) {
                // Stored before onFinished, so the resume observer, which re-reads AppPrefs, keeps
                // the tabs afterwards.
                Button(onClick = {
                    AppPrefs.setSetupCompleted(activity, true)
                    onFinished()
                }) { Text("Finish") }
            } else {
                Button(onClick = { step = SetupStep.entries[step.ordinal + 1] }) { Text("Next") }
            }
        }
    }
}
