package fi.fenravo.kit.sanomakit_analytics_krux;

import android.support.annotation.NonNull;

import fi.fenravo.kit.sanomakit_analytics_base.events.ArticleView;

/**
 * Article views become page views named by the article's title.
 */
class KruxArticleEventTransformer extends KruxBaseEventTransformer<ArticleView> {

    KruxArticleEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    String getPageName(@NonNull ArticleView event) {
        return event.getTitle();
    }
}
