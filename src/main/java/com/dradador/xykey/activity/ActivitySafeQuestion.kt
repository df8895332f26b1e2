package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.component.PasswordInputDialog
import com.dradador.xykey.component.SafeItemAdapter
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil

/**
 * Lists the safe questions. Tapping one asks for its answer and shows the result that
 * ActivitySafeQuestionAdd encrypted with it; the row's button deletes the question.
 */
class ActivitySafeQuestion : BaseActivity() {

    private lateinit var mAdapter: SafeItemAdapter
    private var answerDialog: PasswordInputDialog? = null

    private fun askAnswer(position: Int) {
        val quest = mAdapter.getItem(position)
        val builder = PasswordInputDialog.builder(this)
        builder.setTitle(R.string.safe_answer)
        // The dialog's title takes only a resource, so the question stands in the field's hint.
        builder.setHint(quest.question)
        builder.setErrorMessage(R.string.err_column_none)
        builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
        builder.setPositiveText(R.string.button_ok)
        builder.setPositiveColor(R.color.PURE_BLUE_500)
        builder.setNegativeText(R.string.button_cancel)
        builder.setNegativeListener(DismissListener)
        builder.setPositiveListener { dialog, _ ->
            if (!answerDialog!!.validateInput()) return@setPositiveListener
            // The reverse of ActivitySafeQuestionAdd: the result was encrypted with the answer.
            val result = try {
                CryptoUtil.decrypt(answerDialog!!.getInput(), quest.result)
            } catch (e: Exception) {
                null
            }
            dialog.dismiss()
            if (result == null) {
                Toast.makeText(applicationContext, R.string.toast_err, Toast.LENGTH_SHORT).show()
            } else {
                MessageDialog.builder(this)
                    .setTitle(R.string.safe_result)
                    .setAnimStyle(R.style.WindowAnimationDropThrough)
                    .setContentText(result)
                    .setPositiveText(R.string.button_ok)
                    .setPositiveColor(R.color.PURE_BLUE_500)
                    .setNegativeText(R.string.button_cancel)
                    .setNegativeListener(DismissListener)
                    .setPositiveListener(DismissListener)
                    .build().show()
            }
        }
        answerDialog = builder.build()
        answerDialog?.show()
    }

    private fun confirmDelete(position: Int) {
        val quest = mAdapter.getItem(position)
        MessageDialog.builder(this)
            .setTitle(R.string.dialog_title_confirm)
            .setAnimStyle(R.style.WindowAnimationDropThrough)
            .setContentResId(R.string.dialog_content_safe_delete)
            .setPositiveText(R.string.button_delete)
            .setPositiveColor(R.color.PURE_RED_500)
            .setNegativeText(R.string.button_cancel)
            .setNegativeListener(DismissListener)
            .setPositiveListener { dialog, _ ->
                (application as AppNaxy).dbManager.deleteSafe(quest)
                mAdapter.reloadItems()
                dialog.dismiss()
            }
            .build().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ActivitySafeQuestionAdd returns 1 after it has stored a question.
        if (requestCode == 1 && resultCode == 1) {
            mAdapter.reloadItems()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_question)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getText(R.string.activity_title_safe_question)
        mAdapter = SafeItemAdapter(
            this,
            (application as AppNaxy).dbManager,
            { position: Int -> askAnswer(position) },
            { position: Int -> confirmDelete(position) }
        )
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = mAdapter
        mAdapter.reloadItems()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_safe_question, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.action_add -> {
                startActivityForResult(Intent(this, ActivitySafeQuestionAdd::class.java), 1)
                ActionLogger.track(this, 2)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
}
