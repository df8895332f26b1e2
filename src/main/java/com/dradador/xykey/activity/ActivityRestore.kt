package com.dradador.xykey.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import app.model.Account
import app.model.Bundle2
import app.model.Hero
import app.model.Note
import app.model.Quest
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.AppNaxy
import org.json.JSONException
import org.json.JSONObject

/**
 * 恢复：读回 ActivityBackup 的 JSON，按存储的样子（仍是加密的）合并进数据库。粘贴与打开文件同 ActivityFormatImport
 */
class ActivityRestore : ActivityFormatImport() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		title = getText(R.string.activity_title_restore)
		findViewById<TextView>(R.id.tv_tips).setText(R.string.tips_restore)
	}

	/**
	 * Everything is read before anything is written, so a text that is not a backup changes nothing.
	 */
	override fun importJsonKeys(jsonStr: String) {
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
				hero.color = cItem.getString("cl")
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
}
