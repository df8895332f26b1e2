package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.RemoteViews
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil

/**
 * Started by ServerAutoFill. Asks for the master password, then either hands a save on to
 * ActivityAutoSave, or lets the user pick a key in ActivityAutoSelect and answers the fill with it.
 */
class ActivityAutofillAuth : BaseActivity() {

    private var master = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mount)
        title = getText(R.string.activity_title_mount)

        findViewById<RelativeLayout>(R.id.confirmButton).setOnClickListener {
            val edit = findViewById<EditText>(R.id.edit_masterPassword)
            // Trimmed like ActivityMount
            master = edit.text.toString().trim()
            if (master.isEmpty()) {
                edit.error = getString(R.string.err_master_password_none)
                return@setOnClickListener
            }
            if (intent.getStringExtra("mode") == "save") {
                val save = Intent(this, ActivityAutoSave::class.java)
                save.putExtra("user_name", intent.getStringExtra("user_name"))
                save.putExtra("password", intent.getStringExtra("password"))
                save.putExtra("package_name", intent.getStringExtra("package_name"))
                save.putExtra("master", master)
                startActivity(save)
                finish()
            } else {
                val select = Intent(this, ActivityAutoSelect::class.java)
                select.putExtra("master", master)
                startActivityForResult(select, 1)
                ActionLogger.track(this, 4)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ActivityAutoSelect answers a pick with result code 1 and the key's id in "keyID"
        if (requestCode == 1 && resultCode == 1) {
            val key = (application as AppNaxy).dbManager.getKeyById(data!!.getIntExtra("keyID", 0))
            val login = if (key.login.isNotEmpty()) CryptoUtil.decrypt(master, key.login) else ""
            val password = if (key.password.isNotEmpty()) CryptoUtil.decrypt(master, key.password) else ""
            val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1)
            presentation.setTextViewText(android.R.id.text1, CryptoUtil.decrypt(master, key.name))
            val builder = Dataset.Builder(presentation)
            var filled = false
            // The field ids that ServerAutoFill matched, under the same keys its onSaveRequest reads
            val ids = intent.getBundleExtra("ids")!!
            for (hint in ids.keySet()) {
                val value = when (hint) {
                    "password" -> password
                    "username", "name", "emailaddress", "phone" -> login
                    else -> continue
                }
                builder.setValue(ids.getParcelable<AutofillId>(hint)!!, AutofillValue.forText(value))
                filled = true
            }
            // A form matched only on other hints gets nothing: a Dataset needs at least one value
            if (filled) {
                setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, builder.build()))
            }
            finish()
        }
    }
}
