package app.link;

import android.content.Context;

import belanja.kuota.id.R;

import org.json.JSONObject;

/**
 * The texts shown around permission requests, from the "permissions" custom messages:
 * {"contacts": {"rationale", "denied"}, "location": {"message", "permission", "mandatory"}}.
 * Missing texts fall back to the app's own (rationale, location message) or to empty.
 */
public class PermissionHelper {
    private final Context context;
    private final JSONObject messages;

    public PermissionHelper(Context context, JSONObject messages) {
        this.context = context;
        this.messages = messages;
    }

    /** The contacts permission texts. */
    public Messages create() {
        JSONObject contacts = messages.optJSONObject("contacts");
        if (contacts == null) contacts = new JSONObject();
        return new Messages(contacts.optString("rationale", context.getString(R.string.permission_contacts_rationale)),
                contacts.optString("denied"));
    }

    /** The location texts of the registration session. */
    public SessionState getSessionState() {
        JSONObject location = messages.optJSONObject("location");
        if (location == null) location = new JSONObject();
        return new SessionState(location.optString("message", context.getString(R.string.permission_location_message)),
                location.optString("permission"), new Requirement(location.optBoolean("mandatory")));
    }

    public static class Messages {
        private final String rationaleMessage;
        private final String deniedMessage;

        Messages(String rationaleMessage, String deniedMessage) {
            this.rationaleMessage = rationaleMessage;
            this.deniedMessage = deniedMessage;
        }

        /** HTML. */
        public String getRationaleMessage() {
            return rationaleMessage;
        }

        /** Empty when no dialog is to be shown. */
        public String getDeniedMessage() {
            return deniedMessage;
        }
    }

    public static class SessionState {
        private final String locationMessage;
        private final String permissionMessage;
        private final Requirement requirement;

        SessionState(String locationMessage, String permissionMessage, Requirement requirement) {
            this.locationMessage = locationMessage;
            this.permissionMessage = permissionMessage;
            this.requirement = requirement;
        }

        /** HTML. */
        public String getLocationMessage() {
            return locationMessage;
        }

        /** Empty when no dialog is to be shown. */
        public String getPermissionMessage() {
            return permissionMessage;
        }

        public Requirement getRequirement() {
            return requirement;
        }
    }

    /** Whether the screen may go on without the permission. */
    public static class Requirement {
        private final boolean mandatory;

        Requirement(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public boolean isMandatory() {
            return mandatory;
        }
    }
}
