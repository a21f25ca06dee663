/*
 * Asks LicenceClient to start a Pro trial on the IO dispatcher and hands its TrialResult back
 * unchanged.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import dev.eltator.huaweitriplogger.LicenceClient.TrialResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestProTrial(context: Context): TrialResult =
    withContext(Dispatchers.IO) { LicenceClient.startProTrial(context) }
