/*
 * Requests one page of articles. Locale.US formats offset and limit into the path, so 20 and 10
 * give /article/list/20/10.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;

import java.util.Locale;

public class RequestArticleList extends HttpRequest {

    private static final String URI_ARTICLE_LIST = "/article/list/%d/%d";

    public RequestArticleList(int offset, int limit) {
        super("GET", String.format(Locale.US, URI_ARTICLE_LIST, offset, limit));
    }

}
