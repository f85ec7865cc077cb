/*
 * A read-only, indexed sequence with a stored starting position.
 */
package fi.fenravo.huutonet.collections;

public interface ImmutableList<T> {
    public T get(int i);
    public int getCount();

    public int getInitialPosition();
    public void setInitialPosition(int position);

}
