/*
 * A recommendation event of type "recs_shown", whose custom content is exactly what the base class
 * builds from the list.
 */
package fi.fenravo.kit.sanomakit_analytics_sac.events;

import fi.fenravo.kit.sanomakit_analytics_sac.model.RecommendationList;

public class RecommendationsShownEvent extends RecommendationBaseEvent {

    public RecommendationsShownEvent(RecommendationList recommendationList) {
        super(recommendationList);
    }

    @Override
    public String getType() {
        return "recs_shown";
    }

}
