// Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.WebDialog: no web page is
// loaded; the dialog built for an app id is a plain dialog that lists the dialog's action (e.g.
// "apprequests") and its parameters, such as the request text in "message", and closes with OK.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class WebDialog extends AlertDialog {
    WebDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final WebDialog m_dialog;

        public Builder(Context context, String applicationId, String action, Bundle parameters) {
            StringBuilder text = new StringBuilder("app_id: " + applicationId);
            for (String key : parameters.keySet()) {
                text.append('\n').append(key).append(": ").append(parameters.get(key));
            }
            m_dialog = new WebDialog(context);
            m_dialog.setTitle(action);
            m_dialog.setMessage(text);
            m_dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
        }

        public WebDialog build() {
            return m_dialog;
        }
    }
}
