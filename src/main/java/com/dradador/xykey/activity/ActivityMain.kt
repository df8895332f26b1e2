/*
 * Hosts the main screen: a navigation drawer, an options menu and a RecyclerView of keys that
 * KeyAdapter fills from the application's dbManager using the application's sessionKey. onCreate
 * wires up the drawer and the list and loads the keys once. It then starts ActivityMount with
 * request code 5. Child screens report back through onActivityResult, which reloads the list only
 * when their result code is 1, passing currentSelection so a chosen category filter persists.
 * Every key action needs a non-empty sessionKey, and each per-row action also needs
 * CryptoUtil.decrypt with that key to succeed on the row's encrypted name.
 */
package com.dradador.xykey.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.decor.StickyDecoration
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.dradador.xykey.component.KeyAdapter
import com.dradador.xykey.component.PickerDialog
import com.dradador.xykey.play.R
import com.dradador.xykey.tool.ActionLogger
import com.dradador.xykey.tool.AppNaxy
import com.dradador.xykey.tool.CryptoUtil
import java.util.Timer
import java.util.TimerTask

class ActivityMain:BaseActivity() {
    /**
     * The first back press sets this to true and a timer clears it two seconds later;
     * exitOnDoubleBack compares it with false, so only a second press inside that window leaves
     * the screen.
     */
    private var backPressedOnce: Boolean? = false;//标识是否点击过一次返回键
    /**
     * Category filter for the first load in setupList; nothing changes it, so that load uses -1,
     * the same value the filter dialog uses for All.
     */
    private var initialSelection:Int = -1;
    /**
     * Category filter reused by every reload in onActivityResult; the filter dialog sets it to the
     * picked option index minus one, so All (index 0) gives -1 and the first category gives 0.
     */
    private var currentSelection:Int = -1;
    /**
     * Assigned in setupList; its own callbacks call back into it by position, which works because
     * they only run after the constructor has returned.
     */
    private lateinit var mAdapter: KeyAdapter
    private lateinit var mDrawerToggle :ActionBarDrawerToggle
    /**
     * Kept so onActivityResult can remove the current sticky decoration before adding a rebuilt
     * one.
     */
    private lateinit var mDecoration:RecyclerView.ItemDecoration

    /**
     * Holds the latest filter picker so its positive listener can read selectedIndex; it is
     * assigned from build() before show(), so it is set by the time the listener runs.
     */
    private var filterDialog: PickerDialog?=null
    /**
     * Rebuilt on each read: entry 0 is the localized All label and entry i+1 stands for
     * categories[i], so subtracting one from a picker index gives a category position. A category
     * with an empty name shows its id; a named one is decrypted with sessionKey when that key is
     * non-empty. With an empty key the stored name is shown unchanged.
     */
    private val options: List<String>
        get() {
            val application:AppNaxy = application as AppNaxy
            val categories = application.dbManager.categories
            val options:MutableList<String> = ArrayList();
            options.add(resources.getString(R.string.all))//从categories中获取所有分组
            for(category in categories){
                if(category.name.isEmpty()){
                    options.add(category.id.toString());
                }else{
                    var group = category.name
                    if(application.sessionKey.isNotEmpty()){
                        try {
                            // 解密，并加入到里面
                            group = CryptoUtil.decrypt(application.sessionKey, group);//解密
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Falling back to the id still adds exactly one entry per category, so
                            // the index mapping holds when decryption throws.
                            group =category.id.toString()
                        }
                    }
                    options.add(group);
                }
            }
            return options;
        }

