/*
 * A titled list of offers. An offer can be found by its self link, or the list can be returned
 * newest first by creation time, which Joda DateTime parses from each created string. The stored
 * list itself keeps its received order.
 */
package fi.fenravo.huutonet.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class Offers extends JsonModel {

    public String title;
    public String updated;
    public List<Offer> offers;

    public Offer getOffer(String selfUrl) {
        if(selfUrl != null && offers != null) {
            for(Offer offer: offers) {
                // Putting selfUrl on the left means offers without a self link never match. Each
                // offer's links must be non-null.
                if(selfUrl.equals(offer.links.self)) {
                    return offer;
                }
            }
        }
        return null;
    }

    public List<Offer> sortDesc() {
        if(offers == null) {
            return new ArrayList<Offer>();
        }
        // The sort works on a copy, so offers keeps the order in which it was received.
        List<Offer> offersCopy = new ArrayList<Offer>(offers);

        Collections.sort(offersCopy, new Comparator<Offer>() {
            @Override
            public int compare(Offer left, Offer right) {
                DateTime leftDate =  new DateTime(left.created);
                DateTime rightDate = new DateTime(right.created);

                // Comparing right to left reverses the natural order, so an offer created later
                // sorts ahead of an earlier one.
                return rightDate.compareTo(leftDate);
            }
        });
        return offersCopy;
    }
}
