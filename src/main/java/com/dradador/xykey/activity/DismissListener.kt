/*
 * Dialog button listener that only dismisses the dialog it is attached to.
 */
package com.dradador.xykey.activity

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
