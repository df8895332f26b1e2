/*
 * Shows the settings screen, where each row opens another screen and logs action 2 through
 * ActionLogger. The category and import screens are started with request code 3, and a result of 1
 * from them is handed up by setting this screen's own result to 1. The change-master-password row
 * re-encrypts every stored key, its extras and package names, and every category name from the
 * current session key to the new input. It then replaces the session key, sets result 1 and
 * closes. The clear-data row resets the tables after confirmation, sets result 1 and closes; each
 * close goes through onBackPressed, which logs action 3.
 */
package com.dradador.xykey.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import com.dradador.xykey.component.PasswordInputDialog
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Date

/**
 * 设置界面
 */
class ActivitySettings : BaseActivity() {
    /**
     * Assigned just before show at the end of the change-password click handler, and replaced by a
     * new dialog on each click. The positive listener reads it, which works because that listener
     * can only fire after the dialog has been built and assigned.
     */
    private lateinit var masterPasswordDialog: PasswordInputDialog

    /**
     * Only request code 3 with result code 1 sets this screen's result to 1, so the caller learns
     * that categories or imported data changed. Any other pair leaves the result as it was, and
     * the screen stays open either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3 && resultCode == 1) {
            setResult(1, Intent())
        }
    }

    /**
     * The finish from super runs first and action 3 is logged after it. The dialog handlers and
     * the home button close the screen through this method too, so they also log action 3.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 3)
    }

    /**
     * Wires one click listener per settings row. Every row except the two dialogs only starts an
     * activity and logs action 2.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_settings)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        title = getText(R.string.activity_title_settings)

        findViewById<RelativeLayout>(R.id.layoutCategory).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivityCategory::class.java)
            // Request code 3 is what onActivityResult checks, so a result of 1 from the category
            // screen reaches this screen's caller.
            startActivityForResult(intent, 3)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutFingerprint).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivityFingerprint::class.java)
            startActivity(intent)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutSafeQuestion).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivitySafeQuestion::class.java)
            startActivity(intent)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutOrigin).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivityOrigin::class.java)
            startActivity(intent)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutFormatExport).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivityFormatExport::class.java)
            startActivity(intent)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutFormatImport).setOnClickListener {
            val intent = Intent(this@ActivitySettings, ActivityFormatImport::class.java)
            // Uses the same request code 3 as the category screen, so a result of 1 from the
            // import screen is passed up in the same way.
            startActivityForResult(intent, 3)
            ActionLogger.track(this@ActivitySettings, 2)
        }

        findViewById<RelativeLayout>(R.id.layoutChangeMasterPassword).setOnClickListener {
            val appNaxy = application as AppNaxy
            // An empty session key means there is no old key to decrypt with, so the dialog is not
            // offered and a toast is shown instead.
            if (appNaxy.sessionKey.isNotEmpty()){
                val builder = PasswordInputDialog.builder(this)
                builder.setTitle(R.string.column_change_master_password)
                builder.setHintRes(R.string.master_password)
                builder.setErrorMessage(R.string.err_master_password_none)
                builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                builder.setPositiveText(R.string.button_change)
                builder.setPositiveColor(R.color.PURE_YELLOW_500)
                builder.setNegativeText(R.string.button_cancel)
                builder.setNegativeListener(ChangePasswordCancelListener)
                // Nothing below runs unless validateInput accepts the input. On success, all of
                // the work runs on the click thread before the dialog is dismissed.
                builder.setPositiveListener(DialogInterface.OnClickListener { di, _ ->
                    if (masterPasswordDialog.validateInput()){
                        // All keys are fetched once before the loop. codeOld is read from the
                        // session before the loop, and the session key is replaced only after both
                        // loops end.
                        val list = appNaxy.dbManager.getAllKeys()
                        val codeOld = appNaxy.sessionKey
                        val codeNew = masterPasswordDialog.getInput()
                        var failed = false
                        for(item in list){
                            // Extras and bundles are loaded per item so they can be re-encrypted
                            // along with it before updateKey.
                            item.extras = appNaxy.dbManager.getExtrasByKeyId(item.id)
                            item.bundles = appNaxy.dbManager.getPackageNames(item.id)
                            // Every field is decrypted with the old key before anything is
                            // assigned, so a failure there leaves the item object untouched. Any
                            // exception skips updateKey for this item only, so its stored row
                            // keeps the old-key ciphertext, and the loop moves on to the next
                            // item; a toast tells of it at the end.
                            try {
                                // 解密原字符串
                                CryptoUtil.decrypt(codeOld, item.name)
                                // 重新加密
                                val strKeyName = CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.name))
                                // 账号
                                val strKeyAccount = if (item.login.isNotEmpty()) {
                                    // Empty fields stay empty and are never passed to decrypt;
                                    // only non-empty values are treated as ciphertext.
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.login))
                                } else {
                                    ""
                                }
                                // 密码
                                val strKeyPassword = if (item.password.isNotEmpty()) {
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.password))
                                } else {
                                    ""
                                }
                                // 第二密码
                                val strKeyPassword2 = if (item.confirmPassword.isNotEmpty()) {
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.confirmPassword))
                                } else {
                                    ""
                                }
                                // 地址
                                val strKeyURL = if (item.url.isNotEmpty()) {
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.url))
                                } else {
                                    ""
                                }
                                // 备注
                                val strKeyNote = if (item.note.isNotEmpty()) {
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, item.note))
                                } else {
                                    ""
                                }
                                // 重新设置值
                                item.name = strKeyName
                                item.login = strKeyAccount
                                item.password = strKeyPassword
                                item.confirmPassword = strKeyPassword2
                                item.url = strKeyURL
                                item.note = strKeyNote
                                // The modification time is stored in whole seconds, truncated to
                                // Int: 1,700,000,000,123 ms becomes 1,700,000,000.
                                item.time = (Date().time / 1000).toInt()
                                // 扩展字段
                                for(extra in item.extras){
                                    // Extras are changed in place one by one, so a failure partway
                                    // through can leave some of them re-encrypted in memory. The
                                    // item is still not written, because updateKey is skipped.
                                    if(extra.title.isNotEmpty()){
                                        val title = CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, extra.title))
                                        extra.title = title
                                    }
                                    if(extra.content.isNotEmpty()){
                                        val content = CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, extra.content))
                                        extra.content = content
                                    }
                                }
                                // 包名
                                for(bundle in item.bundles){
                                    if(bundle.name.isNotEmpty()){
                                        val title = CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, bundle.name))
                                        bundle.name = title
                                    }
                                }
                                // Only reached when every field, extra and package name above has
                                // been re-encrypted. The item is written with its extras and
                                // bundles attached.
                                appNaxy.dbManager.updateKey(item)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                failed = true
                            }
                        }
                        // Categories are re-encrypted after all keys. Each one has its own try, so
                        // a failure skips updateCategory for that category only, and the loop goes
                        // on.
                        val categories = appNaxy.dbManager.getCategories()
                        for(hero in categories) {
                            try {
                                // An empty category name stays empty and is never passed to
                                // decrypt, as with the item fields.
                                val name = if (hero.name.isNotEmpty()) {
                                    CryptoUtil.encrypt(codeNew, CryptoUtil.decrypt(codeOld, hero.name))
                                } else {
                                    ""
                                }
                                hero.name = name
                                appNaxy.dbManager.updateCategory(hero)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                failed = true
                            }
                        }
                        // failed is shared by both loops, so one toast is shown however many items
                        // or categories failed.
                        if (failed) {
                            Toast.makeText(applicationContext, getString(R.string.toast_err_master_password), Toast.LENGTH_SHORT).show()
                        }

                        // The new key becomes the session key whether or not failed is set.
                        appNaxy.sessionKey = codeNew
                        // 返回数据
                        val intent = Intent()
                        // The result is set before onBackPressed finishes the screen, so the
                        // caller receives 1. The back press also logs action 3, and the dialog is
                        // dismissed after that.
                        setResult(1, intent)
                        // 返回上一级
                        onBackPressed()
                        di.dismiss()
                    }
                })
                masterPasswordDialog = builder.build()
                masterPasswordDialog.show()
            }else{
                // Shown when no session key is held, in place of the dialog.
                Toast.makeText(applicationContext, getString(R.string.err_master_password_must), Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<RelativeLayout>(R.id.layoutClearData).setOnClickListener {
            // A confirmation dialog guards the reset. The cancel button only dismisses it and
            // changes nothing.
            val builder = MessageDialog.builder(this)
            builder.setTitle(R.string.dialog_title_clear_data)
            builder.setAnimStyle(R.style.WindowAnimationDropThrough)
            builder.setContentResId(R.string.dialog_content_clear_data)
            builder.setPositiveText(R.string.button_ok)
            builder.setPositiveColor(R.color.PURE_RED_500)
            builder.setNegativeText(R.string.button_cancel)
            builder.setNegativeListener(ClearDataCancelListener)
            // On confirm, the tables are reset, result 1 is set, and the screen closes through
            // onBackPressed, which logs action 3, before the dialog is dismissed.
            builder.setPositiveListener(DialogInterface.OnClickListener { di, _ ->
                val appNaxy = application as AppNaxy
                // Only resetTables happens before the result is set. The screen then closes with
                // result 1.
                appNaxy.dbManager.resetTables()
                // 返回数据
                val intent = Intent()
                setResult(1, intent)
                // 返回上一级
                onBackPressed()
                di.dismiss()
            })
            val dialog = builder.build()
            dialog.show()
        }
    }

    /**
     * A singleton listener holds no reference to the activity. Its only effect is dismissing the
     * dialog it was clicked on.
     */
    private object ClearDataCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }

    }

    /**
     * The same dismiss-only behaviour, used as the cancel button of the change-password dialog.
     * Cancelling leaves every stored value and the session key unchanged.
     */
    private object ChangePasswordCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow, enabled in onCreate, is sent to onBackPressed. It therefore
        // finishes the screen and logs action 3, the same as the system back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            // Any other menu item is left to the base activity's handling.
            super.onOptionsItemSelected(item)
        }
    }

}
