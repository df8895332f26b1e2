/*
 * Lists the stored categories in a list the user can drag to reorder, and lets the user rename or
 * recolor a category from its row. setupRecyclerView gives CategoryAdapter two position callbacks,
 * the first for rename and the second for color. Each callback first checks that
 * naxyApp.sessionKey can decrypt that category's name, then opens a dialog. On confirm it writes
 * the category through dbManager, passes masterKey to the adapter again and sets result 1.
 * Dragging swaps entries in the adapter's list and swaps their stored position values. onCreate
 * must set the layout manager and masterKey before it calls setupRecyclerView.
 */
package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradador.xykey.component.CategoryAdapter
import com.dradador.xykey.component.ColorTagDialog
import com.dradador.xykey.component.PasswordInputDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Collections

class ActivityCategory : BaseActivity() {

    /**
     * This copy of the session key is taken once in onCreate and is used to encrypt new names and
     * given to the adapter, while both guards read the live naxyApp.sessionKey on each tap.
     */
    private var masterKey: String = ""
    private lateinit var mAdapter: CategoryAdapter
    /**
     * The dialog is held in a field because the positive listener receives only a DialogInterface
     * and reads the typed text back through this reference.
     */
    private var nameDialog: PasswordInputDialog? = null
    private var dlgColor: ColorTagDialog? = null

