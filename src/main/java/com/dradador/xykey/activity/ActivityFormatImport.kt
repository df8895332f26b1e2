/*
 * Imports entries from JSON text, either pasted into edit_jsonKey or read from a file the user
 * picks. importJsonKeys accepts only version 1 of the layout that ActivityFormatExport writes. It
 * runs the session key through CryptoUtil.encrypt on each non-empty field and builds Account
 * objects with Note extras. Accounts are inserted into dbManager only after the whole array has
 * parsed. After that the activity sets result 1 and closes itself. The file path chains a
 * storage-permission request (code 12) into a content picker (code 16), and onActivityResult then
 * feeds the file's text into the same import routine.
 */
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
import app.model.Note
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 外部导入 JSON 格式数据
 */
open class ActivityFormatImport : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sync_import)

		title = getText(R.string.activity_title_format_import)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<TextView>(R.id.tv_importLabel).setText(R.string.button_import)
		findViewById<TextView>(R.id.tv_tips).setText(R.string.tips_import)

		findViewById<RelativeLayout>(R.id.btn_import).setOnClickListener {
			val data = findViewById<EditText>(R.id.edit_jsonKey)
			importJsonKeys(data.text.toString())
		}

		findViewById<RelativeLayout>(R.id.btn_importFile).setOnClickListener {
			// 检查权限
			if (ContextCompat.checkSelfPermission(this@ActivityFormatImport, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// Request code 12 is shared with onRequestPermissionsResult, which opens the
				// picker after the permission is granted.
				openFilePicker()
			} else {
				ActivityCompat.requestPermissions(this@ActivityFormatImport,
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
			// Code 16 is the value onActivityResult checks for; if no app can handle the intent, a
			// toast is shown instead.
			startActivityForResult(intent, 16)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(this, getText(R.string.err_feature_support), Toast.LENGTH_SHORT).show()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
		super.onActivityResult(requestCode, resultCode, resultData)

		// 打开文件返回事件
		if (requestCode == 16 && resultCode == RESULT_OK) {
			resultData?.also { returnIntent ->
				val uri = returnIntent.data
				if (uri != null) {
					val types = contentResolver.getStreamTypes(uri, "*/*")  // 获取文件 MIME 类型，没有时取任意类型
					val afd = contentResolver.openTypedAssetFileDescriptor(uri, types?.firstOrNull() ?: "*/*", null)
					afd.use {
						val stream = it?.createInputStream()
						stream.use {
							val bytes = stream?.readBytes() ?: ByteArray(0)
							// Decodes with the platform default charset. An empty or unreadable
							// stream gives "", which JSONObject rejects, so the user sees the
							// format-error toast.
							val jsonStr = String(bytes)
							importJsonKeys(jsonStr)
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing, and shows no message, when sessionKey is empty. A version other than 1 leaves
	 * success false and shows toast_err_type.
	 */
	protected open fun importJsonKeys(jsonStr: String) {
		val naxy = application as AppNaxy
		if (naxy.sessionKey.isNotEmpty()) {
			val key = naxy.sessionKey
			val result = ArrayList<Account>()
			var success = false
			try {
				val values = JSONObject(jsonStr)
				val jsonVer = values.getInt("version")
				if (jsonVer == 1) {
					// The "key" value is serialized and parsed again, so a non-array value throws
					// JSONException and aborts the whole import.
					val keyArray = JSONArray(values["key"].toString())
					for (i in 0 until keyArray.length()) {
						val account = Account()
						val kItem = keyArray.getJSONObject(i)
						val name = kItem.getString("name")
						// Entries with an empty name are skipped silently. Outside the inner try,
						// a missing "extra", "account", "password", "password2", "url" or "note"
						// key throws JSONException and cancels the entire import.
						if (name.isNotEmpty()) {
							// 处理 extra 字段
							val eStr = kItem["extra"].toString()
							val eArray = JSONArray(eStr)
							val extras = ArrayList<Note>()

							val vName = kItem.getString("name")
							val vLogin = kItem.getString("account")
							val vPassword = kItem.getString("password")
							val vConfirmPwd = kItem.getString("password2")
							val vUrl = kItem.getString("url")
							val vNote = kItem.getString("note")
							account.name = vName
							account.time = (Date().time / 1000).toInt()
							// The hash uses the plaintext name and the time in seconds. For name
							// "mail" at time 100, it is md5("mail100").
							account.hash = CryptoUtil.md5(account.name + account.time)

							// 加密相关信息
							var encryptName = vName
							var encryptLogin = vLogin
							var encryptPassword = vPassword
							var encryptConfirmPwd = vConfirmPwd
							var encryptUrl = vUrl
							var encryptNote = vNote

							// 附加字段出错时仍保存已处理的内容，主字段未能加密时跳过该条目
							var fieldsEncrypted = false
							try {
								if (encryptName.isNotEmpty()) encryptName = CryptoUtil.encrypt(key, encryptName)
								if (encryptLogin.isNotEmpty()) encryptLogin = CryptoUtil.encrypt(key, encryptLogin)
								if (encryptPassword.isNotEmpty()) encryptPassword = CryptoUtil.encrypt(key, encryptPassword)
								if (encryptConfirmPwd.isNotEmpty()) encryptConfirmPwd = CryptoUtil.encrypt(key, encryptConfirmPwd)
								if (encryptUrl.isNotEmpty()) encryptUrl = CryptoUtil.encrypt(key, encryptUrl)
								if (encryptNote.isNotEmpty()) encryptNote = CryptoUtil.encrypt(key, encryptNote)
								fieldsEncrypted = true

								for (key_i in 0 until eArray.length()) {
									val extra = Note()
									val nItem = eArray.getJSONObject(key_i)
									val subName = nItem.getString("name")
									val subContent = nItem.getString("content")
									var encryptSubName = subName
									var encryptSubContent = subContent

									// 加密相关信息
									if (encryptSubName.isNotEmpty()) encryptSubName = CryptoUtil.encrypt(key, subName)
									if (encryptSubContent.isNotEmpty()) encryptSubContent = CryptoUtil.encrypt(key, subContent)

									extra.title = encryptSubName
									extra.content = encryptSubContent
									extras.add(extra)
								}
							} catch (e: Exception) {
								e.printStackTrace()
							}

							if (!fieldsEncrypted) continue

							account.name = encryptName
							account.login = encryptLogin
							account.password = encryptPassword
							account.confirmPassword = encryptConfirmPwd
							account.url = encryptUrl
							account.note = encryptNote
							// Every imported account gets category 0 and level 1, whatever its
							// source.
							account.category = 0
							account.level = 1
							account.extras = extras

							result.add(account)
						}
					}
					// Set even when no entry survived, so an array of only empty names still
					// reports success while inserting nothing.
					success = true
				}
			} catch (e: JSONException) {
				// 解析失败时按格式错误处理
			}
			// 执行恢复事件
			if (success) {
				// Insertion waits until parsing finishes, so a JSON error partway through leaves
				// the database untouched.
				for (k in result) {
					naxy.dbManager.insertKey(k)
				}
				Toast.makeText(applicationContext, getString(R.string.toast_success_restore), Toast.LENGTH_SHORT).show()
				// 创建意图对象
				val intent = Intent()
				// Result code 1 with an empty intent tells the caller that an import happened.
				// onBackPressed then finishes the activity and runs the tracking call.
				setResult(1, intent)
				onBackPressed()
			} else {
				Toast.makeText(applicationContext, getString(R.string.toast_err_type), Toast.LENGTH_SHORT).show()
			}
		}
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
					Toast.makeText(this@ActivityFormatImport, getString(R.string.err_permission), Toast.LENGTH_SHORT).show()
				}
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}
}
