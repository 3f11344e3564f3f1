package callbacks

/** Called with no argument when a job is done or the user asks to retry. */
typealias RefreshCallback = () -> Unit
