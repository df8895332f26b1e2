/*
 * Loads one stored key by the "keyID" extra, decrypts its fields, extra notes and bound package
 * names with the application's session key, and shows them in a KeyEditAdapter list. The save
 * button copies the adapter's values into the activity's key* fields, checks the name, asks for
 * confirmation, then encrypts with the session key and writes through dbManager.updateKey. The
 * re-encrypt menu item follows the same path but encrypts with a password typed into a
 * PasswordInputDialog. Row actions from the adapter go to ItemActionHandler, and generated
 * passwords come back through onActivityResult under request code 2. Both save paths send result
 * code 1 and then close the screen.
 */
package com.dradador.xykey.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.Account
import app.model.Note
import com.dradador.xykey.component.KeyEditAdapter
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.component.PasswordInputDialog
import com.dradador.xykey.component.PickerDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Date

class ActivityKeyEdit : BaseActivity() {

    /**
     * Category picker. It is assigned before it is shown, and its positive listener reads it back
     * through this field.
     */
    private var dialog: PickerDialog? = null
    /**
     * Password prompt for re-encryption. Its positive listener reads the typed password back
     * through this field.
     */
    private var masterDialog: PasswordInputDialog? = null
    private lateinit var adapter: KeyEditAdapter
    private lateinit var key: Account
    /**
     * The key* strings are filled from adapter.getKey() just before validation, and are then
     * replaced by their encrypted values before they are copied onto key.
     */
    private var keyName: String = ""
    private var keyAccount: String = ""
    private var keyPassword: String = ""
    private var keyPassword2: String = ""
    private var keyUrl: String = ""
    private var keyNote: String = ""
    private lateinit var extras: List<Note>
    /**
     * Category id. It starts as the stored category and is changed by the picker, and each save
     * path reloads it from the adapter.
     */
    private var keyColumn: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_edit)
        // A missing extra gives id 0.
        val keyID = intent.getIntExtra("keyID", 0)

        val mApplication = application as AppNaxy
        key = mApplication.dbManager.getKeyById(keyID)
        // 获取绑定的包名信息
        key.bundles = mApplication.dbManager.getPackageNames(keyID)

        // These Note objects are decrypted in place below and are then handed to the adapter.
        extras = mApplication.dbManager.getExtrasByKeyId(key.id)
        // Holds the stored category id until the picker or a save replaces it.
        keyColumn = key.category

        val title: CharSequence = getText(R.string.activity_title_key_edit)
        setTitle(title)

        // The action bar can be null, so the Up arrow is enabled only when one exists.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val mLayoutManager = LinearLayoutManager(this)

        val mListView = findViewById<RecyclerView>(R.id.recyclerView)
        mListView.layoutManager = mLayoutManager

        // 解密信息后再刷入界面
        val mKey = mApplication.sessionKey
        // An empty master key means the app is locked: nothing is decrypted, and a save is refused.
        if (mKey.isNotEmpty()) {
            // The name is always decrypted, but the other fields only when they are non-empty, so
            // an empty value stays empty. Save treats them the same way.
            try {
                key.name = CryptoUtil.decrypt(mKey, key.name)
                if (key.login.isNotEmpty()) {
                    key.login = CryptoUtil.decrypt(mKey, key.login)
                }
                if (key.password.isNotEmpty()) {
                    key.password = CryptoUtil.decrypt(mKey, key.password)
                }
                if (key.confirmPassword.isNotEmpty()) {
                    key.confirmPassword = CryptoUtil.decrypt(mKey, key.confirmPassword)
                }
                if (key.url.isNotEmpty()) {
                    key.url = CryptoUtil.decrypt(mKey, key.url)
                }
                if (key.note.isNotEmpty()) {
                    key.note = CryptoUtil.decrypt(mKey, key.note)
                }
                // Each extra note's title and content are decrypted in place, so the adapter
                // receives plain text.
                for(n in extras) {
                    if (n.title.isNotEmpty()) {
                        n.title = CryptoUtil.decrypt(mKey, n.title)
                    }
                    if (n.content.isNotEmpty()) {
                        n.content = CryptoUtil.decrypt(mKey, n.content)
                    }
                }
                // The bound package names stay decrypted in memory until a save encrypts them
                // again.
                for(b in key.bundles) {
                    if (b.name.isNotEmpty()) {
                        b.name = CryptoUtil.decrypt(mKey, b.name)
                    }
                }
            } catch (e:Exception) {
                // A field left undecrypted would be encrypted again on save, so the key is not
                // opened for editing.
                e.printStackTrace()
                Toast.makeText(this, R.string.toast_err_master_password, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
        }

        // Runs only after every decryption has succeeded, so the adapter never shows ciphertext.
        setupAdapter()

        // Save flow: copy the adapter's fields, validate the name, hide the keyboard, then confirm
        // in a MessageDialog before anything is encrypted or written.
        val btnEdit = findViewById<RelativeLayout>(R.id.layoutSave)
        btnEdit.setOnClickListener {
            // 保存最新输入
            val newKey = adapter.getKey()
            // validateKeyName reads keyName, so these copies have to happen before it is called.
            keyName = newKey.name
            keyAccount = newKey.login
            keyPassword = newKey.password
            keyPassword2 = newKey.confirmPassword
            keyUrl = newKey.url
            keyNote = newKey.note
            keyColumn = newKey.category

            // 数据校验
            if (validateKeyName()) {
                // 隐藏虚拟键盘
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // currentFocus may be null, in which case a null window token is passed.
                inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                val builder = MessageDialog.builder(this)
                builder.setTitle(R.string.dialog_title_confirm)
                builder.setAnimStyle(R.style.WindowAnimationDropThrough)
                builder.setContentResId(R.string.dialog_content_confirm)
                builder.setPositiveText(R.string.button_save)
                builder.setPositiveColor(R.color.PURE_BLUE_500)
                builder.setNegativeText(R.string.button_cancel)
                builder.setNegativeListener(ConfirmDismissListener)
                builder.setPositiveListener { dialog, _ ->
                    // 重新加密数据
                    val mKeyTmp = mApplication.sessionKey
                    if (mKeyTmp.isNotEmpty()) {
                        // Inside let, it and key are the same Account, so setting key.time and
                        // it.* changes one object.
                        key.let {
                            it.extras = adapter.getExtras()
                            // Unix time in whole seconds. For example, a Date().time of 12,345,678
                            // ms is stored as 12,345.
                            key.time = (Date().time / 1000).toInt()
                            try {
                                // The activity's copies are encrypted, not key's fields, and they
                                // are copied onto key afterwards.
                                keyName = CryptoUtil.encrypt(mKeyTmp, keyName)
                                if (keyAccount.isNotEmpty()) {
                                    keyAccount = CryptoUtil.encrypt(mKeyTmp, keyAccount)
                                }
                                if (keyPassword.isNotEmpty()) {
                                    keyPassword = CryptoUtil.encrypt(mKeyTmp, keyPassword)
                                }
                                if (keyPassword2.isNotEmpty()) {
                                    keyPassword2 = CryptoUtil.encrypt(mKeyTmp, keyPassword2)
                                }
                                if (keyUrl.isNotEmpty()) {
                                    keyUrl = CryptoUtil.encrypt(mKeyTmp, keyUrl)
                                }
                                if (keyNote.isNotEmpty()) {
                                    keyNote = CryptoUtil.encrypt(mKeyTmp, keyNote)
                                }

                                // The adapter's extras are encrypted in place before updateKey
                                // receives them through it.extras.
                                for (n in it.extras) {
                                    if (n.title.isNotEmpty()) {
                                        n.title = CryptoUtil.encrypt(mKeyTmp, n.title)
                                    }
                                    if (n.content.isNotEmpty()) {
                                        n.content = CryptoUtil.encrypt(mKeyTmp, n.content)
                                    }
                                }

                                // These are the package names decrypted in onCreate, or an empty
                                // list if the clear-package menu item was used.
                                for (b in it.bundles) {
                                    if (b.name.isNotEmpty()) {
                                        b.name = CryptoUtil.encrypt(mKeyTmp, b.name)
                                    }
                                }
                            } catch (ee:Exception) {
                                ee.printStackTrace()
                            }

                            // Copies the encrypted strings and the chosen category onto the key
                            // that updateKey persists.
                            it.name = keyName
                            it.login = keyAccount
                            it.password = keyPassword
                            it.confirmPassword = keyPassword2
                            it.url = keyUrl
                            it.note = keyNote
                            it.category = keyColumn

                            mApplication.dbManager.updateKey(it)

                            val newIntent = Intent()
                            // Result code 1 is set only when a save was written, so the caller can
                            // tell an update from a plain back press.
                            setResult(1, newIntent)
                        }
                    } else {
                        Toast.makeText(this, R.string.err_master_password_must, Toast.LENGTH_SHORT).show()
                    }

                    // Runs in both branches, so the screen also closes after the "master password
                    // required" toast.
                    onBackPressed()
                    dialog.dismiss()
                }
                builder.build().show()
            }
        }
    }

    /**
     * Builds the adapter, attaches it to the list, gives it the decrypted key and extras, and then
     * loads the category names.
     */
    private fun setupAdapter() {
        val mApplication = application as AppNaxy

        // The first callback is ignored. Row actions go to ItemActionHandler.
        adapter = KeyEditAdapter(this, mApplication.dbManager, NoOpIntCallback, ItemActionHandler())

        val mListView = findViewById<RecyclerView>(R.id.recyclerView)
        mListView.adapter = adapter

        // toMutableList copies the list, but the Note objects inside it are still the ones
        // decrypted in onCreate.
        adapter.setKeyAndExtras(key, extras.toMutableList())

        // Runs after setKeyAndExtras, so the categories are set on an adapter that already holds
        // the key.
        populateAdapter()
    }

    /**
     * Builds the category labels and an id-to-position map for the adapter.
     */
    private fun populateAdapter() {
        val mApplication = application as AppNaxy
        // An empty session key means category names are shown exactly as stored, without
        // decryption.
        val useEncryption = mApplication.sessionKey.isNotEmpty()

        val categories = mApplication.dbManager.getCategories()
        val indexMap = HashMap<Int, Int>()
        val names = ArrayList<String>()

        for (cat in categories) {
            // An empty name, or a name that fails to decrypt, falls back to the category id. For
            // example, a category with id 7 and an empty name is listed as "7".
            val name = if (cat.name.isEmpty()) {
                cat.id.toString()
            } else if (useEncryption) {
                // 解密分类名
                try {
                    CryptoUtil.decrypt(mApplication.sessionKey, cat.name)
                } catch (ee: Exception) {
                    ee.printStackTrace()
                    cat.id.toString()
                }
            } else {
                cat.name
            }

            names.add(name)
            // The map's keys are category ids and its values are the categories' stored positions.
            indexMap[cat.id] = cat.position
        }

        adapter.setCategoriesAndSort(names, indexMap)
    }

    /**
     * Checks only that the name is non-empty, showing a toast when it is missing. It reads
     * keyName, so callers must set that field first.
     */
    private fun validateKeyName(): Boolean {
        var isValid = true

        if (keyName.isEmpty()) {
            Toast.makeText(this, R.string.err_key_name_none, Toast.LENGTH_SHORT).show()
            isValid = false
        }

        return isValid
    }

    /**
     * This listener and the next two do the same thing: the button only closes its dialog.
     */
    object ConfirmDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    object DialogDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    object ReEncryptDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Takes an Int and does nothing with it.
     */
    object NoOpIntCallback: (Int) -> Unit {
        override fun invoke(p1: Int) {
            // no-op
        }
    }

    /**
     * An inner class, because handling a row action needs the activity's adapter, dialog fields
     * and startActivityForResult.
     */
    inner class ItemActionHandler: (Int) -> Unit {
        override fun invoke(p1: Int) {
            onItemAction(p1)
        }

        /**
         * Codes 2 and 3 both open the generator with request code 2. The "column" extra (0 or 1)
         * records which password field receives the result. Code 6 opens the category picker.
         * Every other code is an extra row's position, and that row is removed.
         */
        fun onItemAction(type: Int) {
            when (type) {
                2 -> {
                    val intent = Intent(this@ActivityKeyEdit, ActivityGenerate::class.java)
                    intent.putExtra("column", 0)
                    // The generator's result arrives in onActivityResult under request code 2 for
                    // both password rows.
                    startActivityForResult(intent, 2)
                    ActionLogger.track(this@ActivityKeyEdit, 4)
                }

                3 -> {
                    val intent = Intent(this@ActivityKeyEdit, ActivityGenerate::class.java)
                    intent.putExtra("column", 1)
                    startActivityForResult(intent, 2)
                    ActionLogger.track(this@ActivityKeyEdit, 4)
                }

                6 -> {
                    // Hides the keyboard so the picker is not covered by it.
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    val builder = PickerDialog.builder(this@ActivityKeyEdit)
                    builder.setTitle(R.string.dialog_title_key_category)
                    builder.setAnimStyle(R.style.WindowAnimationDropThrough)
                    // The picker opens on the adapter's current sort index.
                    builder.setDefaultIndex(adapter.getSortIndex())
                    builder.setItems(adapter.getCategories())

                    builder.setPositiveText(R.string.button_ok)
                    builder.setPositiveColor(R.color.PURE_BLUE_500)
                    builder.setNegativeText(R.string.button_cancel)
                    builder.setNegativeListener(DialogDismissListener)
                    builder.setPositiveListener { dialog, _ ->
                        val mApplication = application as AppNaxy
                        // 获取选择的分类
                        val selectedIndex = this@ActivityKeyEdit.dialog!!.getSelectedIndex()
                        // The picker returns a list position, which is turned into a category
                        // through its stored position.
                        val category = mApplication.dbManager.getCategoryByPosition(selectedIndex)
                        keyColumn = category.id
                        // The adapter receives the category id, not the picker position.
                        adapter.setType(keyColumn)
                        dialog.dismiss()
                    }
                    dialog = builder.build()
                    dialog?.show()
                }

                else -> adapter.removeExtra(type)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2) {
            // 从密码生成器处返回值
            if (resultCode == 1) {
                // On result code 1, the data carries the generated password and the "column" that
                // was sent with the request. A missing column gives 0, the first password field.
                val password = data!!.getStringExtra("password")!!
                val column = data.getIntExtra("column", 0)
                adapter.setPassword(password, column)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_key_edit, menu)
        // Returning true shows the inflated menu.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Re-encrypt: the same copy, validate and save steps as the save button, but encrypted
            // with a password typed now instead of the session key, and no session key is needed.
            R.id.action_reencrypt -> {
                val newKey = adapter.getKey()
                keyName = newKey.name
                keyAccount = newKey.login
                keyPassword = newKey.password
                keyPassword2 = newKey.confirmPassword
                keyUrl = newKey.url
                keyNote = newKey.note
                keyColumn = newKey.category

                // 数据校验
                if (validateKeyName()) {
                    // 隐藏虚拟键盘
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    val builder = PasswordInputDialog.builder(this)
                    builder.setTitle(R.string.dialog_title_re_encrypt)
                    builder.setHintRes(R.string.master_password)
                    builder.setErrorMessage(R.string.err_master_password_none)
                    builder.setWindowAnimations(R.style.WindowAnimationDropThrough)
                    builder.setPositiveText(R.string.button_save)
                    builder.setPositiveColor(R.color.PURE_YELLOW_500)
                    builder.setNegativeText(R.string.button_cancel)
                    builder.setNegativeListener(ReEncryptDismissListener)
                    builder.setPositiveListener { dialog, _ ->
                        if (masterDialog!!.validateInput()) {
                            val password = masterDialog?.getInput()

                            key.let {
                                it.extras = adapter.getExtras()
                                key.time = (Date().time / 1000).toInt()
                                try {
                                    // Every field is encrypted with the typed password. Empty
                                    // fields other than the name are still left as they are.
                                    keyName = CryptoUtil.encrypt(password, keyName)
                                    if (keyAccount.isNotEmpty()) {
                                        keyAccount = CryptoUtil.encrypt(password, keyAccount)
                                    }
                                    if (keyPassword.isNotEmpty()) {
                                        keyPassword = CryptoUtil.encrypt(password, keyPassword)
                                    }
                                    if (keyPassword2.isNotEmpty()) {
                                        keyPassword2 = CryptoUtil.encrypt(password, keyPassword2)
                                    }
                                    if (keyUrl.isNotEmpty()) {
                                        keyUrl = CryptoUtil.encrypt(password, keyUrl)
                                    }
                                    if (keyNote.isNotEmpty()) {
                                        keyNote = CryptoUtil.encrypt(password, keyNote)
                                    }

                                    for (n in it.extras) {
                                        if (n.title.isNotEmpty()) {
                                            n.title = CryptoUtil.encrypt(password, n.title)
                                        }
                                        if (n.content.isNotEmpty()) {
                                            n.content = CryptoUtil.encrypt(password, n.content)
                                        }
                                    }

                                    for (b in it.bundles) {
                                        if (b.name.isNotEmpty()) {
                                            b.name = CryptoUtil.encrypt(password, b.name)
                                        }
                                    }
                                } catch (ee:Exception) {
                                    ee.printStackTrace()
                                }

                                it.name = keyName
                                it.login = keyAccount
                                it.password = keyPassword
                                it.confirmPassword = keyPassword2
                                it.url = keyUrl
                                it.note = keyNote
                                it.category = keyColumn

                                val mApplication = application as AppNaxy
                                // Writes the key encrypted under the typed password, with the same
                                // Account fields the save button writes.
                                mApplication.dbManager.updateKey(it)

                                val newIntent = Intent()
                                // Result code 1 reports the update, as the save button does.
                                setResult(1, newIntent)
                            }

                            // The screen closes before the dialog is dismissed.
                            onBackPressed()

                            dialog.dismiss()
                        }
                    }

                    masterDialog = builder.build()
                    masterDialog?.show()
                }

                true
            }
            R.id.action_clear_package -> {
                // Only the in-memory list is emptied, and nothing is written here. A later save or
                // re-encrypt then has no package names to encrypt.
                key.bundles = emptyList()
                true
            }
            R.id.action_add -> {
                // Adds an extra row in the adapter. Removing a row goes through ItemActionHandler
                // with the row's position.
                adapter.addExtra()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Every path that closes this screen through onBackPressed also logs action 1, after the
     * activity finishes.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
        ActionLogger.track(this, 1)
    }
}
