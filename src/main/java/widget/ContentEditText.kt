package widget

import android.content.Context
import android.widget.EditText

/** The EditText that receives committed content. */
class ContentEditText(context: Context) : EditText(context)
