/*
 * Answers autofill cancellation only by logging a warning; no in-flight fill work is stopped.
 */
package com.dradador.xykey.component

import android.os.CancellationSignal
import android.util.Log

internal object CancelListener : CancellationSignal.OnCancelListener {
    override fun onCancel() {
        Log.w("auto fill", "Cancel autofill not implemented in this sample.")
    }
}
