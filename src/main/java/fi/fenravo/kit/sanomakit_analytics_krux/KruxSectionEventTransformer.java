package fi.fenravo.kit.sanomakit_analytics_krux;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;

/**
 * Section views become page views named by the section hierarchy joined with "/", e.g.
 * "news/local".
 */
class KruxSectionEventTransformer extends KruxBaseEventTransformer<SectionView> {

    KruxSectionEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    String getPageName(@NonNull SectionView event) {
        String[] sectionHierarchy = event.getSectionHierarchy();
        return sectionHierarchy != null ? TextUtils.join("/", sectionHierarchy) : "";
    }
}
