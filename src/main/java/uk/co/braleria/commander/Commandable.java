/*
 * Declares the parameterless file-management commands that an implementing object must carry out.
 */
package uk.co.braleria.commander;

public interface Commandable {

    public void delete();

    public void launch();

    public void mkdir();

    public void move();

    public void rename();

    public void copy();

    public void duplicate();
}