    private fun setupRecyclerView() {
        val naxyApp = application as AppNaxy

        mAdapter = CategoryAdapter(
            this,
            naxyApp.dbManager,
            { position ->
                var result = true
                // An empty session key means no master password has been entered this session, so
                // only a toast appears and no dialog opens.
                if (naxyApp.sessionKey.isNotEmpty()) {
                    val key = naxyApp.sessionKey

                    // A name that does not decrypt means the session key is wrong
                    try {
                        if (mAdapter.getItem(position).name.isNotEmpty()) {
                            // The decrypted value is discarded, since only whether decrypt throws
                            // matters; a category with an empty name skips the check and always
                            // passes.
                            CryptoUtil.decrypt(key, mAdapter.getItem(position).name)
                        }
                    } catch (e: Exception) {
                        result = false
                    }

                    if (result) {
                        val builder = PasswordInputDialog.builder(this)
                        builder.setTitle(R.string.dialog_title_key_category_name)
                        builder.setHintRes(R.string.name)
                        builder.setErrorMessage(R.string.err_name_none)
                        builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                        builder.setPositiveText(R.string.button_ok)
                        builder.setPositiveColor(R.color.PURE_BLUE_500)
                        builder.setNegativeText(R.string.button_cancel)
                        builder.setNegativeListener { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.setPositiveListener { dialog, _ ->
                            var name = nameDialog!!.getInput()
                            val category = mAdapter.getItem(position)

                            try {
                                // Empty input is stored as an empty name without encryption; if
                                // encryption throws, the dialog closes and the category is left
                                // unchanged.
                                if (name.isNotEmpty()) {
                                    name = CryptoUtil.encrypt(masterKey, name)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dialog.dismiss()
                                return@setPositiveListener
                            }

                            category.name = name
                            // level is set to 1 on every rename, whatever its earlier value.
                            category.level = 1

                            naxyApp.dbManager.updateCategory(category)
                            mAdapter.setMasterCode(masterKey)
                            val intent = Intent()
                            // Result code 1 with an empty intent is delivered to the activity that
                            // launched this one when this one finishes.
                            setResult(1, intent)

                            dialog.dismiss()
                        }
                        // The dialog is assigned before show(), so nameDialog is already non-null
                        // by the time the OK button can be tapped.
                        nameDialog = builder.build()
                        nameDialog?.show()
                    } else {
                        val text = R.string.toast_err_master_password
                        Toast.makeText(
                            applicationContext,
                            getString(text),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    val text = R.string.err_master_password_must
                    Toast.makeText(applicationContext, getString(text), Toast.LENGTH_SHORT).show()
                }
            },
            { position ->
                var result = true
                if (naxyApp.sessionKey.isNotEmpty()) {
                    val key = naxyApp.sessionKey

                    // A name that does not decrypt means the session key is wrong
                    try {
                        if (mAdapter.getItem(position).name.isNotEmpty()) {
                            CryptoUtil.decrypt(key, mAdapter.getItem(position).name)
                        }
                    } catch (e: Exception) {
                        result = false
                    }

                    if (result) {
                        val builder = ColorTagDialog.builder(this)
                        builder.setTitle(R.string.dialog_title_category_color)
                        builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                        // The dialog opens with the category's current color selected.
                        builder.setColor(mAdapter.getItem(position).color)
                        builder.setPositiveText(R.string.button_ok)
                        builder.setPositiveColor(R.color.PURE_BLUE_500)
                        builder.setNegativeText(R.string.button_cancel)
                        builder.setNegativeListener { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.setPositiveListener { dialog, _ ->
                            val category = mAdapter.getItem(position)
                            // dlgColor is assigned at build time before show(), so the non-null
                            // assertion holds once the dialog is visible.
                            val color = dlgColor!!.getSelectedColor()

                            category.color = color
                            naxyApp.dbManager.updateCategory(category)
                            mAdapter.setMasterCode(masterKey)
                            val intent = Intent()
                            setResult(1, intent)

                            dialog.dismiss()
                        }
                        dlgColor = builder.build()
                        dlgColor?.show()
                    } else {
                        val text = R.string.toast_err_master_password
                        Toast.makeText(applicationContext, getString(text), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    val text = R.string.err_master_password_must
                    Toast.makeText(applicationContext, getString(text), Toast.LENGTH_SHORT).show()
                }
            }
        )

        // Only up and down drags are enabled and the swipe flags are 0, so onSwiped is never
        // called.
        val callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
                )
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                if (mAdapter.itemCount == 0) {
                    return false
                } else {
                    // The list is assumed to be non-null whenever the item count is above zero.
                    val category = mAdapter.items!!

                    // The backing list is swapped before notifyItemMoved, so the adapter's data
                    // already matches the move it reports; dragging row 2 onto row 3 swaps entries
                    // 2 and 3.
                    Collections.swap(
                        category,
                        viewHolder.adapterPosition,
                        target.adapterPosition
                    )
                    // After the swap, c is the entry now at the dragged holder's index and t is
                    // the entry at the target index. Their position fields are exchanged, for
                    // example 5 and 7 become 7 and 5, and each one is saved.
                    val c = mAdapter.getItem(viewHolder.adapterPosition)
                    val p = c.position
                    val t = mAdapter.getItem(target.adapterPosition)
                    c.position = t.position

                    naxyApp.dbManager.updateCategoryPosition(c)
                    t.position = p
                    naxyApp.dbManager.updateCategoryPosition(t)
                    mAdapter.notifyItemMoved(
                        viewHolder.adapterPosition,
                        target.adapterPosition
                    )
                    val intent = Intent()
                    setResult(1, intent)
                    return true
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))

        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.adapter = mAdapter
        // The adapter gets the key only after it is set on the RecyclerView; this is the value
        // copied in onCreate.
        mAdapter.setMasterCode(masterKey)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // ActionLogger.track is called with 3 after the default back handling, which finishes the
        // activity.
        ActionLogger.track(this, 3)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_category)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getText(R.string.activity_title_category)
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        // The layout manager is set before setupRecyclerView attaches the adapter.
        rv.layoutManager = LinearLayoutManager(this)
        val naxyApp = application as AppNaxy
        // This must be read before setupRecyclerView, which passes masterKey to the adapter and
        // captures it in the rename listener.
        masterKey = naxyApp.sessionKey
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar up arrow goes through onBackPressed, so it also triggers the tracking call.
        android.R.id.home -> {
            onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }
}
