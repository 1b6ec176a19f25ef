/*
 * Sends user feedback as a POST to /feedback carrying the hard-coded app version, the content, an
 * optional contact and the platform name.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestFeedback extends HttpRequest {

    private static final String URI_FEEDBACK = "/feedback";

    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_FEEDBACK_CONTENT = "feedback_content";
    private static final String KEY_FEEDBACK_CONTACT = "feedback_contact";
    private static final String KEY_PLATFORM = "platform";

    private static final String PLATFORM = "android";
    private static final String APP_VERSION = "2.7.4";

    public RequestFeedback(String content, String contact) {
        // Only the contact is preceded by setIgnoreNext, which is flagged when contact is null.
        // Content has no such guard and is added as given.
        super("POST", URI_FEEDBACK, new UrlParams(KEY_APP_VERSION, APP_VERSION)
                .addParam(KEY_FEEDBACK_CONTENT, content)
                .setIgnoreNext(contact == null)
                .addParam(KEY_FEEDBACK_CONTACT, contact)
                .addParam(KEY_PLATFORM, PLATFORM));
    }

}
