/*
 * Builds a JSON export of every stored entry and lets the user copy it, share it as text, or save
 * it to a dated file and share that. exportJson runs the session key through CryptoUtil.decrypt on
 * each stored field and appends the entry's extras. The result is shown in tv_json with a
 * character count. Every button reads back tv_json's text rather than the JSONObject, so what is
 * copied or shared is exactly what is on screen. File sharing first needs the storage permission;
 * if it is missing, the request comes back through onRequestPermissionsResult under code 12.
 */
package com.dradador.xykey.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON 格式密码同步(导出)
 */
open class ActivityFormatExport : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sync_export)

		val naxy = application as AppNaxy
		title = getText(R.string.activity_title_format_export)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// 导出提示
		val textTipsExport = findViewById<TextView>(R.id.tv_tips)
		textTipsExport.setText(R.string.tips_export)

		// The export is built once per onCreate, so entries changed elsewhere only appear after
		// the activity is recreated.
		val json = exportJson(naxy)

		// 字符数
		val countText = getString(R.string.tips_count) + json.toString().length
		// Counts characters of the serialized string, so the JSON braces, quotes and escapes are
		// included in the total.
		findViewById<TextView>(R.id.tv_chatCount).text = countText

		findViewById<TextView>(R.id.tv_json).text = json.toString()

		findViewById<RelativeLayout>(R.id.btn_copy).setOnClickListener {
			val result = findViewById<TextView>(R.id.tv_json)
			ActionLogger.copyToClipboard(applicationContext, result.text.toString())
		}

		// 分享未加密的 JSON 文本
		findViewById<RelativeLayout>(R.id.btn_shareText).setOnClickListener { shareJsonText() }

		// Request code 12 must match the branch in onRequestPermissionsResult, which calls
		// shareExportFile once the permission is granted.
		findViewById<RelativeLayout>(R.id.btn_shareFile).setOnClickListener {
			if (ContextCompat.checkSelfPermission(this@ActivityFormatExport,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				shareExportFile()
			} else {
				ActivityCompat.requestPermissions(this@ActivityFormatExport,
					arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					12)
			}
		}
	}

	/**
	 * Produces
	 * {"version":1,"key":[{name,account,password,password2,url,note,extra:[{name,content}]}]}, the
	 * shape ActivityFormatImport parses. Empty stored fields are written as "" without calling
	 * decrypt, but name is always decrypted.
	 */
	protected open fun exportJson(naxy: AppNaxy): JSONObject {
		val key = naxy.sessionKey
		val keyArray = JSONArray()
		val keys = naxy.dbManager.allKeys
		var dropped = false
		// kItem is appended only after all its fields and extras succeed, so any exception drops
		// the whole entry with its extras while the loop goes on.
		for (k in keys) {
			try {
				val kItem = JSONObject()
				kItem.put("name", CryptoUtil.decrypt(key, k.name))
				kItem.put("account", if (k.login.isNotEmpty()) CryptoUtil.decrypt(key, k.login) else "")
				kItem.put("password", if (k.password.isNotEmpty()) CryptoUtil.decrypt(key, k.password) else "")
				kItem.put("password2", if (k.confirmPassword.isNotEmpty()) CryptoUtil.decrypt(key, k.confirmPassword) else "")
				kItem.put("url", if (k.url.isNotEmpty()) CryptoUtil.decrypt(key, k.url) else "")
				kItem.put("note", if (k.note.isNotEmpty()) CryptoUtil.decrypt(key, k.note) else "")

				val keyExtraArray = JSONArray()
				val keyExtras = naxy.dbManager.getExtrasByKeyId(k.id)
				for (e in keyExtras) {
					val eItem = JSONObject()
					eItem.put("name", if (e.title.isNotEmpty()) CryptoUtil.decrypt(key, e.title) else "")
					eItem.put("content", if (e.content.isNotEmpty()) CryptoUtil.decrypt(key, e.content) else "")
					keyExtraArray.put(eItem)
				}
				kItem.put("extra", keyExtraArray)

				keyArray.put(kItem)
			} catch (e: Exception) {
				dropped = true
				continue
			}
		}
		// A single toast is shown after the loop, however many entries were dropped.
		if (dropped) {
			Toast.makeText(applicationContext, getString(R.string.toast_err_master_password), Toast.LENGTH_SHORT).show()
		}

		val json = JSONObject()
		try {
			json.put("version", 1)
			json.put("key", keyArray)
		} catch (e: JSONException) {
			e.printStackTrace()
		}
		return json
	}

	override fun onBackPressed() {
		super.onBackPressed()
		ActionLogger.track(this, 3)
	}

	private fun shareJsonText() {
		// 分享未加密的 JSON 文本
		val sendIntent = Intent(Intent.ACTION_SEND)
		val content = findViewById<TextView>(R.id.tv_json)
		sendIntent.putExtra(Intent.EXTRA_TEXT, content.text)
		sendIntent.type = "text/*"
		startActivity(sendIntent)
	}

	private fun shareExportFile() {
		val content = findViewById<TextView>(R.id.tv_json)
		val output = content.text.toString().toByteArray()

		// Exports made on the same day produce the same file name.
		val date = SimpleDateFormat("yyyy-MM-dd").format(Date())

		// saveToFile and getFileUri must be given the same name so that the shared URI points at
		// the file just written.
		ActionLogger.saveToFile(this, "xykey-android-$date.txt", output)
		val sendIntent = Intent(Intent.ACTION_SEND)
		sendIntent.putExtra(Intent.EXTRA_STREAM,
			ActionLogger.getFileUri(this, "xykey-android-$date.txt"))
		sendIntent.type = "application/octet-stream"
		// Lets the receiving app read the content URI without holding storage permission itself.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		startActivity(sendIntent)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				// Routing Up through onBackPressed makes it run the same tracking call as the back
				// button.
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
					shareExportFile()
				} else {
					Toast.makeText(this@ActivityFormatExport, getString(R.string.err_permission), Toast.LENGTH_SHORT).show()
				}
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}
}
