/*
 * Lets the user fill in a new key entry and stores it in the app's database. setupAdapter builds a
 * KeyEditAdapter over a blank Account and loads the category list. The adapter's action callback
 * opens the category picker, starts ActivityGenerate for a password, or removes an extra row.
 * Tapping the save bar copies the adapter's key into the string fields, checks the name and asks
 * for confirmation. It then encrypts non-empty fields with the session key, inserts the Account,
 * sets result 1 and closes the screen.
 */
package com.dradador.xykey.activity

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
import com.dradador.xykey.component.PickerDialog
import com.dradador.xykey.component.KeyEditAdapter
import com.dradador.xykey.component.MessageDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Date

class ActivityKeyAdd : BaseActivity() {

	/**
	 * Working copies of the key's fields. They are filled from the adapter on save, replaced by
	 * their encrypted forms, then copied into the stored Account.
	 */
	private var strKeyName: String = ""
	private var strKeyAccount: String = ""
	private var strKeyPassword: String = ""
	private var strKeyPassword2: String = ""
	private var strKeyURL: String = ""
	private var strKeyNote: String = ""
	/**
	 * Set by the category picker, but the save handler rereads it from the adapter's key, so the
	 * key's category is what gets stored.
	 */
	private var categoryId = 0

	private lateinit var mAdapter: KeyEditAdapter
	private lateinit var dlgCategory: PickerDialog

	/**
	 * Builds the picker titles in the order the categories are returned, plus a map from category
	 * id to position. Names are decrypted when a session key is set; an empty name or a failed
	 * decrypt falls back to the id, so category 7 shows as "7". The category at position 0 becomes
	 * the new key's default.
	 */
	private fun loadCategories() {
		val app = application as AppNaxy
        val categories = app.dbManager.categories
		val pairs = HashMap<Int, Int>()
		val titles = mutableListOf<String>()
		categories.forEach {
			var title = it.name
			if (title.isEmpty()) {
				title = "${it.id}"
			} else if (app.sessionKey.isNotEmpty()){
				try {
					title = CryptoUtil.decrypt(app.sessionKey, title)
				} catch (e: Exception) {
					e.printStackTrace()
					title = "${it.id}"
				}
			}
			titles.add(title)
			// With no category at position 0, the key keeps whatever category a blank Account
			// starts with.
			if (it.position == 0) {
				mAdapter.getKey().category = it.id
			}

			pairs[it.id] = it.position
		}

		mAdapter.setCategoriesAndSort(titles, pairs)
	}

	/**
	 * Only the name is required; every other field may stay empty.
	 */
	private fun validateName(): Boolean {
		var valid = true
		if (strKeyName.isEmpty()) {
			Toast.makeText(this, R.string.err_key_name_none, Toast.LENGTH_SHORT).show()
			valid = false
		}

		return valid
	}

	private fun setupAdapter() {
		val naxyApp = application as AppNaxy
		// The first callback is left empty; the second receives an action code from the adapter.
		mAdapter = KeyEditAdapter(this, naxyApp.dbManager, {

		}, {
            when(it) {
				// 6: pick the category
				6 -> {
					val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

					val builder = PickerDialog.builder(this)
					builder.setTitle(R.string.dialog_title_key_category)
					builder.setAnimStyle(R.style.WindowAnimationDropThrough)
					builder.setDefaultIndex(mAdapter.getSortIndex())
					builder.setItems(mAdapter.getCategories())
					builder.setPositiveText(R.string.button_ok)
					builder.setPositiveColor(R.color.PURE_BLUE_500)
					builder.setNegativeText(R.string.button_cancel)
					builder.setNegativeListener { dialog, _ ->
						dialog.dismiss()
					}
					builder.setPositiveListener { dialog, _ ->
						val hero = naxyApp.dbManager.getCategoryByPosition(dlgCategory.selectedIndex)
						categoryId = hero.id
						mAdapter.setType(categoryId)
						dialog.dismiss()
					}
					dlgCategory = builder.build()
					dlgCategory.show()
				}
				// 2 and 3: generate the first or the second password
				2, 3 -> {
					val intent = Intent(this, ActivityGenerate::class.java)
					// Code 3 asks for the second password column and code 2 for the first; the
					// generator sends the column back in its result.
					val column = if (it == 3) 1 else 0
					intent.putExtra("column", column)
					// Request code 2 is matched in onActivityResult.
					startActivityForResult(intent, 2)
					ActionLogger.track(this, 4)
				}
				else -> {
					// Any other code is passed to removeExtra unchanged.
					mAdapter.removeExtra(it)
				}
			}
        })

		val lstKeys = findViewById<RecyclerView>(R.id.recyclerView)
		lstKeys.adapter = mAdapter

		// The key must be set before loadCategories, which writes its category.
		mAdapter.setKeyAndExtras(Account(), mutableListOf())

		loadCategories()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only result code 1 from the generator carries a password; any other result leaves the
		// fields as they are.
		if (requestCode == 2 && resultCode == 1) {
			val generated = data!!.getStringExtra("password")!!
			val column = data.getIntExtra("column", 0)
			mAdapter.setPassword(generated, column)
		}
	}

