/*
 * Lets a view clear its content before being reused; ItemRowView implements it.
 */
package fi.fenravo.huutonet.search;

public interface Recycleable {
  void recycle();
}
