/*
 * Client-side operations on auction items: reading an item with its seller, descriptions, bids,
 * questions, offers and winner, and changing it by validating, publishing, uploading or removing
 * images, bidding, offering, asking and answering. The publish, bid, offer and question calls are
 * wrapped in Authenticator.runAuthenticated, whose function calls a private underscore twin that
 * builds a Request through RequestFactory and sends it with the shared static JsonClient. Reads
 * are composed from several GETs with flatMap and zip, so one Item is emitted with all parts
 * attached. initInstance must run before getInstance, which otherwise returns null.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.exeptions.ContactInfoRequiredException;
import fi.fenravo.huutonet.model.AddImageResponse;
import fi.fenravo.huutonet.model.AdditionalDescriptions;
import fi.fenravo.huutonet.model.Bids;
import fi.fenravo.huutonet.model.ConfirmPublishResponse;
import fi.fenravo.huutonet.model.CreateDraftResponse;
import fi.fenravo.huutonet.model.Feedbacks;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.MakeBidResponse;
import fi.fenravo.huutonet.model.MakeOfferResponse;
import fi.fenravo.huutonet.model.MakeQuestionResponse;
import fi.fenravo.huutonet.model.Offers;
import fi.fenravo.huutonet.model.PublishItemResponse;
import fi.fenravo.huutonet.model.Questions;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.network.JsonClient;
import fi.fenravo.huutonet.network.Request;
import fi.fenravo.huutonet.network.RequestFactory;

import rx.Observable;
import rx.util.functions.Func0;
import rx.util.functions.Func1;
import rx.util.functions.Func2;
import rx.util.functions.Func4;

public class ItemController {

    private static final String LOG_TAG = "ItemController";

    private static ItemController instance = null;
    /**
     * Stored Context from initInstance; the private request builders use this one, not the Context
     * arguments of the public methods, which only reach Authenticator.
     */
    private Context context = null;
    private static JsonClient jsonClient;

    private ItemController(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the singleton and its client; later Contexts are ignored.
     */
    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new ItemController(context);
            jsonClient = new JsonClient(context);
        }
    }

    public static synchronized ItemController getInstance() {
        return instance;
    }

    public Observable<PublishItemResponse> validateItem(Context context, final Item item) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<PublishItemResponse>>() {
            @Override
            public Observable<PublishItemResponse> call() {
                return _validateItem(item);
            }
        });
    }

    /**
     * Sends the item's publish data for validation; the current user must have contact info, else
     * the result is a ContactInfoRequiredException error and nothing is sent.
     */
    private Observable<PublishItemResponse> _validateItem(final Item item) {
        Preconditions.checkNotNull(item);

        final User user = UserManager.getInstance().getCurrentUser();
        if (user.isContactInfoMissing()) {
            return Observable.error(new ContactInfoRequiredException());
        }

        final Request request = RequestFactory.createPublishItemRequest(context, item);
        Log.i(LOG_TAG, "Attempting to validate item: " + request);

        // Item ids above zero target that item, e.g. id 42 gives items/42; an id of zero or less
        // yields items/ with nothing after it.
        final String url = "items/" + (item.id > 0 ? item.id : "");
        return jsonClient.doUpdate(url, request, PublishItemResponse.class);
    }

    public Observable<ConfirmPublishResponse> confirmItemPublish(Context context, final Item item) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<ConfirmPublishResponse>>() {
            @Override
            public Observable<ConfirmPublishResponse> call() {
                return _confirmItemPublish(item);
            }
        });
    }

    private Observable<ConfirmPublishResponse> _confirmItemPublish(final Item item) {
        Preconditions.checkNotNull(item);
        // Runs when the Observable is built, before the request is sent and whatever its outcome.
        UserManager.getInstance().notifyUserDataChanged();
        Log.i(LOG_TAG, "Attempting to confirm publish item: " + item.id);
        final String url = "items/" + item.id;
        final Request request = RequestFactory.createConfirmPublishRequest(context, item);
        return jsonClient.doUpdate(url, request, ConfirmPublishResponse.class);
    }


    /**
     * The Context parameter is not used; the request is built from the stored field.
     */
    private Observable<CreateDraftResponse> createDraft(Context context) {

        final Request request = RequestFactory.createDraftItemRequest(this.context);
        Log.i(LOG_TAG, "Attempting to create draft: " + request);

        return jsonClient.doUpdate("items/", request, CreateDraftResponse.class);
    }

    /**
     * Uploads an image to an item, creating a draft item first when no item id exists yet; the
     * emitted response carries the item id the image went to. This path does not go through
     * Authenticator.
     */
    public Observable<AddImageResponse> addImage(Context context, final int itemId, final Uri imageUri) {

        Preconditions.checkNotNull(imageUri);

        Log.i(LOG_TAG, "Attempting to add image: " + imageUri.toString());

        // E.g. itemId 0: a draft is created, say with id 17, the image is posted to
        // items/17/images/, and the response's itemId is set to 17.
        if (itemId <= 0) {
            // We have to first create a draft, when adding new image, before we can add it actually
            return createDraft(context).flatMap(new Func1<CreateDraftResponse, Observable<AddImageResponse>>() {
                @Override
                public Observable<AddImageResponse> call(final CreateDraftResponse createDraftReponse) {
                    Log.i(LOG_TAG, "draft response: " + createDraftReponse);
                    if (createDraftReponse.wasSuccessful()) {
                        return _addImage(createDraftReponse.id, imageUri).map(new FuncSetItemId(createDraftReponse.id));
                    }
                    // A failed draft ends the stream as an error carrying the draft response's
                    // message, and no upload happens.
                    return Observable.error(new RuntimeException(createDraftReponse.getErrorMessage()));
                }
            });
        }
        // An existing item gets the image directly, e.g. itemId 42 posts to items/42/images/ and
        // the response is stamped with 42.
        return (_addImage(itemId, imageUri)).map(new FuncSetItemId(itemId));
    }


    /**
     * Replaces an image by deleting it and then uploading the new one to the same item. The upload
     * starts only after the delete emits a response, so a failed or empty delete means no upload.
     */
    public Observable<AddImageResponse> updateImage(Context context, final int itemId, final int imageId, final Uri imageUri) {
        Preconditions.checkNotNull(imageUri);

        Log.i(LOG_TAG, "Attempting to update image: " + imageUri.toString());
        return removeImage(itemId, imageId).flatMap(new Func1<ItemResponse, Observable<AddImageResponse>>() {
            @Override
            public Observable<AddImageResponse> call(ItemResponse itemResponse) {
                return _addImage(itemId, imageUri).map(new FuncSetItemId(itemId));
            }
        });
    }

    /**
     * Posts the image to items/{itemId}/images/, handing the URI to JsonClient.doPostImage as a
     * string.
     */
    private Observable<AddImageResponse> _addImage(final int itemId, final Uri imageUri) {

        Preconditions.checkNotNull(imageUri);

        Log.i(LOG_TAG, "Attempting to add image: " + imageUri.toString());

        final String url = "items/" + itemId + "/images/";
        final Request request = RequestFactory.createAddImageRequest(context);

        return jsonClient.doPostImage(url, request, imageUri.toString(), AddImageResponse.class);
    }

    public Observable<ItemResponse> removeImage(final int itemId, final int imageId) {

        Log.i(LOG_TAG, "Attempting to delete image: " + imageId);
        // E.g. item 42 and image 3 target items/42/images/3.
        final String url = "items/" + itemId + "/images/" + imageId;
        final Request request = RequestFactory.createDeleteImageRequest(context);

        return jsonClient.doUpdate(url, request, ItemResponse.class);
    }

    /**
     * Mapping step that stamps the known item id into an upload response, so callers learn which
     * item holds the image, including a fresh draft. It mutates and returns the same response
     * object.
     */
    private class FuncSetItemId implements Func1<AddImageResponse, AddImageResponse> {
        int itemId;

        FuncSetItemId(int itemId) {
            this.itemId = itemId;
        }

        @Override
        public AddImageResponse call(AddImageResponse addImageResponse) {
            addImageResponse.itemId = itemId;
            return addImageResponse;
        }
    }

    /**
     * Builds the full item in stages. First the item, then the seller with feedbacks, then the
     * additional descriptions; the result is zipped with bids, questions and offers, and the
     * winning bidder is added for closed auctions. An id of zero or less completes at once without
     * an item.
     */
    public Observable<Item> getItem(final int itemId) {

        if (itemId <= 0) {
            return Observable.empty();
        }

        // The same basic request is reused for every GET in this method.
        final Request request = RequestFactory.createBasicRequest(context);

        // Get item details
        final String url = "items/" + itemId;

        // Get bids,questions and offers
        final String urlBids = url + "/bids/";
        final String urlQuestions = url + "/questions/";
        final String urlOffers = url + "/offers/";

        // Item, seller and descriptions are fetched one after another, each flatMap waiting for
        // the previous result.
        Observable<Item> item = jsonClient.doGet(url, request, Item.class).flatMap(new Func1<Item, Observable<Item>>() {
            @Override
            public Observable<Item> call(final Item item) {

                // Marks that full content was fetched, not only short content.
                item.hasFullContent = true;

                // If seller info is not empty, get seller's user info
                if (item.links != null && !Strings.isNullOrEmpty(item.links.seller)) {
                    return getUser(item.links.seller, true).map(new Func1<User, Item>() {
                        @Override
                        public Item call(final User sellerInfo) {
                            item.sellerInfo = sellerInfo;
                            return item;
                        }
                    });

                } else {
                    // Without a seller link an empty User is attached, so callers get an empty
                    // User rather than none.
                    item.sellerInfo = new User();
                }
                return Observable.just(item);
            }
        }).flatMap(new Func1<Item, Observable<Item>>() {
            @Override
            public Observable<Item> call(final Item item) {
                if (item.links != null && !Strings.isNullOrEmpty(item.links.descriptions)) {
                    // The descriptions link is used as the whole URL, not appended to the item
                    // path.
                    return jsonClient.doGet(item.links.descriptions, request, AdditionalDescriptions.class)
                            .map(new Func1<AdditionalDescriptions, Item>() {
                                @Override
                                public Item call(final AdditionalDescriptions additionalDescriptions) {
                                    item.descriptions = additionalDescriptions;
                                    return item;
                                }
                            });
                } else {
                    item.descriptions = new AdditionalDescriptions();
                }
                return Observable.just(item);
            }
        });

        // zip combines the values of the four sources in order. The bids, questions and offers
        // GETs do not wait for the item chain, and if any source completes without a value, no
        // Item is emitted.
        return Observable.zip(
                item,
                jsonClient.doGet(urlBids, request, Bids.class),
                jsonClient.doGet(urlQuestions, request, Questions.class),
                jsonClient.doGet(urlOffers, request, Offers.class),
                new Func4<Item, Bids, Questions, Offers, Item>() {
                    @Override
                    public Item call(final Item item, final Bids bids, final Questions questions, final Offers offers) {
                        item.bids = bids;
                        item.questions = questions;
                        item.offers = offers;
                        return item;
                    }
                }).flatMap(new Func1<Item, Observable<Item>>() {
            @Override
            public Observable<Item> call(final Item item) {
                // Fetch winning bidder's info only for closed auctions.
                if (item.isClosed() && item.getWinningBidderLink() != null) {
                    // The winner is fetched without feedbacks. A non-null but empty link makes
                    // getUser complete without a value, and then this stream emits no Item.
                    return getUser(item.getWinningBidderLink(), false).map(new Func1<User, Item>() {
                        @Override
                        public Item call(final User buyerInfo) {
                            item.buyerInfo = buyerInfo;
                            return item;
                        }
                    });
                } else {
                    // Open auctions, or closed ones without a winner link, get an empty buyer
                    // User.
                    item.buyerInfo = new User();
                    return Observable.just(item);
                }
            }

        });
    }

    /**
     * Fetches a user from a full user URL and, when asked, combines it with that user's feedbacks
     * via zip; a null or empty URL completes without a value.
     */
    public Observable<User> getUser(final String userUrl, boolean withFeedbacks) {
        if (Strings.isNullOrEmpty(userUrl)) {
            return Observable.empty();
        }

        final Request request = RequestFactory.createBasicRequest(context);

        Observable<User> observableUser = jsonClient.doGet(userUrl, request, User.class);

        // Returns the user only without querying feedbacks
        if (!withFeedbacks) {
            return observableUser;
        }

        // Feedbacks sit under the user URL, e.g. users/7 becomes users/7/feedbacks/; a null
        // Feedbacks leaves the user's own feedbacks field as parsed.
        return Observable.zip(observableUser, getFeedbacks(userUrl + "/feedbacks/"),
                new Func2<User, Feedbacks, User>() {
                    @Override
                    public User call(final User user, final Feedbacks feedbacks) {
                        if (feedbacks != null) {
                            user.feedbacks = feedbacks;
                        }
                        return user;
                    }
                });

    }

    public Observable<Feedbacks> getFeedbacks(final String feedbacksUrl) {
        final Request request = RequestFactory.createBasicRequest(context);
        return jsonClient.doGet(feedbacksUrl, request, Feedbacks.class);
    }

    /**
     * Places a bid after ensuring a session; the URL base is a full item URL, not an item id.
     */
    public Observable<MakeBidResponse> makeBid(Context context, final String itemUrl, final double bid, final int quantityMin, final int quantityMax,
                                               final boolean automate) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<MakeBidResponse>>() {
            @Override
            public Observable<MakeBidResponse> call() {
                return _makeBid(itemUrl, bid, quantityMin, quantityMax, automate);
            }
        });
    }

    private Observable<MakeBidResponse> _makeBid(final String itemUrl, final double bid, final int quantityMin, final int quantityMax,
                                                 boolean automate) {

        Preconditions.checkNotNull(itemUrl);
        Preconditions.checkNotNull(bid);

        // Contact info is required before bidding; without it an error is returned and nothing is
        // sent.
        final User user = UserManager.getInstance().getCurrentUser();
        if (user.isContactInfoMissing()) {
            return Observable.error(new ContactInfoRequiredException());
        }

        // Called when the Observable is built, before the bid is sent.
        UserManager.getInstance().notifyUserDataChanged();

        Log.d(LOG_TAG, "Making bid for item: " + itemUrl + ", bid: " + bid);

        final Request request = RequestFactory.createMakeBidRequest(context, bid, quantityMin, quantityMax, automate);

        // E.g. itemUrl items/42 posts to items/42/bids/.
        return jsonClient.doUpdate(itemUrl + "/bids/", request, MakeBidResponse.class);
    }

    public Observable<MakeOfferResponse> makeOffer(Context context, final int itemId, final double offer, final String message) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<MakeOfferResponse>>() {
            @Override
            public Observable<MakeOfferResponse> call() {
                return _makeOffer(itemId, offer, message);
            }
        });
    }


    /**
     * Sends a price offer with a message to items/{itemId}/offers/. A null message throws, and a
     * user without contact info gets ContactInfoRequiredException instead of a request.
     */
    private Observable<MakeOfferResponse> _makeOffer(final int itemId, final double offer, final String message) {

        Preconditions.checkNotNull(message);

        final User user = UserManager.getInstance().getCurrentUser();
        if (user.isContactInfoMissing()) {
            return Observable.error(new ContactInfoRequiredException());
        }

        Log.d(LOG_TAG, "Making offer for item: " + itemId + ", offer: " + offer);

        final String url = "items/" + itemId + "/offers/";
        final Request request = RequestFactory.createMakeOfferRequest(context, offer, message);
        return jsonClient.doUpdate(url, request, MakeOfferResponse.class);
    }

    public Observable<MakeQuestionResponse> makeQuestion(Context context, final int itemId, final String question) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<MakeQuestionResponse>>() {
            @Override
            public Observable<MakeQuestionResponse> call() {
                return _makeQuestion(itemId, question);
            }
        });
    }


    /**
     * Unlike bids and offers, questions are sent without the contact info check.
     */
    private Observable<MakeQuestionResponse> _makeQuestion(final int itemId, final String question) {

        Preconditions.checkNotNull(question);

        Log.d(LOG_TAG, "Making offer for item: " + itemId + ", question: " + question);
        final String url = "items/" + itemId + "/questions/";
        final Request request = RequestFactory.createMakeQuestionRequest(context, question);
        return jsonClient.doUpdate(url, request, MakeQuestionResponse.class);
    }

    public Observable<ItemResponse> answerQuestion(Context context, final int itemId, final int questionId, final String answer) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<ItemResponse>>() {
            @Override
            public Observable<ItemResponse> call() {
                return _answerQuestion(itemId, questionId, answer);
            }
        });
    }

    /**
     * The answer targets the question's own URL, e.g. items/42/questions/5.
     */
    private Observable<ItemResponse> _answerQuestion(final int itemId, final int questionId, final String answer) {
        final String url = "items/" + itemId + "/questions/" + questionId;
        final Request request = RequestFactory.createAnswerQuestionRequest(context, answer);
        return jsonClient.doUpdate(url, request, ItemResponse.class);
    }

    public Observable<ItemResponse> handleOffer(Context context, final int itemId, final int offerId, final boolean accepted, final String message) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<ItemResponse>>() {
            @Override
            public Observable<ItemResponse> call() {
                return _handleOffer(itemId, offerId, accepted, message);
            }
        });
    }

    /**
     * Accepting or refusing an offer is the same update to items/{itemId}/offers/{offerId} with
     * state accepted or refused; cancelOffer below sends state cancelled to that URL.
     */
    private Observable<ItemResponse> _handleOffer(final int itemId, final int offerId, final boolean accepted, final String message) {
        Log.d(LOG_TAG, "Handle offer for item: " + itemId + ", offerId: " + offerId + ", accepted: " + accepted);
        final String url = "items/" + itemId + "/offers/" + offerId;
        final String state = accepted ? "accepted" : "refused";
        final Request request = RequestFactory.createUpdateOfferRequest(context, state, message);
        return jsonClient.doUpdate(url, request, ItemResponse.class);
    }

    public Observable<ItemResponse> cancelOffer(Context context, final int itemId, final int offerId) {
        return Authenticator.runAuthenticated(context, new Func0<Observable<ItemResponse>>() {
            @Override
            public Observable<ItemResponse> call() {
                return _cancelOffer(itemId, offerId);
            }
        });
    }

    private Observable<ItemResponse> _cancelOffer(final int itemId, final int offerId) {
        Log.i(LOG_TAG, "Attempting to cancel offer for item: " + itemId + ", offerId: " + offerId);
        final String url = "items/" + itemId + "/offers/" + offerId;
        // Cancelling carries no message, so null is passed to the request builder.
        final Request request = RequestFactory.createUpdateOfferRequest(context, "cancelled", null);
        return jsonClient.doUpdate(url, request, ItemResponse.class);
    }
}
