/*
 * Requests one article's content by index. Locale.US keeps the number in ASCII digits, so an index
 * of 5 gives /article/content/5.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;

import java.util.Locale;

public class RequestArticleItem extends HttpRequest {

    private static final String URI_ARTICLE_ITEM = "/article/content/%d";

    public RequestArticleItem(int index) {
        super("GET", String.format(Locale.US, URI_ARTICLE_ITEM, index));
    }

}
