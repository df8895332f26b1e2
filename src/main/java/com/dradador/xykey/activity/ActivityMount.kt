package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.RelativeLayout
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy

/**
 * Unlock screen. The typed master password becomes the session key without any check here: every
 * screen that reads stored data finds a wrong one when it fails to decrypt.
 */
class ActivityMount : BaseActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 5)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mount)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getText(R.string.activity_title_mount)
        findViewById<RelativeLayout>(R.id.confirmButton).setOnClickListener {
            val edit = findViewById<EditText>(R.id.edit_masterPassword)
            // Trimmed like PasswordInputDialog.getInput, which sets a new master password.
            val master = edit.text.toString().trim()
            if (master.isEmpty()) {
                edit.error = getString(R.string.err_master_password_none)
                return@setOnClickListener
            }
            (application as AppNaxy).sessionKey = master
            // Result 1 makes the caller reload its list with the new key. It is set before
            // onBackPressed finishes the screen.
            setResult(1, Intent())
            onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
}
