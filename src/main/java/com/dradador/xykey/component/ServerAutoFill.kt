/*
 * Recognises username and password text fields for an Android autofill service and hands both
 * filling and saving to ActivityAutofillAuth. A fill request scans the latest screen's view tree
 * and returns a response with no data, only an authentication row whose pending intent carries the
 * matched field ids. The same ids are registered for saving, so a later onSaveRequest reads their
 * text from the new structure and starts the activity in save mode. Requests from this app's own
 * package get empty answers.
 */
package com.dradador.xykey.component

import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import com.dradador.xykey.activity.ActivityAutofillAuth

@TargetApi(Build.VERSION_CODES.O)
class ServerAutoFill: AutofillService() {

    // Keys text fields by their hint text, or by their first autofill hint when no hint text is set
    private fun collectIds(map: Map<String, AutofillId>, node: ViewNode): Map<String, AutofillId> {
        var newMap = map
        if (node.autofillType == View.AUTOFILL_TYPE_TEXT) {
            var key = ""
            if (node.hint != null) {
                node.hint?.run {
                    // The password pattern is tested first, so a hint such as "Email or password"
                    // becomes "password".
                    key = when {
                        Regex("(?i)^.*(密码|password)+.*$").matches(this)-> "password"
                        Regex("(?i)^.*(账号|用户名|手机号|邮箱|account|username|phone|email|qq)+.*$").matches(this)-> "username"
                        else-> ""
                    }
                }
                // An empty key means neither pattern matched, and the field is skipped. A field
                // that has hint text never falls back to its autofill hints.
                if (key != "") {
                    node.autofillId?.run {
                        // The first field found for a key wins, and later ones are ignored.
                        if (!newMap.containsKey(key)) {
                            newMap = newMap + (key to this)
                        }
                    }
                }
            }
            else {
                getHintKey(node)?.run key@{
                    node.autofillId?.run {
                        if (!newMap.containsKey(this@key)) {
                            newMap = newMap + (this@key to this)
                        }
                    }
                }
            }
        }

        // Children are visited after their parent, in index order, so the walk is depth-first
        // pre-order and earlier fields take precedence.
        for (i in 0 until node.childCount) {
            newMap = collectIds(newMap, node.getChildAt(i))
        }
        return newMap
    }

    /**
     * Uses the same matching as collectIds but records current values. A node without an autofill
     * value is skipped, so a later field with the same key can take that slot.
     */
    private fun collectValues(map: Map<String, AutofillValue>, node: ViewNode): Map<String, AutofillValue> {
        var newMap = map
        if (node.autofillType == View.AUTOFILL_TYPE_TEXT) {
            var key = ""
            if (node.hint != null) {
                node.hint?.run {
                    if (Regex("(?i)^.*(密码|password)+.*$").matches(this)) {
                        key = "password"
                    }
                    else if (Regex("(?i)^.*(账号|用户名|手机号|邮箱|account|username|phone|email|qq)+.*$").matches(this)) {
                        key = "username"
                    }
                }
                if (key != "") {
                    node.autofillValue?.run {
                        if (!newMap.containsKey(key)) {
                            newMap = newMap + (key to this)
                        }
                    }
                }
            }
            else {
                getHintKey(node)?.run key@{
                    node.autofillValue?.run {
                        if (!newMap.containsKey(this@key)) {
                            newMap = newMap + (this@key to this)
                        }
                    }
                }
            }
        }

        for (i in 0 until node.childCount) {
            newMap = collectValues(newMap, node.getChildAt(i))
        }
        return newMap
    }

    private fun collectValuesFromStructure(structure: AssistStructure): Map<String, AutofillValue> {
        var map: Map<String, AutofillValue> = mapOf()
        // Windows share one map in index order, so a key found in an earlier window is kept.
        for (i in 0 until structure.windowNodeCount) {
            map = collectValues(map, structure.getWindowNodeAt(i).rootViewNode)
        }
        return map
    }

