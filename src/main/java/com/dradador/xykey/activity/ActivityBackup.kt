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
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * 备份：数据按存储的样子（仍是加密的）导出为 JSON，由 ActivityRestore 读回
 */
class ActivityBackup : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sync_export)

		val naxy = application as AppNaxy
		title = getText(R.string.activity_title_backup)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<TextView>(R.id.tv_tips).setText(R.string.tips_backup)

		val db = naxy.dbManager
		val keyArray = JSONArray()
		for (k in db.allKeys) {
			k.extras = db.getExtrasByKeyId(k.id)
			k.bundles = db.getPackageNames(k.id)
			keyArray.put(k.toJson())
		}
		val categoryArray = JSONArray()
		for (c in db.categories) {
			categoryArray.put(c.toJson())
		}
		val safeArray = JSONArray()
		for (s in db.safes) {
			safeArray.put(s.toJson())
		}

		val json = JSONObject()
		json.put("version", 1)
		json.put("keys", keyArray)
		json.put("categories", categoryArray)
		json.put("safes", safeArray)

		// 字符数
		val countText = getString(R.string.tips_count) + json.toString().length
		findViewById<TextView>(R.id.tv_chatCount).text = countText

		findViewById<TextView>(R.id.tv_json).text = json.toString()

		findViewById<RelativeLayout>(R.id.btn_copy).setOnClickListener {
			val result = findViewById<TextView>(R.id.tv_json)
			ActionLogger.copyToClipboard(applicationContext, result.text.toString())
		}

		findViewById<RelativeLayout>(R.id.btn_shareText).setOnClickListener { shareJsonText() }

		findViewById<RelativeLayout>(R.id.btn_shareFile).setOnClickListener {
			if (ContextCompat.checkSelfPermission(this@ActivityBackup,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				shareBackupFile()
			} else {
				ActivityCompat.requestPermissions(this@ActivityBackup,
					arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					12)
			}
		}
	}

	override fun onBackPressed() {
		super.onBackPressed()
		ActionLogger.track(this, 3)
	}

	private fun shareJsonText() {
		val sendIntent = Intent(Intent.ACTION_SEND)
		val content = findViewById<TextView>(R.id.tv_json)
		sendIntent.putExtra(Intent.EXTRA_TEXT, content.text)
		sendIntent.type = "text/*"
		startActivity(sendIntent)
	}

	private fun shareBackupFile() {
		val content = findViewById<TextView>(R.id.tv_json)
		val output = content.text.toString().toByteArray()

		val date = SimpleDateFormat("yyyy-MM-dd").format(Date())

		ActionLogger.saveToFile(this, "xykey-backup-$date.txt", output)
		val sendIntent = Intent(Intent.ACTION_SEND)
		sendIntent.putExtra(Intent.EXTRA_STREAM, ActionLogger.getFileUri(this, "xykey-backup-$date.txt"))
		sendIntent.type = "application/octet-stream"
		startActivity(sendIntent)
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
					shareBackupFile()
				} else {
					Toast.makeText(this@ActivityBackup, getString(R.string.err_permission), Toast.LENGTH_SHORT).show()
				}
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}
}
