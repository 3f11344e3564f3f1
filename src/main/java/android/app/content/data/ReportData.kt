/*
 * Gives one report its fields and a random event_id that AppPrefs uses as its storage key. Gson
 * needs the no-argument constructor to rebuild a stored report.
 */
package android.app.content.data

import org.json.JSONObject
import java.util.UUID

/**
 * One report for the report server: feedback from the form, or an event the game logs. Stored by
 * AppPrefs under event_id (as JsonUtils.toJson gives it) until it is sent.
 */
class ReportData() {
    /**
     * A report read back by Gson from JSON that has no event_id keeps the new random id from the
     * no-argument constructor.
     */
    var event_id: String = UUID.randomUUID().toString()
    var event_type: String = ""
    var message: String = ""
    var email: String = ""
    var user_id: String = ""
    var need_log: Boolean = false
    var need_network: Boolean = false
    var url: String = ""
    /**
     * Written and read as its own JSON through JsonUtils' adapter.
     */
    var extra: JSONObject = JSONObject()

    /** Feedback: the player id, the contact email and the text. */
    constructor(id: String, email: String, message: String) : this() {
        this.user_id = id
        this.email = email
        this.message = message
    }

    /**
     * An event report: event_type and message, with a fresh event_id.
     */
    constructor(event_type: String, message: String) : this() {
        this.event_type = event_type
        this.message = message
    }

    /**
     * message and extra are left out.
     */
    override fun toString(): String =
        "ReportData(event_id=$event_id, event_type=$event_type, user_id=$user_id, email=$email, need_log=$need_log, url=$url)"
}