    /**
     * 监听返回键
     */
    override fun onBackPressed() {
        // An open drawer consumes the back press, so the exit countdown only starts when the
        // drawer is already closed.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            exitOnDoubleBack()
        }

    }
    /**
     * 2秒内再按一次返回键退出程序
     */

    private fun exitOnDoubleBack() {
        // Example: a press at 0 ms shows the toast; a second press before the task fires at 2000
        // ms takes the else branch, while a press after it starts a new countdown.
        if (backPressedOnce == false) {
            backPressedOnce = true
            Toast.makeText(this, getString(R.string.dialog_content_quit), Toast.LENGTH_SHORT).show()
            // Each first press creates a new Timer whose task clears the flag on that timer's own
            // thread after 2000 ms.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    backPressedOnce = false
                }
            }, 2000)
        } else{
            val application:AppNaxy = application as AppNaxy
            // The session key is emptied before the screen is left, so the application no longer
            // holds it afterwards.
            application.sessionKey =""
            super.onBackPressed()
        }
    }



    /**
     * 设置侧滑事件
     */
    private fun setupNavigation(navigation:NavigationView) {
        // Settings, restore and mount are started for a result (request codes 3, 4 and 5) because
        // onActivityResult reloads after them, while backup, about, contact and guide are not.
        // Mount calls track with 4 and returns before the shared track call with 2. Unknown items
        // return true without any tracking.
        navigation.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_setting -> {
                    val intent = Intent(this, ActivitySettings::class.java)
                    startActivityForResult(intent, 3)
                }
                R.id.action_backup -> {
                    val intent = Intent(this, ActivityBackup::class.java)
                    startActivity(intent)
                }

                R.id.action_restore -> {
                    val intent = Intent(this, ActivityRestore::class.java)
                    startActivityForResult(intent, 4)
                }
                R.id.action_mount -> {
                    val intent = Intent(this, ActivityMount::class.java)
                    startActivityForResult(intent, 5)
                    ActionLogger.track(this, 4)
                    return@setNavigationItemSelectedListener true
                }
                R.id.action_about -> {
                    val intent = Intent(this, ActivityAboutApp::class.java)
                    startActivity(intent)
                }
                R.id.action_contact_us -> {
                    val intent = Intent(this, ActivityContactUs::class.java)
                    startActivity(intent)
                }
                R.id.action_guide -> {
                    val intent = Intent(this, ActivityGuide::class.java)
                    startActivity(intent)
                }
                else -> return@setNavigationItemSelectedListener true
            }
            ActionLogger.track(this, 2)
            true
        }
    }

    /**
     * 设置 ListView
     */
    private fun setupList() {
        // The adapter gets three position callbacks: the first opens ActivityKeyView, the second
        // opens a copy sheet and the third opens ActivityKeyEdit. Each one first checks that
        // sessionKey is non-empty and that it decrypts the row's encrypted name.
        val application:AppNaxy = application as AppNaxy
        val dbManager = application.dbManager
        mAdapter = KeyAdapter(this, dbManager,{ position ->
            //点击事件
            if(application.sessionKey.isNotEmpty()){
                val master = application.sessionKey
                try{
                    val name = mAdapter.getEncryptedName(position)
                    // The decrypted value is thrown away; the call only checks that the current
                    // master decrypts this entry's name, and a failure drops through to the
                    // toast below.
                    CryptoUtil.decrypt(master, name);
                    val intent = Intent(this, ActivityKeyView::class.java)
                    intent.putExtra("keyID", mAdapter.getKeyId(position))
                    // Request code 2 means a result code of 1 from the viewer reloads the list
                    // with currentSelection.
                    startActivityForResult(intent, 2)
                    ActionLogger.track(this, 0)
                    return@KeyAdapter
                }catch (e:java.lang.Exception){
                }
            }
            // Reached when the key is empty or when decrypt threw and the empty catch fell
            // through. The message is err_master_password_must for an empty key and
            // toast_err_master_password otherwise.
            Toast.makeText(
                applicationContext,
                getString(if(application.sessionKey.isNotEmpty()) R.string.toast_err_master_password else R.string.err_master_password_must),
                Toast.LENGTH_SHORT
            ).show()
        },{ position ->
            //显示复制对话框
            if(application.sessionKey.isNotEmpty()){
                val master = application.sessionKey
                try{
                    val name = mAdapter.getEncryptedName(position)
                    // Same check as the click path, so the copy sheet only opens when the master
                    // decrypts this entry's name.
                    CryptoUtil.decrypt(master, name);
                    // Each of the sheet's four rows reads its value by the same position only when
                    // tapped, so nothing is copied until a row is chosen.
                    val dialog = BottomSheetDialog(this)
                    val sheetView = this.layoutInflater.inflate(R.layout.dialog_copy, null)
                    dialog.setContentView(sheetView);
                    sheetView.findViewById<RelativeLayout>(R.id.action_copy_account)
                        .setOnClickListener {
                            ActionLogger.copyToClipboard(applicationContext,mAdapter.getAccount(position))
                            dialog.dismiss()
                        }
                    sheetView.findViewById<RelativeLayout>(R.id.action_copy_password)
                        .setOnClickListener {
                            ActionLogger.copyToClipboard(applicationContext,mAdapter.getPassword(position))
                            dialog.dismiss()
                        }
                    sheetView.findViewById<RelativeLayout>(R.id.action_copy_password2)
                        .setOnClickListener {
                            ActionLogger.copyToClipboard(applicationContext,mAdapter.getPassword2(position))
                            dialog.dismiss()
                        }
                    sheetView.findViewById<RelativeLayout>(R.id.action_copy_to_url).setOnClickListener {
                        // Whatever getUrl returns is handed to ACTION_VIEW, and any exception,
                        // such as no app being able to open the URI, becomes toast_err_url. The
                        // sheet is dismissed just before startActivity, so a failure at that call
                        // leaves it closed.
                        try {
                            val url = mAdapter.getUrl(position)
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            dialog.dismiss()
                            startActivity(intent)
                        } catch (e: java.lang.Exception) {
                            Toast.makeText(applicationContext, getString(R.string.toast_err_url), Toast.LENGTH_SHORT).show()
                        }
                    }
                    dialog.show()
                    return@KeyAdapter
                }catch (e:java.lang.Exception){
                }
            }
            Toast.makeText(
                applicationContext,
                getString(if(application.sessionKey.isNotEmpty()) R.string.toast_err_master_password else R.string.err_master_password_must),
                Toast.LENGTH_SHORT
            ).show()
        },{ position ->
            //编辑事件
            if(application.sessionKey.isNotEmpty()){
                // Unlike the other two callbacks, this one splits the checks so that an empty key
                // and a failed decrypt each show their own toast directly.
                val master = application.sessionKey
                try {
                    val name = mAdapter.getEncryptedName(position);
                    CryptoUtil.decrypt(master, name);//解密
                    val intent = Intent(this, ActivityKeyEdit::class.java)
                    intent.putExtra("keyID", mAdapter.getKeyId(position))
                    startActivityForResult(intent, 2)
                    ActionLogger.track(this, 0)
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.toast_err_master_password),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.err_master_password_must),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        // The first load uses whatever sessionKey holds at creation, which may be empty; the mount
        // screen started in onCreate triggers a reload with currentSelection when it returns
        // result code 1.
        mAdapter.loadKeys(application.sessionKey,initialSelection)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter;
        // The decoration is built from the adapter after the first load; onActivityResult rebuilds
        // it for request codes 3 and 5.
        mDecoration = StickyDecoration(mAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(mDecoration)
    }

    /**
     * Shared negative-button listener for the filter picker; it only dismisses the dialog.
     */
    private  object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val application:AppNaxy = application as AppNaxy
        // Only a result code of exactly 1 leads to a reload; every other code returns here and
        // leaves the list as it is.
        if (resultCode != 1) {
            return
        }
        // Each case reloads with currentSelection so an active category filter persists. Code 1
        // comes from add, code 2 from view, edit and search, code 3 from settings, code 4 from
        // restore and code 5 from mount.
        when(requestCode){
            1->{//增加东西了，重新加载
                mAdapter.loadKeys(application.sessionKey,currentSelection)
            }
            2->{//编辑东西了，重新加载
                mAdapter.loadKeys(application.sessionKey,currentSelection)
            }
            5->{//挂载成功，重新加载
                mAdapter.loadKeys(application.sessionKey,currentSelection)
                // The old sticky decoration is removed before a new one is built from the reloaded
                // adapter, so only one decoration draws on the list.
                findViewById<RecyclerView>(R.id.recyclerView).removeItemDecoration(mDecoration)
                mDecoration = StickyDecoration(mAdapter)
                findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(mDecoration)
            }
            3->{//设置返回，重新加载
                mAdapter.loadKeys(application.sessionKey,currentSelection)
                findViewById<RecyclerView>(R.id.recyclerView).removeItemDecoration(mDecoration)
                mDecoration = StickyDecoration(mAdapter)
                findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(mDecoration)
            }
            4->{//恢复数据成功，重新加载
                mAdapter.loadKeys(application.sessionKey,currentSelection)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the item first, so the home button opens or closes the drawer
        // before the menu ids are checked.
        if (mDrawerToggle.onOptionsItemSelected(item)){
            return true
        }
        val application:AppNaxy = application as AppNaxy
        when (item.itemId) {
            R.id.action_add -> {
                if(application.sessionKey.isNotEmpty()){
                    val intent = Intent(this, ActivityKeyAdd::class.java)
                    startActivityForResult(intent, 1)
                    ActionLogger.track(this, 0)
                }else{
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.err_master_password_must),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true

            }
            R.id.action_filter -> {//增加分组过滤
                if(application.sessionKey.isNotEmpty()) {
                    val builder = PickerDialog.builder(this)
                    builder.setTitle(R.string.dialog_title_filter)
                    builder.setAnimStyle(R.style.WindowAnimationDropThrough)
                    // The picker opens on entry 0, the All label from options.
                    builder.setDefaultIndex(0)
                    builder.setItems(options)
                    builder.setPositiveText(R.string.button_ok)
                    builder.setPositiveColor(R.color.PURE_BLUE_500)
                    builder.setNegativeText(R.string.button_cancel)
                    builder.setNegativeListener(DismissListener)
                    // Index 0 loads with -1; index n loads category position n-1. Example: picking
                    // the third entry (index 2) loads position 1 and stores currentSelection = 1.
                    builder.setPositiveListener { dialog, _ ->
                        if(filterDialog!!.selectedIndex==0){
                            mAdapter.loadKeys(application.sessionKey, -1)
                        }else{
                            mAdapter.loadKeys(application.sessionKey, filterDialog!!.selectedIndex - 1)
                        }
                        // Later reloads keep the picked category (-1 for "All").
                        currentSelection = filterDialog!!.selectedIndex - 1
                        dialog.dismiss()
                    }
                    filterDialog=builder.build()
                    filterDialog?.show()
                }else{
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.err_master_password_must),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true

            }
            R.id.action_search -> {
                if(application.sessionKey.isNotEmpty()) {
                    val intent = Intent(this, ActivitySearch::class.java)
                    // The search screen receives the session key as the master extra and uses
                    // request code 2, so a result code of 1 from it reloads the list here.
                    intent.putExtra("master", application.sessionKey)
                    startActivityForResult(intent, 2)
                    ActionLogger.track(this, 0)
                }else{
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.err_master_password_must),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if(supportActionBar != null) {
            // The home affordance enabled here is what mDrawerToggle draws as the drawer
            // indicator.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        title = getText(R.string.activity_title_main)
        // Stored in mDrawerToggle because onOptionsItemSelected and onPostCreate both need it;
        // added as a drawer listener so its indicator follows the drawer.
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            R.string.app_name,
            R.string.menu_settings
        )
        mDrawerToggle=toggle;
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        setupNavigation(findViewById<NavigationView>(R.id.nav_view))

        //设置ListView
        val manager = LinearLayoutManager(this)
        // The layout manager is set before setupList attaches the adapter and the decoration.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=manager;
        setupList()
        // Every creation starts the mount screen with request code 5, so its result code of 1
        // reloads the list and rebuilds the decoration.
        val intent = Intent(this,ActivityMount::class.java)
        startActivityForResult(intent,5)
        ActionLogger.track(this, 4)
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // syncState runs after onCreate and any state restore, so the indicator matches whether
        // the drawer is open.
        mDrawerToggle.syncState()
    }
}
