/*
 * Lets the user search the stored keys and pick one, returning its id to the calling activity.
 * onCreate reads the master code from the intent, sets up the list and adapter, then decrypts
 * every key's name, login and note into a searchable text tagged with its list position. Each edit
 * in the search box runs a case-insensitive substring match over those texts and passes the
 * matching positions to the adapter. The adapter's first callback returns result code 1 with the
 * key id and closes the screen. initAdapter must run before loadKeys and any filtering, because
 * both use mAdapter.
 */
package com.dradador.xykey.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradador.xykey.component.CardItemAdapter
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.regex.Pattern

class ActivityAutoSelect : BaseActivity() {
    private lateinit var mAdapter: CardItemAdapter
    /**
     * One map per key that decrypted: "name" holds the joined plain text and "pos" holds that
     * key's index in getAllKeys order.
     */
    private lateinit var searchKeyModel: MutableList<Map<String, Any>>

    private var searchText: String = ""
    /**
     * Master code from the "master" extra, used to decrypt keys here and passed to the adapter for
     * the same job.
     */
    private var mEncryptCode: String = ""

    private fun initAdapter() {
        // The first callback takes an item, puts its key id under "keyID", sets result 1 and
        // closes through onBackPressed, which also logs action 5.
        mAdapter = CardItemAdapter(this, (application as AppNaxy).dbManager, {
            // create intent
            val data = Intent()
            // pass the selected item's key id
            data.putExtra("keyID", mAdapter.getKeyId(it))
            // return intent
            setResult(1, data)
            onBackPressed()
        }, {

        }, {

        });

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // connect adapter with list
        recyclerView.adapter = mAdapter
        // set list
        mAdapter.setFilteredItems((application as AppNaxy).dbManager.getAllKeys(), mEncryptCode, arrayListOf())
    }

    private fun loadKeys() {
        searchKeyModel = ArrayList()

        // pos advances for every key, including ones that fail to decrypt, so stored positions
        // stay aligned with getAllKeys.
        var pos = 0
        val keys = (application as AppNaxy).dbManager
        // 逐个分析
        for (v in keys.getAllKeys()) {
            try {
                val map: HashMap<String, Any> = hashMapOf(
                        "name" to ""
                )
                // The name is always decrypted, while login and note are decrypted only when
                // non-empty. For example, name "a", empty login and note "x" give the text "ax".
                val sName = CryptoUtil.decrypt(mEncryptCode, v.name)
                var sLogin = ""
                if (v.login.isNotEmpty()) {
                    sLogin = CryptoUtil.decrypt(mEncryptCode, v.login)
                }
                var sNote = ""
                if (v.note.isNotEmpty()) {
                    sNote = CryptoUtil.decrypt(mEncryptCode, v.note)
                }

                map["name"] = "$sName$sLogin$sNote"
                map["pos"] = pos

                searchKeyModel.add(map)
            } catch (e: Exception) {
                // A key that fails to decrypt is left out of the search model but still takes up
                // its position.
                e.printStackTrace()
            }

            pos += 1
        }

        mAdapter.setFilteredItems((application as AppNaxy).dbManager.getAllKeys(), mEncryptCode, listOf())
    }

    private val hasSearchText: Boolean
        get() = this.searchText.isNotEmpty()

    /**
     * search the keywords with a valid text
     *
     * @param searchText valid text
     */
    private fun filterKeys(searchText: String) {
        // keywords number
        val nKeyNumber = searchKeyModel.size
        // searched keywords'position
        val itemPos = ArrayList<Int>()
        for (i in 0 until nKeyNumber) {
            // Pattern.quote makes the typed text literal and (?i) ignores case, so "A.B" matches
            // only a literal "a.b" in any case.
            val pattern = Pattern.compile("(?i)" + Pattern.quote(searchText))
            if (pattern.matcher(this.searchKeyModel[i]["name"] as String).find()) {
                itemPos.add(this.searchKeyModel[i]["pos"] as Int)
            }
        }

        // change the key item list
        mAdapter.setFilteredItems((application as AppNaxy).dbManager.getAllKeys(), mEncryptCode, itemPos)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Runs after the default back handling, so it is logged on every exit path that goes
        // through this method.
        ActionLogger.track(this, 5)
    }

    /**
     * Override to handle Toolbar click event
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Throws if the caller did not pass the "master" extra.
        mEncryptCode = intent.getStringExtra("master")!!

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getText(R.string.activity_title_search)

        // get layout manager
        val linearLayoutManager = LinearLayoutManager(this)
        // get listview in this layout
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // set the layout manager
        recyclerView.layoutManager = linearLayoutManager

        initAdapter()

        loadKeys()

        findViewById<EditText>(R.id.editString).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The trim drops spaces and control characters at both ends. Filtering runs only
                // when something is left.
                searchText = findViewById<EditText>(R.id.editString).text.toString().trim { it <= ' ' }
                if (hasSearchText) {
                    filterKeys(searchText)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        findViewById<EditText>(R.id.editString).isFocusable = true
        findViewById<EditText>(R.id.editString).isFocusableInTouchMode = true
        // The search box takes focus, and the next call toggles the soft keyboard so typing can
        // start right away.
        findViewById<EditText>(R.id.editString).requestFocus()

        (findViewById<EditText>(R.id.editString).context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
