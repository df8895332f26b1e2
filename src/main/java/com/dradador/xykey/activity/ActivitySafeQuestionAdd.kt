/*
 * Screen for adding a security question: a click on the add area reads and trims the question,
 * answer and result fields, checks that none is empty, hides the keyboard and shows a confirm
 * dialog. On confirm, the answer and result go through CryptoUtil.encrypt, and the output replaces
 * result before a Quest at level 1 is built. The app's dbManager rejects a duplicate with a toast,
 * or inserts it, reports result code 1 and leaves. Both the back key and the toolbar up arrow go
 * through onBackPressed, so each exit is logged.
 */
package com.dradador.xykey.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import app.model.Quest
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil

class ActivitySafeQuestionAdd : BaseActivity() {
    private var question = ""
    private var answer = ""
    private var result = ""
    /**
     * Checks every field instead of stopping at the first empty one, so all empty fields show
     * their error at once; it reads the EditText text directly, not the trimmed properties.
     */
    private fun validateForm(): Boolean {
        var valid = true
        val vvQuestion = findViewById<EditText>(R.id.edtQuestion)
        if (vvQuestion.text.isEmpty()) {
            vvQuestion.error = getString(R.string.err_column_none)
            valid = false
        }
        val vvAnswer = findViewById<EditText>(R.id.edtAnswer)
        if (vvAnswer.text.isEmpty()) {
            vvAnswer.error = getString(R.string.err_column_none)
            valid = false
        }
        val vvResult = findViewById<EditText>(R.id.edtResult)
        if (vvResult.text.isEmpty()) {
            vvResult.error = getString(R.string.err_column_none)
            valid = false
        }
        return valid
    }

    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this,3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_question_add)
        title = getText(R.string.activity_title_safe_question_add)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val click = findViewById<RelativeLayout>(R.id.layoutAdd)
        click.setOnClickListener {
            question = findViewById<EditText>(R.id.edtQuestion).text.toString().trim { it <= ' ' }
            answer = findViewById<EditText>(R.id.edtAnswer).text.toString().trim { it <= ' ' }
            result = findViewById<EditText>(R.id.edtResult).text.toString().trim { it <= ' ' }
            // Fields are read and trimmed before validation, so the stored values are always the
            // trimmed ones.
            if (!validateForm()) return@setOnClickListener
            val ims = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            ims.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            val build =  MessageDialog.builder(this@ActivitySafeQuestionAdd)
            build.setTitle(R.string.dialog_title_confirm)
            build.setAnimStyle(R.style.WindowAnimationDropThrough)
            build.setContentResId(R.string.dialog_content_safe_add)
            build.setPositiveText(R.string.button_add)
            build.setPositiveColor(R.color.PURE_BLUE_500)
            build.setNegativeText(R.string.button_cancel)
            build.setNegativeListener(DismissListener)
            build.setPositiveListener { dialog, which ->
                val quest = Quest()
                try {
                    // The result property is overwritten with the encrypted value. This is not
                    // repeated on a second click, because each click re-reads result from the
                    // EditText. If encryption throws, the dialog closes and nothing is saved.
                    result = CryptoUtil.encrypt(answer, result)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    dialog.dismiss()
                    return@setPositiveListener
                }
                quest.question = question
                quest.result = result
                quest.level = 1
                (application as AppNaxy).dbManager.run {
                    // On a duplicate, only a toast appears; the activity stays open and the dialog
                    // is still dismissed below.
                    if (containsSafe(quest)) {
                        Toast.makeText(applicationContext, R.string.err_safe_has, Toast.LENGTH_SHORT).show()

                    } else {
                        insertSafe(quest)
                        val `in` = Intent()
                        // The result code is set before onBackPressed finishes the activity, so
                        // the caller receives code 1 only after an insert.
                        setResult(1, `in`)
                        onBackPressed()
                    }
                }
                dialog.dismiss()
            }
            val dia = build.build()
            dia.show()
        }
    }

    /**
     * Stateless listener shared as a single object; it only closes the dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed rather than finish, so it also triggers the
            // ActionLogger call.
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
