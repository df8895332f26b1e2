/*
 * Feeds a RecyclerView with account rows grouped under sticky category headers, taking its data
 * from DatabaseAccess. loadKeys must run before the list shows anything. It reloads the
 * categories, stores the master code, decrypts key names, sorts the rows by pinyin initial and
 * tags each row with its category position. The bind methods read the resulting rows and
 * categories. Several getters decrypt a row's field on demand with the stored master code, and the
 * holders pass clicked adapter positions back through the three listener lambdas.
 */
package com.dradador.xykey.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.dao.DatabaseAccess
import app.decor.DecorAdapter
import app.model.Account
import app.model.Hero
import com.dradador.xykey.play.R
import app.model.row.AccountRow
import com.dradador.xykey.tool.CharacterParser
import com.dradador.xykey.tool.CryptoUtil
import com.dradador.xykey.tool.ItemComparator
import com.dradador.xykey.tool.SortKeyComparator
import java.util.Collections
import java.util.Locale

/**
 * Simple adapter implementation
 */
class KeyAdapter(
    // Context used to resolve the header colors.
    private val mContext: Context,
    private val mDBM: DatabaseAccess,
    private val mListenerIntent: (Int) -> Unit,
    private val mListenerBtn: (Int) -> Unit,
    private val mListenerLong: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DecorAdapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order. loadKeys replaces the whole list, and the positions passed to the
     * listeners and getters index into it.
     */
    private var mDataset: MutableList<AccountRow> = mutableListOf()
    // 加密密钥
    private var mMaster: String = ""
    /**
     * Reloaded by loadKeys. onBindHeaderViewHolder uses a row's header id directly as an index
     * here, so that id must stay within this list's range.
     */
    private var categories: List<Hero> = mutableListOf()
    /**
     * 返回汉字转成ASCII码
     */
    private val characterParser = CharacterParser.getInstance()
    /**
     * 根据拼音来排列RecyclerView里面的数据类
     */
    private val pinyinComparator = SortKeyComparator()
    /**
     * Applied only when all keys are loaded, as a second sort after the pinyin sort.
     */
    private val keyComparator = ItemComparator()

    /**
     * Returns the position of the Hero whose id matches. If no category has that id, the !! throws
     * and the loadKeys call fails.
     */
    private fun findCategoryPositionOf(id: Int): Int {
        return categories.firstOrNull { it.id == id }!!.position
    }

    /**
     * Decrypts the stored login with the code set by loadKeys. Any decryption exception yields an
     * empty string, so callers cannot tell a blank login from a failed decryption.
     */
    fun getAccount(position: Int): String {
        return try {
            CryptoUtil.decrypt(mMaster, mDataset[position].login)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Maps a category's colour tag to a colour resource. For example, "blue_gray" gives
     * PURE_BLUE_GRAY_500, while any unrecognised tag such as "orange" falls back to
     * PURE_GREEN_500.
     */
    fun colorForTag(tag: String): Int {
        return when (tag) {
            "indigo" -> R.color.PURE_INDIGO_500
            "purple" -> R.color.PURE_PURPLE_500
            "yellow" -> R.color.PURE_YELLOW_500
            "red" -> R.color.PURE_RED_500
            "blue" -> R.color.PURE_BLUE_500
            "cyan" -> R.color.PURE_CYAN_500
            "pink" -> R.color.PURE_PINK_500
            "teal" -> R.color.PURE_TEAL_500
            "black" -> R.color.PURE_BLACK_500
            "brown" -> R.color.PURE_BROWN_500
            "blue_gray" -> R.color.PURE_BLUE_GRAY_500
            else -> R.color.PURE_GREEN_500
        }
    }

    /**
     * Get item id by position
     * @param position Selected position
     */
    fun getKeyId(position: Int): Int {
        // This database id is what getEncryptedName uses to look the key up again.
        return mDataset[position].id
    }

    fun getEncryptedName(position: Int): String {
        // Reads the key back from the database by id. The name therefore comes from storage, not
        // from the in-memory Account whose name loadKeys may replace with decrypted text.
        return mDBM.getKeyById(mDataset[position].id).name
    }

    /**
     * Get selected item password
     * @param position Selected position
     */
    fun getPassword(position: Int): String {
        // Follows the same decrypt-or-empty pattern as getAccount.
        return try {
            CryptoUtil.decrypt(mMaster, mDataset[position].password)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Get selected item secondary password
     * @param position Selected position
     */
    fun getPassword2(position: Int): String {
        return try {
            // Same pattern, applied to the confirmPassword field.
            CryptoUtil.decrypt(mMaster, mDataset[position].confirmPassword)
        } catch (e: Exception) {
            ""
        }
    }

    fun getUrl(position: Int): String {
        return try {
            // Same pattern, applied to the url field.
            CryptoUtil.decrypt(mMaster, mDataset[position].url)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the size of the dataset
     *
     * @return size of the dataset
     */
    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_sticky_header, parent, false)
        // Sticky header views use their own holder type, separate from the key rows.
        return HeaderViewHolder(
            view
        )
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as HeaderViewHolder
        // The row's header id serves as a position in categories. For example, a row whose header
        // id is 2 shows categories[2].
        val index = getHeaderId(position).toInt()
        if (categories[index].name != "") {
            var strCategory = categories[index].name
            // A category name is decrypted only when a master code is set. If decryption throws,
            // the header shows the numeric header id, e.g. "2".
            if (mMaster.isNotEmpty()) {
                try {
                    strCategory = CryptoUtil.decrypt(mMaster, strCategory)
                } catch (e: Exception) {
                    e.printStackTrace()
                    strCategory = "" + getHeaderId(position)
                }
            }
            itemHolder.headerText.text = strCategory
        } else {
            // A category with an empty name is labelled with its id instead.
            itemHolder.headerText.text = categories[index].id.toString()
        }
        // The header background comes from the category's colour tag through colorForTag.
        itemHolder.headerLayout.setBackgroundColor(
            ContextCompat.getColor(
                mContext,
                colorForTag(categories[index].color)
            )
        )
    }

    /**
     * The sticky decoration gives one sticky header to consecutive rows with the same id, so rows
     * meant to share a header must stay adjacent.
     */
    override fun getHeaderId(position: Int): Long {
        // The same value is used as an index into categories when binding the header.
        return mDataset[position].index.toLong()
    }

    /**
     * Bind data to the view
     * @param holder Instance to bind data to
     * @param position Position of data
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val keyHolder = holder as KeyViewHolder
        // Only the name is bound here. Login, password and url are fetched later through the
        // getters.
        keyHolder.tvKeyName.text = mDataset[position].name
    }

    /**
     * Creates a new view holder and its underlying view
     * @param parent Parent to bind to
     * @param viewType View type to create
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_card, parent, false)
        // Each holder gets all three listeners so it can report its own adapter position.
        return KeyViewHolder(
            view, mListenerIntent, mListenerBtn, mListenerLong
        )
    }

    /**
     * 重新加载数据
     * @param code 加密密钥
     * @param category 分类
     */
    fun loadKeys(code: String, category: Int) {
        mDataset = mutableListOf()
        // Categories are reloaded before the rows are built, so findCategoryPositionOf searches
        // the current list. mMaster is set next so the decryption below uses the new code.
        categories = mDBM.getCategories()
        mMaster = code
        val mSortKeys: MutableList<HashMap<String, Any>> = ArrayList<HashMap<String, Any>>()
        // A category of -1 means all keys. Any other value is a category position that is resolved
        // through getCategoryByPosition.
        if (category != -1) {
            val group = mDBM.getCategoryByPosition(category)
            val keys = mDBM.getKeysByCategory(group)
            for (d in keys) {
                //进行解密
                if (mMaster.isNotEmpty()) {
                    // Only keys with level above zero are decrypted. If decryption fails, the
                    // stored name is kept.
                    if (d.level > 0) {
                        try {
                            val string = CryptoUtil.decrypt(mMaster, d.name)
                            d.name = string
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                val map = HashMap<String, Any>()
                map["data"] = d
                //汉字转换成拼音
                val pinyin = characterParser.getSelling(d.name)
                // The sort key is the upper-cased first character of getSelling's result, so that
                // result must not be empty. For example, a result of "zhang" gives "Z".
                val sortString = pinyin.substring(0, 1).uppercase(Locale.getDefault())
                map["sort"] = sortString
                mSortKeys.add(map)
            }
            // 根据a-z进行排序源数据
            Collections.sort(mSortKeys, pinyinComparator)
            for (m in mSortKeys) {
                val d = m["data"] as Account
                // Each row carries the position of its key's category, found by category id.
                mDataset.add(AccountRow(d, findCategoryPositionOf(d.category)))
            }
        } else {
            for (d in mDBM.getAllKeys()) {
                //进行解密
                if (mMaster.isNotEmpty()) {
                    if (d.level > 0) {
                        try {
                            val string = CryptoUtil.decrypt(mMaster, d.name)
                            d.name = string
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                val map = HashMap<String, Any>()
                map["data"] = d
                //汉字转换成拼音
                val pinyin = characterParser.getSelling(d.name)
                val sortString = pinyin.substring(0, 1).uppercase(Locale.getDefault())
                map["sort"] = sortString
                mSortKeys.add(map)
            }
            // 根据a-z进行排序源数据
            Collections.sort(mSortKeys, pinyinComparator)
            for (m in mSortKeys) {
                val d = m["data"] as Account
                mDataset.add(AccountRow(d, findCategoryPositionOf(d.category)))
            }
            // sortWith is stable, so rows that ItemComparator ties keep their pinyin order.
            // Because sticky headers group only adjacent rows with equal header ids, this order
            // decides how the headers break up the list.
            mDataset.sortWith(keyComparator)
        }
        // The whole list has been replaced, so a full refresh is signalled.
        notifyDataSetChanged()
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    private class HeaderViewHolder(v: View) :
        RecyclerView.ViewHolder(
            v
        ) {
        val headerText: TextView
        val headerLayout: RelativeLayout

        init {
            headerText = itemView.findViewById(R.id.listSticky_header)
            headerLayout = itemView.findViewById(R.id.stickyHeader_bg)
        }
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    private class KeyViewHolder(
        v: View,
        private val mListenerClick: (Int) -> Unit,
        private val mListenerBtn: (Int) -> Unit,
        private val mListenerLong: (Int) -> Unit
    ) :
        RecyclerView.ViewHolder(v) {
        val tvKeyName: TextView
        private val moreButton: AppCompatImageButton
        private val itemLayout: RelativeLayout

        init {
            tvKeyName = itemView.findViewById(R.id.tvKeyName)
            moreButton = itemView.findViewById(R.id.btnMore)
            itemLayout = itemView.findViewById(R.id.itemLayout)
            // adapterPosition can be RecyclerView.NO_POSITION while the holder is not bound to a
            // current item, and that value is passed to the listener unchanged.
            itemLayout.setOnClickListener {
                mListenerClick(adapterPosition)
            }
            // 详细
            moreButton.setOnClickListener {
                mListenerBtn(adapterPosition)
            }
            // 长按
            itemLayout.setOnLongClickListener {
                mListenerLong(adapterPosition)
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same gesture.
                return@setOnLongClickListener true
            }
        }
    }
}
