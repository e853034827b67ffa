/*
 * A notification record that buildFromJson fills in place from one server item; with no setters,
 * buildFromJson is the only way to populate it.
 */
package com.renbera.modules.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/** One push notification as the server lists it. */
public class Notification {

    private String notificationId;
    private String message;
    private String scheduledDate;
    private String moduleId;

    public String getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    /** The module it links to, or null. */
    public String getModuleId() {
        return moduleId;
    }

    public void buildFromJson(JSONObject json) throws JSONException {
        // A missing id or message throws JSONException; a missing scheduled_date gives an empty
        // string.
        notificationId = json.getString("id");
        message = json.getString("message");
        scheduledDate = json.optString("scheduled_date");
        // isNull is true both for a missing key and for an explicit JSON null.
        moduleId = json.isNull("module_id") ? null : json.getString("module_id");
    }
}
