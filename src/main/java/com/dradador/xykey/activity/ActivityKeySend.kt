/*
 * Shows one key's fields so they can be sent. The key id comes from the launching intent and feeds
 * a KeyDetailAdapter, which loads the key with the app's session key. Each row can be copied (only
 * when a session key is set), shared through an ACTION_SEND intent, or removed via the adapter's
 * removeItem. The copy and send buttons at the bottom use the adapter's combined text, so removing
 * rows trims what they output.
 */
package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradador.xykey.component.KeyDetailAdapter
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy

class ActivityKeySend : BaseActivity() {

    private var keyId = 0
    private lateinit var adapter: KeyDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_send)

        // Falls back to 0 when the caller put no "keyID" extra, and loadKey then receives 0.
        keyId = intent.getIntExtra("keyID", 0)

        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
        }
        title = getText(R.string.button_send)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // Must run before the click listeners below can fire, because they read the lateinit
        // adapter that this assigns.
        setupAdapter()

        findViewById<RelativeLayout>(R.id.layoutCopy).setOnClickListener {
            ActionLogger.copyToClipboard(applicationContext, adapter.getAllText())
        }

        findViewById<RelativeLayout>(R.id.layoutSend).setOnClickListener {
            shareText()
        }
    }

    private fun setupAdapter() {
        val xyKeyApp = (application) as AppNaxy
        // The per-row callbacks are copy, share and remove, in that order. Each reads values
        // through adapter, which is assigned before any row can be tapped.
        adapter = KeyDetailAdapter(
            this,
            xyKeyApp.getDbManager(),
            { position ->
                if (xyKeyApp.getSessionKey().length > 0) {
                    ActionLogger.copyToClipboard(applicationContext, adapter.getItemValue(position))
                } else {
                    Toast.makeText(applicationContext, getString(R.string.err_master_password_must), Toast.LENGTH_SHORT).show()
                }
            },
            { position ->
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, adapter.getItemValue(position))
                    type = "text/*"
                }
                startActivity(sendIntent)
            },
            { position ->
                adapter.removeItem(position)
            }
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Loads only after the adapter is attached to the RecyclerView, using the current session
        // key, which may be empty.
        adapter.loadKey(keyId, xyKeyApp.getSessionKey())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareText() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, adapter.getAllText())
            type = "text/*"
        }

        startActivity(sendIntent)
    }

    /**
     * Tracking runs after the default back handling, so it also runs when the toolbar home button
     * calls this method.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 1)
    }
}
