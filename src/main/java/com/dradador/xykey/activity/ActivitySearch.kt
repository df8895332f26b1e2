/*
 * Lets the user search stored keys by typing text; each key is shown as a card that can be viewed,
 * copied from or edited. On creation the adapter is built, the session key is copied into
 * mEncryptCode, and loadKeyModel decrypts each key's name, login and note into an in-memory index
 * of searchable strings. Each text change runs filterKeys over that index and passes the matching
 * positions, with a fresh key list from dbManager, to the adapter. Returning from the view or edit
 * screen with result 1 rebuilds the index and passes result 1 on to the calling screen.
 */
package com.dradador.xykey.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dradador.xykey.component.CardItemAdapter
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.CryptoUtil
import java.util.regex.Matcher
import java.util.regex.Pattern

class ActivitySearch : BaseActivity() {
    /**
     * Trimmed copy of the search box text, updated on every text change.
     */
    private var searchText: String = "" // 搜索的文本
    private lateinit var mAdapter: CardItemAdapter // 卡片适配器，用来显示和处理每个卡片
    /**
     * Stays as its initial value until onCreate copies the session key in, after initAdapter has
     * already run.
     */
    private var mEncryptCode: String = ""    // 解密卡片内容所用的密钥
    /**
     * Search index: each map holds "name", the decrypted name, login and note joined with no
     * separator, and "pos", that key's index in getAllKeys().
     */
    private lateinit var searchKeyModel: MutableList<MutableMap<String, Any>>

