/*
 * Fetches a JSON version description over HTTP on the IO dispatcher, parses it into
 * CheckVersionResponseModel and, back on the main thread, decides whether to show an update dialog
 * for the built-in appVersion. Control runs checkWebVersion, checkWebUrl, getForceUpdateData, then
 * checkVersion on Dispatchers.Main. A dialog appears only when status is non-zero and the allowed
 * list is non-empty and lacks appVersion. A non-zero forceLevel gives a dialog whose only button
 * opens the store, while level zero adds a cancel button and is shown once per first allowed
 * version, which SharedPreferences remembers.
 */
package com.valrevia.ntv.utility

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class ForceUpdate(val context: Context) {

    /**
     * Stores the first allowed version whose optional dialog was last shown.
     */
    private val PREF_KEY_FORCE_UPDATE_APP_VERSION = "PREF_KEY_FORCE_UPDATE_APP_VERSION"
    private val FORCE_UPDATE_FILE_NAME = "PREF_KEY_FORCE_UPDATE_APP_VERSION"
    // The system property ntv.update.url points the check at another server.
    private val FORCE_UPDATE_URL = System.getProperty("ntv.update.url", "https://forceupdate.example/forceupdate_app.json")
    val networkCoroutineScope = CoroutineScope(Dispatchers.IO)
    private val mPrefs: SharedPreferences = context.getSharedPreferences(FORCE_UPDATE_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Compared with the server's allowed list, and also the default for the stored shown version.
     */
    val appVersion = 294
    /**
     * When nothing is stored yet this returns appVersion, which cannot equal the first allowed
     * version at that point in checkVersion, so the first optional dialog is always shown.
     */
    fun getShowedAppVersion(): Int {
        return mPrefs.getInt(PREF_KEY_FORCE_UPDATE_APP_VERSION, appVersion)
    }

    fun setShowedAppVersion(appVersion: Int) {
        mPrefs.edit().putInt(PREF_KEY_FORCE_UPDATE_APP_VERSION, appVersion).apply()
    }

    /**
     * Returns at once; the request and any dialog follow asynchronously.
     */
    fun checkWebVersion() {
        networkCoroutineScope.launch {
            checkWebUrl()
        }
    }


    suspend fun checkWebUrl() {
        withContext(Dispatchers.IO) {
            // A failed request, an unreadable answer or a null result ends the check without
            // switching to the main thread.
            val checkVersionResponseModel = runCatching { getForceUpdateData() }.getOrNull() ?: return@withContext
            withContext(Dispatchers.Main) {
                checkVersion(checkVersionResponseModel)
            }
        }
    }


    /**
     * Blocking call, run only inside the IO context of checkWebUrl. It gives null for an
     * unsuccessful status or a missing body, and network or parse errors throw to the caller.
     */
    private fun getForceUpdateData(): CheckVersionResponseModel? {
        var checkVersionResponseModel: CheckVersionResponseModel? = null
        val httpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(FORCE_UPDATE_URL)
            .build()
        val response =
            httpClient.newCall(request).execute()
        // use closes the response, and with it the connection, whatever its status.
        response.use {
            if (response.isSuccessful) {
                response.body?.let {
                    checkVersionResponseModel = Gson().fromJson(
                        it.string(),
                        CheckVersionResponseModel::class.java
                    )
                }

            }
        }
        return checkVersionResponseModel
    }

    fun checkVersion(checkVersionResponseModel: CheckVersionResponseModel?) {
        if (checkVersionResponseModel == null) return
        if (checkVersionResponseModel.status == 0) return
        if (checkVersionResponseModel.allowedVersions.isEmpty()) return
        // With allowed versions [294, 295] this version passes and no dialog is built; with [300]
        // it continues.
        if (checkVersionResponseModel.allowedVersions.contains(appVersion)) return


        val packageName = context.packageName

        val builder = AlertDialog.Builder(context)
        builder.setTitle(checkVersionResponseModel.title)
        // Only forceLevel 0 counts as optional; any other value selects the forced message.
        if (checkVersionResponseModel.forceLevel == 0) {
            builder.setMessage(checkVersionResponseModel.optionalMessage)
        } else {
            builder.setMessage(checkVersionResponseModel.forceMessage)
        }

        // Opens the store app by market link, falling back to the web store page when no app
        // handles that scheme.
        builder.setPositiveButton(checkVersionResponseModel.actionButtonTitle) { _, _ ->
            try {
                ContextCompat.startActivity(
                    context,
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    ),
                    null
                )
            } catch (e: ActivityNotFoundException) {
                ContextCompat.startActivity(
                    context,
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    ), null
                )
            }
        }
        if (checkVersionResponseModel.forceLevel == 0) {

            builder.setNegativeButton(checkVersionResponseModel.cancelButtonTitle) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Back and outside taps cannot close it, so with a non-zero forceLevel the store button is
        // the only way out.
        dialog.setCancelable(false)
        // An optional update is shown only once for each first allowed version
        if (checkVersionResponseModel.forceLevel == 0) {
            // With allowed [300, 301] and a stored 294, 300 is saved and the dialog shows; the
            // next check finds 300 and returns.
            if (getShowedAppVersion() == checkVersionResponseModel.allowedVersions[0]) return
            setShowedAppVersion(checkVersionResponseModel.allowedVersions[0])
        }
        // The dialog appears 2000 milliseconds later on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.show()
        }, 2000)

    }
}
