/*
 * Manages the stored master password. It shows the password, reveals the decrypted form after
 * biometric authentication, and lets the user add a password or delete it by typing it again.
 * onCreate reads the Config from dbManager and starts a BiometricPrompt whose success callback
 * decrypts config.master with config.seed. It also wires a click on the master-password row to a
 * PasswordInputDialog that deletes or creates the entry, depending on hasMaster at click time.
 * onPause cancels any pending prompt.
 */
package com.dradador.xykey.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import app.model.Config
import com.dradador.xykey.component.PasswordInputDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil

class ActivityFingerprint : BaseActivity() {

    /**
     * One field serves both the add and delete dialogs, and each positive listener reads the typed
     * input back through it.
     */
    private var dialog: PasswordInputDialog? = null
    /**
     * The prompt is kept in a field so onPause can cancel it.
     */
    private var prompt: BiometricPrompt? = null

    public override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 3)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fingerprint)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getText(R.string.activity_title_biometrics)
        val naxyApp = application as AppNaxy

        if (naxyApp.dbManager.hasMaster()) {
            val config = naxyApp.dbManager.getMaster()
            // Until authentication succeeds, the row shows the stored encrypted string.
            findViewById<TextView>(R.id.tv_masterPassword).text = config.master
            // The callback runs on the main executor, so it can update the TextView directly.
            prompt = BiometricPrompt(
                this, mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // Show the stored master password in plain text once authenticated
                        try {
                            // config.seed is the key that config.master was encrypted with when it
                            // was added.
                            val masterCode =
                                CryptoUtil.decrypt(config.seed, config.master)
                            findViewById<TextView>(R.id.tv_masterPassword).text = masterCode
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            val builder = BiometricPrompt.PromptInfo.Builder()
            builder.setTitle(getText(R.string.biometrics))
            builder.setNegativeButtonText(getText(R.string.button_cancel))
            val info = builder.build()
            // Authentication starts as soon as the activity is created, and cancelling it leaves
            // the encrypted text on screen.
            prompt?.authenticate(info)
        } else {
            findViewById<TextView>(R.id.tv_masterPassword).text = getText(R.string.master_password)
        }
        // hasMaster is checked again on every click, so after a master is added the next tap
        // offers deletion instead.
        findViewById<RelativeLayout>(R.id.layoutMasterPassword).setOnClickListener { v ->
            if (naxyApp.dbManager.hasMaster()) {
                val builder = PasswordInputDialog.builder(this)
                builder.setTitle(R.string.dialog_title_master_delete)
                builder.setHintRes(R.string.master_password)
                builder.setErrorMessage(R.string.err_master_password_must)
                builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                builder.setPositiveText(R.string.button_delete)
                builder.setPositiveColor(R.color.PURE_RED_500)
                builder.setNegativeText(R.string.button_cancel)
                builder.setNegativeListener { dialog, _ ->
                    dialog.dismiss()
                }
                builder.setPositiveListener { di, _ ->
                    var input = dialog!!.getInput()
                    val config = naxyApp.dbManager.getMaster()

                    try {
                        // The typed text is verified by encrypting it with the stored seed and
                        // comparing the result to the stored ciphertext, rather than by decrypting
                        // the stored value.
                        input = CryptoUtil.encrypt(config.seed, input)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (input == config.master) {
                        // On a match every stored master entry is cleared and the row goes back to
                        // its label; on a mismatch a toast appears. The dialog closes in both
                        // cases.
                        naxyApp.dbManager.clearMasters()
                        findViewById<TextView>(R.id.tv_masterPassword).text =
                            getText(R.string.master_password)
                    } else {
                        Toast.makeText(
                            this,
                            applicationContext.getText(R.string.toast_err_master_password),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    di.dismiss()
                }
                dialog = builder.build()
            } else {
                val builder = PasswordInputDialog.builder(this)
                builder.setTitle(R.string.dialog_title_master_add)
                builder.setHintRes(R.string.master_password)
                builder.setErrorMessage(R.string.err_master_password_must)
                builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                builder.setPositiveText(R.string.button_add)
                builder.setPositiveColor(R.color.PURE_BLUE_500)
                builder.setNegativeText(R.string.button_cancel)
                builder.setNegativeListener { dialog, _ ->
                    dialog.dismiss()
                }
                builder.setPositiveListener { di, _ ->
                    var master = dialog!!.getInput()
                    // Empty input is rejected with a toast, and nothing is stored.
                    if (master.isNotEmpty()) {
                        val config = Config()
                        // Each new master gets a fresh 16-character random seed, which serves as
                        // the encryption key and is stored with it.
                        val seed = ActionLogger.randomString(16)

                        try {
                            master = CryptoUtil.encrypt(seed, master)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            di.dismiss()
                            return@setPositiveListener
                        }

                        config.seed = seed
                        config.master = master
                        config.level = 1
                        // After saving, the row shows the new ciphertext, not the typed password.
                        naxyApp.dbManager.replaceMaster(config)
                        findViewById<TextView>(R.id.tv_masterPassword).text =
                            config.master
                    } else {
                        Toast.makeText(
                            this,
                            applicationContext.getText(R.string.err_master_password_none),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    di.dismiss()
                }
                dialog = builder.build()
            }

            // show() runs whichever dialog this click built.
            dialog?.show()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    public override fun onPause() {
        super.onPause()
        // Leaving the foreground cancels a pending prompt, and authenticate is called only from
        // onCreate, so the prompt does not reopen on resume.
        prompt?.cancelAuthentication()
    }
}