    // 初始化卡片适配器：点击卡片查看详细信息，另有复制和编辑的回调
    private fun initAdapter() {
        // All three callbacks check sessionKey first, so cards cannot be opened, copied from or
        // edited until a master password has been entered.
        val appGlobalContext = application as AppNaxy
        mAdapter = CardItemAdapter(this, appGlobalContext.dbManager,
                { i: Int ->
                    if (appGlobalContext.sessionKey.isNotEmpty()) {
                        val intent = Intent(this, ActivityKeyView::class.java)
                        intent.putExtra("keyID", mAdapter.getKeyId(i))
                        // Request code 2 is shared with the edit callback, so onActivityResult
                        // refreshes the same way after either screen.
                        startActivityForResult(intent, 2)
                        ActionLogger.track(this, 0)
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.err_master_password_must), Toast.LENGTH_SHORT).show()
                    }
                },
                { i: Int ->
                    if (appGlobalContext.sessionKey.isNotEmpty()) {
                        try {
                            val sessionKey = appGlobalContext.sessionKey
                            // 先解密一次，用来验证主密码是否正确
                            CryptoUtil.decrypt(sessionKey, mAdapter.getEncryptedName(i))
                            // The sheet is only built after the test decrypt succeeds; a wrong
                            // session key throws and falls through to the master-password toast
                            // instead.
                            val bottomSheetDialog = BottomSheetDialog(this)
                            val layoutInflater = layoutInflater
                            val dialog_view = layoutInflater.inflate(R.layout.dialog_copy, null)
                            bottomSheetDialog.setContentView(dialog_view)

                            dialog_view.findViewById<RelativeLayout>(R.id.action_copy_account).setOnClickListener {
                                ActionLogger.copyToClipboard(applicationContext, mAdapter.getDecryptedAccount(i))
                                bottomSheetDialog.dismiss()
                            }

                            dialog_view.findViewById<RelativeLayout>(R.id.action_copy_password).setOnClickListener {
                                ActionLogger.copyToClipboard(applicationContext, mAdapter.getDecryptedPassword(i))
                                bottomSheetDialog.dismiss()
                            }

                            dialog_view.findViewById<RelativeLayout>(R.id.action_copy_password2).setOnClickListener {
                                ActionLogger.copyToClipboard(applicationContext, mAdapter.getDecryptedPassword2(i))
                                bottomSheetDialog.dismiss()
                            }

                            dialog_view.findViewById<RelativeLayout>(R.id.action_copy_to_url).setOnClickListener {
                                try {
                                    // Uri.parse and startActivity sit in the same try, so a
                                    // decrypt failure or having no app to open the link both end
                                    // in the URL error toast; the sheet is dismissed before the
                                    // launch, so it closes even when that fails.
                                    val uri = Uri.parse(mAdapter.getDecryptedUrl(i))
                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                    bottomSheetDialog.dismiss()
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(applicationContext, getString(R.string.toast_err_url), Toast.LENGTH_SHORT).show()
                                }
                            }

                            bottomSheetDialog.show()

                        } catch (e: Exception) {
                            Toast.makeText(applicationContext, getString(R.string.toast_err_master_password), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.err_master_password_must), Toast.LENGTH_SHORT).show()
                    }
                },
                { i: Int ->
                    if (appGlobalContext.sessionKey.isNotEmpty()) {
                        try {
                            val sessionKey = appGlobalContext.sessionKey
                            // 先解密一次，用来验证主密码是否正确
                            CryptoUtil.decrypt(sessionKey, mAdapter.getEncryptedName(i))
                            // Edit is opened only after the test decrypt passes, the same check
                            // the copy sheet uses.
                            val intent = Intent(this, ActivityKeyEdit::class.java)
                            intent.putExtra("keyID", mAdapter.getKeyId(i))
                            startActivityForResult(intent, 2)
                            ActionLogger.track(this, 0)
                        } catch (e: Exception) {
                            Toast.makeText(applicationContext, getString(R.string.toast_err_master_password), Toast.LENGTH_SHORT).show()
                        }
                    }
                })

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = mAdapter
        // Gives the adapter the full key list together with an empty index list.
        mAdapter.setFilteredItems(appGlobalContext.dbManager.getAllKeys(), mEncryptCode, ArrayList())
    }

    /**
     * Rebuilds searchKeyModel from scratch, so it must run after mEncryptCode holds the session
     * key and again whenever keys change.
     */
    private fun loadKeyModel() {
        searchKeyModel = ArrayList()
        var key_name: String
        var model: MutableMap<String, Any>

        val appGlobalContext = application as AppNaxy
        val keyData = appGlobalContext.dbManager.getAllKeys()

        for (i in keyData.indices) {
            try {
                model = HashMap()
                // If any of the three decrypts throws, the catch skips the whole key, so that key
                // never appears in search results; later keys keep their own "pos", so positions
                // are not shifted.
                key_name = CryptoUtil.decrypt(mEncryptCode, keyData[i].name)
                // Login and note are decrypted only when non-empty. Joining them with no separator
                // lets a query span field boundaries: name "ab" plus login "cd" gives "abcd",
                // which matches "bc".
                key_name += if (keyData[i].login.isNotEmpty())
                    CryptoUtil.decrypt(mEncryptCode, keyData[i].login) else ""
                key_name += if (keyData[i].note.isNotEmpty())
                    CryptoUtil.decrypt(mEncryptCode, keyData[i].note) else ""
                model["name"] = key_name
                // "pos" is the index into keyData. filterKeys later passes these indices with a
                // fresh getAllKeys() result, so both lists must keep the same order.
                model["pos"] = i
                searchKeyModel.add(model)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Leaves the adapter showing the key list with no filtered indices once the index is
        // rebuilt.
        mAdapter.setFilteredItems(appGlobalContext.dbManager.getAllKeys(), mEncryptCode, emptyList<Int>())
    }

    private fun hasSearchText(): Boolean {
        return searchText.isNotEmpty()
    }

    /**
     * Collects the "pos" of each indexed key whose joined text contains the query, keeping the
     * index order, and hands them to the adapter.
     */
    private fun filterKeys(query: String) {
        var pattern: Pattern
        var matcher: Matcher
        var key_name: String
        val countOfKeys = searchKeyModel.size
        val filteredKeysId = ArrayList<Int>()

        for (i in 0 until countOfKeys) {
            // 按字面文本不区分大小写匹配
            pattern = Pattern.compile("(?i)" + Pattern.quote(query))
            key_name = searchKeyModel[i]["name"] as String
            matcher = pattern.matcher(key_name)
            // find() looks for the query anywhere in the joined text, not just at its start.
            if (matcher.find()) {
                filteredKeysId.add(searchKeyModel[i]["pos"] as Int)
            }
        }

        val appGlobalContext = application as AppNaxy
        // The indices come from the list loadKeyModel read, so they are only correct if this new
        // getAllKeys() call returns keys in that same order.
        mAdapter.setFilteredItems(appGlobalContext.dbManager.getAllKeys(), mEncryptCode, filteredKeysId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 当从编辑卡片或查看卡片页面返回时，刷新数据
        if (requestCode == 2 && resultCode == 1) {
            //重新加载卡片
            val appGlobalContext = application as AppNaxy
            mAdapter.setFilteredItems(appGlobalContext.dbManager.getAllKeys(), mEncryptCode, ArrayList())
            //重新加载搜索索引缓存
            loadKeyModel()
            //通知上一个 Activity 可以进行重绘
            val intent = Intent()
            // Result 1 is what this screen checks for itself, so the calling screen is passed the
            // same signal to redraw its own list.
            setResult(1, intent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, so the event is tracked even though the activity is
        // already finishing.
        ActionLogger.track(this, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        title = getText(R.string.activity_title_search)

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        val appNaxy = application as AppNaxy
        // initAdapter must run before loadKeyModel, because loadKeyModel ends by calling into
        // mAdapter, a lateinit field.
        initAdapter()

        // The key must be set before loadKeyModel runs, because every decrypt call there uses
        // mEncryptCode.
        mEncryptCode = appNaxy.sessionKey
        loadKeyModel()

        val searchEdit = findViewById<EditText>(R.id.editString)
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // trim with it <= ' ' drops spaces and control characters at both ends, so "
                // abc\n" becomes "abc".
                searchText = findViewById<EditText>(R.id.editString).text.toString().trim { it <= ' ' }
                // An empty or all-space query does not call filterKeys, so the adapter keeps the
                // last filtered result.
                if (hasSearchText())
                    filterKeys(searchText)
            }

            override fun afterTextChanged(arg0: Editable) {}
        })

        searchEdit.isFocusable = true
        searchEdit.isFocusableInTouchMode = true
        // Focus is requested before the IME call below, which toggles the soft keyboard so that it
        // opens with the search box when it starts hidden.
        searchEdit.requestFocus()
        (findViewById<EditText>(R.id.editString).context.
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // Sends the toolbar up arrow through onBackPressed so it is tracked the same way
                // as the system back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