	override fun onBackPressed() {
		super.onBackPressed()

		ActionLogger.track(this, 1)
	}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_key_edit)

		title = this.getText(R.string.activity_title_key_add)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		val linearLayoutManager = LinearLayoutManager(this)
		val lstKeys = findViewById<RecyclerView>(R.id.recyclerView)
		lstKeys.layoutManager = linearLayoutManager

		val naxyApp = application as AppNaxy

		setupAdapter()

		val txtDone = findViewById<TextView>(R.id.textSave)
		txtDone.setText(R.string.button_add)

		val lytDone = findViewById<RelativeLayout>(R.id.layoutSave)
		lytDone.setOnClickListener {
			// The key is read fresh on each tap, so edits made after a rejected attempt are saved.
			val key = mAdapter.getKey()
			strKeyName = key.name
			strKeyAccount = key.login
			strKeyPassword = key.password
			strKeyPassword2 = key.confirmPassword
			strKeyURL = key.url
			strKeyNote = key.note
			categoryId = key.category
			if (validateName()) {
				val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
				imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

				val builder = MessageDialog.builder(this)
				builder.setTitle(R.string.dialog_title_key_add)
				builder.setAnimStyle(R.style.WindowAnimationDropThrough)
				builder.setContentResId(R.string.dialog_content_key_add)
				builder.setPositiveText(R.string.button_add)
				builder.setPositiveColor(R.color.PURE_BLUE_500)
				builder.setNegativeText(R.string.button_cancel)
				builder.setNegativeListener { dialog, _ ->
					dialog.dismiss()
				}
				builder.setPositiveListener { dialog, _ ->
					val saveAccount = Account()
					// Without a master key nothing is saved and no result is set: a toast says so and
					// the screen closes below.
					if (naxyApp.sessionKey.isNotEmpty()) {
						val code = naxyApp.sessionKey

						saveAccount.extras = mAdapter.getExtras()
						// Seconds since the epoch, narrowed to Int.
						saveAccount.time = (Date().time / 1000).toInt()
						// The hash is taken from the plain name before it is encrypted below. For
						// example, name "Mail" with time 1700000000 hashes "Mail1700000000";
						// moving this line after encryption would change the hash.
						saveAccount.hash = CryptoUtil.md5(strKeyName + saveAccount.time)

						try {
							// The name is always encrypted because validateName rejected an empty
							// one. The other fields are encrypted only when non-empty, so empty
							// fields stay empty.
							strKeyName = CryptoUtil.encrypt(code, strKeyName)
							if (strKeyAccount.isNotEmpty()) {
								strKeyAccount = CryptoUtil.encrypt(code, strKeyAccount)
							}
							if (strKeyPassword.isNotEmpty()) {
								strKeyPassword = CryptoUtil.encrypt(code, strKeyPassword)
							}
							if (strKeyPassword2.isNotEmpty()) {
								strKeyPassword2 = CryptoUtil.encrypt(code, strKeyPassword2)
							}
							if (strKeyURL.isNotEmpty()) {
								strKeyURL = CryptoUtil.encrypt(code, strKeyURL)
							}
							if (strKeyNote.isNotEmpty()) {
								strKeyNote = CryptoUtil.encrypt(code, strKeyNote)
							}

							// Extras are encrypted in place on the objects returned by getExtras.
							for (extra in saveAccount.extras) {
								if (extra.title.isNotEmpty()) {
									extra.title = CryptoUtil.encrypt(code, extra.title)
								}
								if (extra.content.isNotEmpty()) {
									extra.content = CryptoUtil.encrypt(code, extra.content)
								}
							}
						} catch (e: Exception) {
							e.printStackTrace()
						}

						saveAccount.name = strKeyName
						saveAccount.login = strKeyAccount
						saveAccount.password = strKeyPassword
						saveAccount.confirmPassword = strKeyPassword2
						saveAccount.url = strKeyURL
						saveAccount.note = strKeyNote
						saveAccount.category = categoryId
						saveAccount.level = 1

						naxyApp.dbManager.insertKey(saveAccount)

						val intent = Intent()
						// Result 1 tells the caller that a key was added.
						setResult(1, intent)

					} else {
						Toast.makeText(this, R.string.err_master_password_must, Toast.LENGTH_SHORT).show()
					}

					// Runs in both branches, closing the screen; onBackPressed also logs action 1.
					onBackPressed()
					dialog.dismiss()
				}
				val dialog = builder.build()
				dialog.show()
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_key_add, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// Respond to the action bar's Up/Home button
			android.R.id.home -> {
				onBackPressed()
				true
			}
			// Appends a blank extra row to the adapter; code 6 and the password codes are handled
			// through the callback instead.
			R.id.action_add -> {
				mAdapter.addExtra()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}
}
