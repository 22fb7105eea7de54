/*
 * Answers the page's prompt with the entered text, capped at 2000 characters, and marks the shared
 * replied flag.
 */
package app.webbridge

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import kotlin.jvm.internal.Ref

class PromptConfirmListener(
    private val replied: Ref.BooleanRef,
    private val promptResult: JsResult?,
    private val inputField: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // This lets other handlers sharing the flag know the prompt has been answered.
        replied.element = true
        val r = promptResult
        (r as JsPromptResult).confirm(inputField.text.toString().take(2000))
    }
}
