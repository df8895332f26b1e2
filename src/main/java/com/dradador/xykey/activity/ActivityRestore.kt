package com.dradador.xykey.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.model.Account
import app.model.Bundle2
import app.model.Hero
import app.model.Note
import app.model.Quest
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import org.json.JSONException
import org.json.JSONObject

/**
 * 恢复：读回 ActivityBackup 的 JSON，按存储的样子（仍是加密的）合并进数据库
 */
class ActivityRestore : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sync_import)

		title = getText(R.string.activity_title_restore)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<TextView>(R.id.tv_importLabel).setText(R.string.button_import)
		findViewById<TextView>(R.id.tv_tips).setText(R.string.tips_restore)

		findViewById<RelativeLayout>(R.id.btn_import).setOnClickListener {
			val data = findViewById<EditText>(R.id.edit_jsonKey)
			restoreBackup(data.text.toString())
		}

		findViewById<RelativeLayout>(R.id.btn_importFile).setOnClickListener {
			if (ContextCompat.checkSelfPermission(this@ActivityRestore, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				openFilePicker()
			} else {
				ActivityCompat.requestPermissions(this@ActivityRestore,
					arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					12)
			}
		}
	}

	override fun onBackPressed() {
		super.onBackPressed()
		ActionLogger.track(this, 3)
	}

	private fun openFilePicker() {
		val intent = Intent(Intent.ACTION_GET_CONTENT)
		intent.type = "*/*"
		try {
			startActivityForResult(intent, 16)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(this, getText(R.string.err_feature_support), Toast.LENGTH_SHORT).show()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
		super.onActivityResult(requestCode, resultCode, resultData)

		if (requestCode == 16 && resultCode == RESULT_OK) {
			resultData?.also { returnIntent ->
				val uri = returnIntent.data
				if (uri != null) {
					val types = contentResolver.getStreamTypes(uri, "*/*")
					val afd = contentResolver.openTypedAssetFileDescriptor(uri, types!![0], null)
					afd.use {
						val stream = it?.createInputStream()
						stream.use {
							val bytes = stream?.readBytes() ?: ByteArray(0)
							restoreBackup(String(bytes))
						}
					}
				}
			}
		}
	}

	/**
	 * Everything is read before anything is written, so a text that is not a backup changes nothing.
	 */
	private fun restoreBackup(jsonStr: String) {
		val keys = ArrayList<Account>()
		val categories = ArrayList<Hero>()
		val safes = ArrayList<Quest>()
		try {
			val values = JSONObject(jsonStr)
			if (values.getInt("version") != 1) throw JSONException("version")
			val keyArray = values.getJSONArray("keys")
			for (i in 0 until keyArray.length()) {
				val kItem = keyArray.getJSONObject(i)
				val account = Account()
				account.name = kItem.getString("nm")
				account.login = kItem.getString("act")
				account.password = kItem.getString("psw")
				account.confirmPassword = kItem.getString("psw2")
				account.url = kItem.getString("url")
				account.note = kItem.getString("nt")
				account.category = kItem.getInt("cgy")
				account.level = kItem.getInt("lv")
				account.hash = kItem.getString("hs")
				account.time = kItem.getInt("tm")
				val eArray = kItem.getJSONArray("ex")
				for (j in 0 until eArray.length()) {
					val extra = Note()
					extra.title = eArray.getJSONObject(j).getString("nm")
					extra.content = eArray.getJSONObject(j).getString("ct")
					account.extras.add(extra)
				}
				val pArray = kItem.getJSONArray("pkg")
				for (j in 0 until pArray.length()) {
					val bundle = Bundle2()
					bundle.name = pArray.getJSONObject(j).getString("nm")
					account.bundles.add(bundle)
				}
				keys.add(account)
			}
			val categoryArray = values.getJSONArray("categories")
			for (i in 0 until categoryArray.length()) {
				val cItem = categoryArray.getJSONObject(i)
				val hero = Hero()
				hero.id = cItem.getInt("id")
				hero.name = cItem.getString("nm")
				hero.className = cItem.getString("cl")
				hero.level = cItem.getInt("lv")
				hero.position = cItem.getInt("psn")
				categories.add(hero)
			}
			val safeArray = values.getJSONArray("safes")
			for (i in 0 until safeArray.length()) {
				val sItem = safeArray.getJSONObject(i)
				val quest = Quest()
				quest.question = sItem.getString("qs")
				quest.result = sItem.getString("rst")
				quest.level = sItem.getInt("lv")
				quest.time = sItem.getInt("tm")
				safes.add(quest)
			}
		} catch (e: JSONException) {
			Toast.makeText(applicationContext, getString(R.string.toast_err_type), Toast.LENGTH_SHORT).show()
			return
		}

		val db = (application as AppNaxy).dbManager
		for (k in keys) {
			db.upsertKey(k)
		}
		for (c in categories) {
			db.updateCategory(c)
		}
		for (s in safes) {
			db.upsertSafe(s)
		}
		Toast.makeText(applicationContext, getString(R.string.toast_success_restore), Toast.LENGTH_SHORT).show()
		setResult(1, Intent())
		onBackPressed()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		when (requestCode) {
			12 -> {
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openFilePicker()
				} else {
					Toast.makeText(this@ActivityRestore, getString(R.string.err_permission), Toast.LENGTH_SHORT).show()
				}
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}
}
