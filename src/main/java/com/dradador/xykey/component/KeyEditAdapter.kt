/*
 * Backs an edit screen for one Account as a RecyclerView. It shows seven fixed rows (name, login,
 * password, confirm password, url, note, category) and then one row per Note in extras. The
 * adapter owns key and extras. The view holders write typed text back into them through lambdas
 * built in onCreateViewHolder, using the row's adapterPosition to pick the field. Row taps go to
 * intentListener and button taps go to btnListener, each with the position. setCategoriesAndSort
 * must supply a sortMap entry for key.category before row 6 is bound, because that lookup uses !!.
 */
package com.dradador.xykey.component

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dao.DatabaseAccess
import app.model.Account
import app.model.Note
import com.dradador.xykey.play.R

/**
 * intentListener gets the adapter position of a tapped row, and btnListener gets the position of
 * the row whose button was pressed. What happens next is left to the caller.
 */
class KeyEditAdapter(
    private val context: Context,
    dbManager: DatabaseAccess,
    private val intentListener: (Int) -> Unit,
    private val btnListener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Edited in place by the text watchers and the setters below, and replaced as a whole only by
     * setKeyAndExtras.
     */
    private var key: Account = Account()
    /**
     * Entry i of this list is shown at adapter position i + 7.
     */
    private var extras: MutableList<Note> = mutableListOf()
    /**
     * Maps a category value to an index into categories. For example, with sort {3 -> 0}, a key
     * whose category is 3 shows categories[0].
     */
    private var sortMap: Map<Int, Int> = hashMapOf()
    // 账户类型名称
    private var categories: List<String> = ArrayList()

    fun getCategories(): List<String> = categories

    // 添加扩展项
    fun addExtra() {
        // The blank Note becomes the last row, at position 7 + the old size. With two extras, it
        // lands at position 9.
        extras.add(Note())
        notifyDataSetChanged()
    }
    // 移除扩展项
    fun removeExtra(position: Int) {
        // Takes an adapter position, not a list index, so position 7 removes extras[0]. A position
        // below 7 gives a negative index and throws.
        extras.removeAt(position - 7)
        notifyDataSetChanged()
    }
    fun getExtras(): MutableList<Note> = extras

    // 获取密钥
    fun getKey(): Account = key
    // 获取密钥类型索引
    fun getSortIndex(): Int = sortMap[key.category]!!
    // 设置密钥和扩展项
    fun setKeyAndExtras(key: Account, extra: MutableList<Note>) {
        // Holds the caller's Account and list by reference, so edits made in the rows show up in
        // the caller's objects too.
        this.key = key
        this.extras = extra
        notifyDataSetChanged()
    }
    // 设置类型名称和序列号
    fun setCategoriesAndSort(names: List<String>, sort: Map<Int, Int>) {
        this.categories = names
        this.sortMap = sort
        notifyDataSetChanged()
    }
    // 设置 type
    fun setType(category: Int) {
        // Row 6 is rebound with the new name, so category must already be a key in sortMap.
        key.category = category
        notifyDataSetChanged()
    }
    // 设置 password 或 confirmPassword
    fun setPassword(pss: String, field: Int) {
        // Field 0 selects password, and any other value selects confirmPassword. Unlike the text
        // watchers, this setter does not trim pss.
        if (field == 0) key.password = pss
        else key.confirmPassword = pss
        notifyDataSetChanged()
    }

    // 前 7 行为固定字段，之后为扩展项
    override fun getItemCount() = 7 + extras.size

    /**
     * Every position is its own view type, so onCreateViewHolder receives the position as
     * viewType. A holder is therefore only recycled for the same row.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch yields the EditText whose imeOptions are set after the when. Row 6 has no
        // editable text and returns early.
        when (position) {
            0, 1, 4, 5 -> with(holder as EditHolder) {
                when (position) {
                    0 -> {
                        nameView.setText(R.string.key_name)
                        contentView.setText(key.name)
                        // Only name and login are forced to one line. The url and note rows keep
                        // whatever the layout defines.
                        contentView.maxLines = 1
                    }
                    1 -> {
                        nameView.setText(R.string.key_account)
                        contentView.setText(key.login)
                        contentView.maxLines = 1
                    }
                    4 -> {
                        nameView.setText(R.string.key_url)
                        contentView.setText(key.url)
                    }
                    else -> {
                        nameView.setText(R.string.key_note)
                        contentView.setText(key.note)
                    }
                }
                // The EditText is the value of this branch, so the trailing imeOptions assignment
                // reaches it.
                contentView
            }
            2, 3 -> with(holder as PasswordHolder) {
                if (position == 2) {
                    titleView.setText(R.string.key_password)
                    contentView.setText(key.password)
                } else {
                    titleView.setText(R.string.key_password2)
                    contentView.setText(key.confirmPassword)
                }
                contentView
            }
            6 -> {
                with(holder as CategoryHolder) {
                    // Builds the label plus the category name, for example "Category: " +
                    // categories[sortMap[3]]. It throws if key.category has no sortMap entry.
                    val c = context.getString(R.string.key_category) + ": "
                    titleView.text = c + categories[sortMap[key.category]!!]
                }
                // Returning here skips the trailing imeOptions assignment, which would otherwise
                // need an EditText.
                return
            }
            else -> with(holder as ExtraHolder) {
                nameView.setHint(R.string.name)
                // nameView is typed as TextView, so the title is set through the text property
                // rather than setText.
                nameView.text = extras[position - 7].title
                // The title field also gets the Done action, like the content field set below the
                // when.
                nameView.imeOptions = EditorInfo.IME_ACTION_DONE
                contentView.setHint(R.string.content)
                contentView.setText(extras[position - 7].content)
                contentView
            }
        }.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0, 1, 4, 5 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.view_item_key_edit, parent, false)
                // field is the holder's adapterPosition, which maps 0, 1, 4 and 5 to name, login,
                // url and note. Any other value is ignored.
                EditHolder(v, intentListener) { field, s ->
                    when (field) {
                        0 -> key.name = s
                        1 -> key.login = s
                        4 -> key.url = s
                        5 -> key.note = s
                    }
                }
            }
            2, 3 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.view_item_key_edit_password, parent, false)
                PasswordHolder(v, intentListener, btnListener) { field, s ->
                    if (field == 2) {
                        // The predicate it <= ' ' strips spaces and every character below U+0020
                        // from both ends.
                        key.password = s.trim { it <= ' ' }
                    } else if (field == 3) {
                        key.confirmPassword = s.trim { it <= ' ' }
                    }
                }
            }
            6 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.view_item_key_edit_category, parent, false)
                CategoryHolder(v, intentListener, btnListener)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.view_item_key_edit_extra, parent, false)
                // Both lambdas subtract 7 from the position to reach the Note, so position 8 edits
                // extras[1].
                ExtraHolder(v, intentListener, btnListener, {field, s ->
                    extras[field - 7].title = s.trim { it <= ' ' }
                }) { field, s ->
                    extras[field - 7].content = s.trim { it <= ' ' }
                }
            }
        }
    }

    /**
     * Reports row taps and every text change by adapterPosition. Each keystroke passes the trimmed
     * text to textListener, so the key's fields track the EditText without a separate save step.
     */
    private class EditHolder(itemView: View, private val clickListener: (Int) -> Unit, private val textListener: (Int, String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val contentView: EditText = itemView.findViewById(R.id.tv_content)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.item_rippleContent)
        init {
            itemLayout.setOnClickListener { clickListener(adapterPosition) }
            contentView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {
                    textListener(adapterPosition, acs.toString().trim { it <= ' ' })
                }
                override fun afterTextChanged(es: Editable) {}
            })
        }
    }

    /**
     * The button sends position 2 or 3 to btnListener, letting the caller tell the password row
     * from the confirm row.
     */
    private class PasswordHolder(itemView: View, private val clickListener: (Int) -> Unit, private val btnListener: (Int) -> Unit, private val textListener: (Int, String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleText)
        val contentView: EditText = itemView.findViewById(R.id.contentText)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.itemLayout)
        val button: Button = itemView.findViewById(R.id.passwordButton)
        init {
            // Registered once here at creation. Because viewType equals the position, this holder
            // always serves the same row.
            button.setOnClickListener { btnListener(adapterPosition) }
            itemLayout.setOnClickListener { clickListener(adapterPosition) }
            contentView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {
                    textListener(adapterPosition, acs.toString().trim { it <= ' ' })
                }
                override fun afterTextChanged(es: Editable) {}
            })
        }
    }

    /**
     * Has no text input. The button and the row both only forward the position, and the shown name
     * changes only through setType or setCategoriesAndSort.
     */
    private class CategoryHolder(itemView: View, private val clickListener: (Int) -> Unit, private val btnListener: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.titleText)
        val button: Button = itemView.findViewById(R.id.categoryButton)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.itemLayout)
        init {
            button.setOnClickListener { btnListener(adapterPosition) }
            itemLayout.setOnClickListener { clickListener(adapterPosition) }
        }
    }

    /**
     * Title and content have separate watchers feeding separate lambdas. The clear button's
     * position can be passed straight to removeExtra, which does its own subtraction of 7.
     */
    private class ExtraHolder(itemView: View, private val clickListener: (Int) -> Unit, private val btnListener: (Int) -> Unit,
                              private val nameListener: (Int, String) -> Unit, private val contentListener: (Int, String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.titleText)
        val contentView: EditText = itemView.findViewById(R.id.contentText)
        val clearButton: ImageButton = itemView.findViewById(R.id.extraButton)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.itemLayout)
        init {
            itemLayout.setOnClickListener { clickListener(adapterPosition) }
            clearButton.setOnClickListener { btnListener(adapterPosition) }
            // nameView is a TextView here, and it still gets a watcher, so edits to the title
            // reach nameListener.
            nameView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {
                    nameListener(adapterPosition, acs.toString().trim { it <= ' ' })
                }
                override fun afterTextChanged(es: Editable) {}
            })
            // Trimmed here and trimmed again in the adapter's lambda, so surrounding whitespace
            // never reaches the Note.
            contentView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(acs: CharSequence, i: Int, i1: Int, i2: Int) {
                    contentListener(adapterPosition, acs.toString().trim { it <= ' ' })
                }
                override fun afterTextChanged(es: Editable) {}
            })
        }
    }
}
