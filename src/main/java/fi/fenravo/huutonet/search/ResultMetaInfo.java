/*
 * Holds the item count and category count of a search result, set only in the constructor and read
 * through two getters.
 */
package fi.fenravo.huutonet.search;

public class ResultMetaInfo {
  private int amountItems;
  private int amountCategories;

  public ResultMetaInfo(int amountItems, int amountCategories) {
    this.amountItems = amountItems;
    this.amountCategories = amountCategories;
  }

  public int getAmountItems() {
    return amountItems;
  }

  public int getAmountCategories() {
    return amountCategories;
  }
}
