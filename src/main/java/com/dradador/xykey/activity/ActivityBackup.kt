package com.dradador.xykey.activity

import android.os.Bundle
import android.widget.TextView
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.AppNaxy
import org.json.JSONArray
import org.json.JSONObject

/**
 * 备份：数据按存储的样子（仍是加密的）导出为 JSON，由 ActivityRestore 读回。复制与分享同 ActivityFormatExport
 */
class ActivityBackup : ActivityFormatExport() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		title = getText(R.string.activity_title_backup)
		findViewById<TextView>(R.id.tv_tips).setText(R.string.tips_backup)
	}

	override fun exportJson(naxy: AppNaxy): JSONObject {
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
		return json
	}
}
