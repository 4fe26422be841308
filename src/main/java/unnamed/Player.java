/*
 * Holds the local player's id and name, filled in by readHeader.
 */
package unnamed;

final public class Player {

    public int id;
    public String name = "";
}
