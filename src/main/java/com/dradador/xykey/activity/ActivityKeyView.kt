/*
 * Displays one key's fields read-only and is the place to edit, send or delete that key. The key
 * id from the intent drives a KeyDetailAdapter that has copy and share row callbacks but no remove
 * callback. Edit opens ActivityKeyEdit for a result. When that returns result 1, the adapter
 * reloads and this activity passes result 1 on to its own caller. Delete does the same hand-off
 * after removing the key from the database, and send opens ActivityKeySend for the same id.
 */
package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dradador.xykey.component.KeyDetailAdapter
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy

class ActivityKeyView : BaseActivity() {

    private var keyId = 0
    private lateinit var adapter: KeyDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_view)

        keyId = intent.getIntExtra("keyID", 0)

        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
        }
        title = getText(R.string.activity_title_key_view)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        setupAdapter()

        findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
            val intent = Intent(this, ActivityKeyEdit::class.java)
            intent.putExtra("keyID", keyId)
            // Request code 2 is what onActivityResult matches in order to reload after an edit.
            startActivityForResult(intent, 2)
            ActionLogger.track(this, 0)
        }
    }

    private fun setupAdapter() {
        val xyKeyApp = (application) as AppNaxy
        // Uses the same copy and share callbacks as ActivityKeySend, but passes null for the
        // third, remove, so rows here cannot be dropped from the list.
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
            null
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.loadKey(keyId, xyKeyApp.getSessionKey())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_key_view, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_delete -> {
                // The key is only deleted from the positive button. The negative button uses the
                // shared DismissListener and leaves everything unchanged.
                MessageDialog.builder(this)
                    .setTitle(R.string.dialog_title_key_delete)
                    .setAnimStyle(R.style.WindowAnimationDropThrough)
                    .setContentResId(R.string.dialog_content_key_delete)
                    .setPositiveText(R.string.button_delete)
                    .setPositiveColor(R.color.PURE_RED_500)
                    .setNegativeText(R.string.button_cancel)
                    .setNegativeListener(DismissListener)
                    .setPositiveListener { dialog, _ ->
                        val xyKeyApp = (application) as AppNaxy
                        // Fetches the record again by keyId and hands it to the database manager
                        // for deletion.
                        xyKeyApp.getDbManager().deleteKey(xyKeyApp.getDbManager().getKeyById(keyId))
                        val intent = Intent()
                        // The result must be set before onBackPressed finishes the activity, or
                        // the caller would not receive it.
                        setResult(1, intent)
                        onBackPressed()
                        dialog.dismiss()
                    }
                    .build().show()
                return true
            }
            R.id.action_send -> {
                val intent = Intent(this, ActivityKeySend::class.java)
                intent.putExtra("keyID", keyId)
                startActivity(intent)
                // ActivityKeySend is started without a request code, so nothing it does comes back
                // through onActivityResult.
                ActionLogger.track(this, 0)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 2 with result code 1 is handled. Any other combination leaves the displayed
        // data as it was.
        if (requestCode == 2) {
            if (resultCode == 1) {
                val xyKeyApp = (application) as AppNaxy
                // Reloads with the session key as it is now, then forwards result 1 so this
                // activity's caller gets the same result code.
                adapter.loadKey(keyId, xyKeyApp.getSessionKey())
                val intent = Intent()
                setResult(1, intent)
            }

        }
    }

    /**
     * Tracking runs after the default back handling, which also covers the home button and the
     * path after deletion.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 1)
    }
}
