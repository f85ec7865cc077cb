/*
 * A bid reply with the same links, success rule and item id parsing as ItemResponse.
 */
package fi.fenravo.huutonet.model;

@SuppressWarnings("UnusedDeclaration")
public class MakeBidResponse extends ItemResponse {
}
