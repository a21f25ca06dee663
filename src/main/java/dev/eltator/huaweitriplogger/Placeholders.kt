package dev.eltator.huaweitriplogger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun HomeTab(activity: MainActivity) { Text("Home") }
@Composable internal fun TripsTab(activity: MainActivity) { Text("Trips") }
@Composable internal fun SettingsTab(activity: MainActivity) { Text("Settings") }
@Composable internal fun HelpScreen(activity: MainActivity) { Text("Help") }
@Composable internal fun TrackingSection(activity: MainActivity) { Text("Tracking") }
@Composable internal fun BackgroundSection(activity: MainActivity) { Text("Background") }
@Composable internal fun TraccarSection(activity: MainActivity) { Text("Traccar") }
@Composable internal fun BackupSection(activity: MainActivity) { Text("Backup") }
@Composable internal fun LicenceSection(activity: MainActivity) { Text("Licence") }