    private fun collectIdsFromStructure(structure: AssistStructure): Map<String, AutofillId> {
        var map: Map<String, AutofillId> = mapOf()
        for (i in 0 until structure.windowNodeCount) {
            map = collectIds(map, structure.getWindowNodeAt(i).rootViewNode)
        }
        return map
    }

    private fun getHintKey(node: ViewNode): String? {
        val hints = node.autofillHints ?: return null
        // Lowercasing turns platform hints like "emailAddress" into "emailaddress", the form
        // onSaveRequest looks for.
        return hints[0].toLowerCase()
    }

    private fun getFillStructure(request: FillRequest): AssistStructure {
        val fillContexts = request.fillContexts
        // Only the last context, the most recent screen state, is examined; earlier contexts are
        // ignored.
        return fillContexts[fillContexts.size - 1].structure
    }

    private fun getSaveStructure(request: SaveRequest): AssistStructure {
        val fillContexts = request.fillContexts
        return fillContexts[fillContexts.size - 1].structure
    }

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        val structure = getFillStructure(request)
        val packageName = structure.activityComponent.packageName
        // Never fill this app's own screens: the request is answered with no suggestions
        if (packageName == applicationContext.packageName) {
            callback.onSuccess(null)
            return
        }
        // Cancellation is only logged, so the scan below still runs to completion.
        cancellationSignal.setOnCancelListener(CancelListener)
        var fillResponse: FillResponse? = null
        val idsMap = collectIdsFromStructure(structure)
        // With no matched fields the response stays null, which tells the platform there are no
        // suggestions.
        if (idsMap.isNotEmpty()) {
            val builder = FillResponse.Builder()
            val ids = idsMap.values.toTypedArray()
            // Registers every matched field for generic save, so the platform can later call
            // onSaveRequest for this screen.
            val info = SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_GENERIC, ids).build()
            builder.setSaveInfo(info)
            val intent = Intent(applicationContext, ActivityAutofillAuth::class.java)
            intent.putExtra("package_name", packageName)
            intent.putExtra("mode", "fill")
            // The matched fields, keyed as in idsMap, for the Dataset that ActivityAutofillAuth returns
            intent.putExtra("ids", Bundle().apply { idsMap.forEach { (k, v) -> putParcelable(k, v) } })

            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent. Without it, an
            // existing one would keep the extras of a previous request.
            val sender = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT).intentSender
            val presentation = RemoteViews(this.packageName, android.R.layout.simple_list_item_1)
            presentation.setTextViewText(android.R.id.text1, "XyKey")

            // The response holds no datasets. Picking the row on any matched field launches
            // ActivityAutofillAuth through the sender.
            builder.setAuthentication(idsMap.values.toTypedArray(), sender, presentation)
            fillResponse = builder.build()
        }
        callback.onSuccess(fillResponse)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val structure = getSaveStructure(request)
        val packageName = structure.activityComponent.packageName
        // Saves from this app's own screens are acknowledged without doing anything.
        if (packageName == applicationContext.packageName) {
            callback.onSuccess()
            return
        }

        val dataMap: Map<String, AutofillValue> = collectValuesFromStructure(structure)
        if (dataMap.isNotEmpty()) {
            var username = ""
            var password = ""
            // Iteration follows insertion order, so when several username-like keys exist, the
            // last one wins. For example, fields hinted "username" then "phone" yield the phone
            // text. A key that is absent leaves its value empty.
            for ((key, value) in dataMap) {
                when (key) {
                    "password" -> password = value.textValue.toString()
                    "username", "name", "emailaddress", "phone" -> username = value.textValue.toString()
                }
            }

            val intent = Intent(applicationContext, ActivityAutofillAuth::class.java)
            intent.putExtra("package_name", packageName)
            intent.putExtra("user_name", username)
            intent.putExtra("password", password)
            intent.putExtra("mode", "save")
            // Required because the activity is started from a service context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Storing the credentials is left to the activity; the callback is acknowledged right
            // after launching it.
            startActivity(intent)
            callback.onSuccess()
        }
        else {
            // An empty result still has to be acknowledged so the save request completes.
            callback.onSuccess()
        }
    }
}
