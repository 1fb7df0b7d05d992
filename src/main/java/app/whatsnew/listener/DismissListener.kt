package app.whatsnew.listener

interface DismissListener {
    fun onDismiss()
}
