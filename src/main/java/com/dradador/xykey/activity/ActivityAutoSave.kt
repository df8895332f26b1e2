/*
 * Adds a new key (an Account) built from a login, password and package name passed in by the
 * launching intent, and shows it for editing through KeyEditAdapter. On save, after a confirmation
 * dialog, the text fields, extra notes and bundle names are encrypted with the application's
 * sessionKey and the Account is upserted through dbManager. Categories are read from the database,
 * decrypted for display, and the one at position 0 becomes the default. A password generator
 * activity and a category picker feed their choices back into the adapter. onCreate must store the
 * session key before setupRecyclerView runs, because loadCategories decrypts with it.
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
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.Account
import app.model.Bundle2
import app.model.Hero
import app.model.Note
import com.dradador.xykey.component.PickerDialog
import com.dradador.xykey.component.KeyEditAdapter
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Date

class ActivityAutoSave : BaseActivity() {

    private lateinit var adapter: KeyEditAdapter
    /**
     * Category id chosen for the key, from the adapter on save or from the picker.
     */
    private var selectedId = 0
    private var keyModel = Account()
    private lateinit var categoryDialog: PickerDialog

    /**
     * These fields are refilled from the adapter on every save click and then overwritten in place
     * with ciphertext by the confirm listener.
     */
    private var keyName = ""
    private var account = ""
    private var password = ""
    private var password2 = ""
    private var url = ""
    private var note = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_key_edit)
        setTitle(getText(R.string.activity_title_key_add))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val llm = LinearLayoutManager(this)
        val mRecyclerView: RecyclerView = findViewById(R.id.recyclerView)
        mRecyclerView.layoutManager = llm
        // The launching intent must carry user_name, password, package_name and master, otherwise
        // the !! throws during onCreate.
        keyModel.login = intent.getStringExtra("user_name")!!
        keyModel.password = intent.getStringExtra("password")!!
        val bundles: List<Bundle2> = keyModel.bundles
        val bundle2 = Bundle2()
        bundle2.name = intent.getStringExtra("package_name")!!
        // Appends the incoming package name as a new bundle entry, building a new list rather than
        // changing the existing one.
        keyModel.bundles = bundles + bundle2
        val naxy: AppNaxy = application as AppNaxy
        // The session key must be set here, before setupRecyclerView, because loadCategories and
        // the save path both read it.
        naxy.sessionKey = intent.getStringExtra("master")!!
        setupRecyclerView()
        val textSave = findViewById<TextView>(R.id.textSave)
        textSave.setText(R.string.button_add)
        val layoutSave = findViewById<RelativeLayout>(R.id.layoutSave)
        layoutSave.setOnClickListener { v ->
            val newKey = adapter.getKey()
            keyName = newKey.name
            account = newKey.login
            password = newKey.password
            password2 = newKey.confirmPassword
            url = newKey.url
            note = newKey.note
            selectedId = newKey.category
            // Only the name is required. Every other field may be empty.
            if (validateKeyName()) {
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                val d: MessageDialog.Builder = MessageDialog.builder(this)
                d.setTitle(R.string.dialog_title_key_add)
                d.setAnimStyle(R.style.WindowAnimationDropThrough)
                d.setContentResId(R.string.dialog_content_key_add)
                d.setPositiveText(R.string.button_add)
                d.setPositiveColor(R.color.PURE_BLUE_500)
                d.setNegativeText(R.string.button_cancel)
                d.setNegativeListener(KeyAddDismissListener)
                d.setPositiveListener { di, which ->
                    val saveAccount = Account()
                    // Without a session key nothing is stored, but the activity still closes
                    // below.
                    if (naxy.sessionKey.isNotEmpty()) {
                        val key = naxy.sessionKey
                        saveAccount.extras = adapter.getExtras()
                        saveAccount.bundles = adapter.getKey().bundles
                        // Seconds since the epoch, truncated to Int.
                        saveAccount.time = (Date().time / 1000).toInt()
                        // The hash is taken from the plaintext name plus the timestamp, so it must
                        // be computed before keyName is encrypted just below.
                        saveAccount.hash = CryptoUtil.md5(keyName + saveAccount.time)
                        //加密
                        try {
                            // The name is encrypted unconditionally because validateKeyName
                            // already rejected an empty one. The other fields are encrypted only
                            // when non-empty, so empty fields stay empty.
                            keyName = CryptoUtil.encrypt(key, keyName)
                            if (account.isNotEmpty()) {
                                account = CryptoUtil.encrypt(key, account)
                            }
                            if (password.isNotEmpty()) {
                                password = CryptoUtil.encrypt(key, password)
                            }
                            if (password2.isNotEmpty()) {
                                password2 = CryptoUtil.encrypt(key, password2)
                            }
                            if (url.isNotEmpty()) {
                                url = CryptoUtil.encrypt(key, url)
                            }
                            if (note.isNotEmpty()) {
                                note = CryptoUtil.encrypt(key, note)
                            }
                            val extras: MutableList<Note> = saveAccount.extras
                            for (noteModel: Note in extras) {
                                if (noteModel.title.isNotEmpty()) {
                                    noteModel.title = CryptoUtil.encrypt(key, noteModel.title)
                                }
                                if (noteModel.content.isNotEmpty()) {
                                    noteModel.content = CryptoUtil.encrypt(key, noteModel.content)
                                }
                            }
                            val bundles: List<Bundle2> = saveAccount.bundles
                            for (bundle2: Bundle2 in bundles) {
                                if (bundle2.name.isNotEmpty()) {
                                    bundle2.name = CryptoUtil.encrypt(key, bundle2.name)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onBackPressed()
                            di.dismiss()
                            return@setPositiveListener
                        }
                        saveAccount.name = keyName
                        saveAccount.login = account
                        saveAccount.password = password
                        saveAccount.confirmPassword = password2
                        saveAccount.url = url
                        saveAccount.note = note
                        saveAccount.category = selectedId
                        saveAccount.level = 1
                        naxy.dbManager.upsertKey(saveAccount)

                        val output = Intent()
                        // Result code 1 tells the caller that a key was stored.
                        setResult(1, output)
                    }
                    onBackPressed()
                    di.dismiss()
                }
                d.build().show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_key_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                // Adds a blank extra note row to the editor.
                adapter.addExtra()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Category names are stored encrypted. An empty name, or one that fails to decrypt, is shown
     * as the category id instead. Without a session key the stored text is shown unchanged.
     */
    private fun loadCategories() {
        val naxy: AppNaxy = application as AppNaxy
        val heroes = naxy.dbManager.getCategories()
        val indexes = HashMap<Int, Int>()
        val categories = ArrayList<String>()
        for (hero: Hero in heroes) {
            var name = hero.name
            if (name.isEmpty()) {
                name = hero.id.toString()
            } else {
                if (naxy.sessionKey.isNotEmpty()) {
                    try {
                        name = CryptoUtil.decrypt(naxy.sessionKey, name)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        name = hero.id.toString()
                    }
                }
            }
            categories.add(name)
            // a category at position 0 is the default one for a new key
            if (hero.position == 0) {
                adapter.getKey().category = hero.id
            }
            // Maps each category id to its position for the adapter's sorting.
            indexes[hero.id] = hero.position
        }
        adapter.setCategoriesAndSort(categories, indexes)
    }

    private fun validateKeyName(): Boolean {
        if (keyName.isEmpty()) {
            Toast.makeText(this, R.string.err_key_name_none, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Every back navigation is logged, including the ones triggered after saving or cancelling the
     * dialog.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActionLogger.track(this, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 matches the generator launch in setupRecyclerView. The returned column is
        // the same 0 or 1 that was sent, so the password lands in the field it was generated for.
        if (requestCode == 2 && resultCode == 1) {
            val password: String = data!!.getStringExtra("password")!!
            val column: Int = data.getIntExtra("column", 0)
            adapter.setPassword(password, column)
        }
    }

    /**
     * The second callback reacts to taps on editor rows by position. Positions 2 and 3 open the
     * password generator, 6 opens the category picker, and any other position removes that extra
     * row.
     */
    private fun setupRecyclerView() {
        val naxy: AppNaxy = application as AppNaxy
        adapter = KeyEditAdapter(this, naxy.dbManager, {},
                { position ->
                    if (position == 2 || position == 3) {
                        val intent = Intent(this, ActivityGenerate::class.java)
                        // Position 2 maps to column 0 and position 3 to column 1.
                        intent.putExtra("column", if (position == 2) 0 else 1)
                        startActivityForResult(intent, 2)
                        ActionLogger.track(this, 4)
                    } else if (position == 6) {
                        val im: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        im.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        val d: PickerDialog.Builder = PickerDialog.builder(this)
                        d.setTitle(R.string.dialog_title_key_category)
                        d.setAnimStyle(R.style.WindowAnimationDropThrough)
                        d.setDefaultIndex(adapter.getSortIndex())
                        d.setItems(adapter.getCategories())
                        d.setPositiveText(R.string.button_ok)
                        d.setPositiveColor(R.color.PURE_BLUE_500);
                        d.setNegativeText(R.string.button_cancel)
                        d.setNegativeListener(PickerDismissListener)
                        d.setPositiveListener { dia, which ->
                            val hero = naxy.dbManager.getCategoryByPosition(categoryDialog.selectedIndex)
                            selectedId = hero.id
                            adapter.setType(selectedId)
                            dia.dismiss()
                        }
                        categoryDialog = d.build()
                        categoryDialog.show()
                    } else {
                        adapter.removeExtra(position)
                    }
                })
        val mRecyclerView: RecyclerView = findViewById(R.id.recyclerView)
        mRecyclerView.adapter = adapter
        // Must run before loadCategories, which writes the default category into the key this
        // installs.
        adapter.setKeyAndExtras(keyModel,ArrayList())
        loadCategories()
    }

    companion object {
        /**
         * Shared dismiss-only listeners. They hold no reference to an activity instance.
         */
        private val KeyAddDismissListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }
        private val PickerDismissListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }
    }

}
