package app.tree.walk;

import java.util.List;

import app.source.CalendarSource;

/**
 * An editor interface for calendar source trees.
 */
public interface NodeEditor
{
    /**
     * @return The version of this editor.
     */
    public String getVersion();


    /**
     * Sets an attribute value on this edit node.
     * 
     * @param attribute
     *            The name of the attribute.
     * @param value
     *            The value to set.
     * @throws Exception
     */
    public void setAttribute(String attribute, String value) throws Exception;


    /**
     * Announces the {@link CalendarSource}s of the other side that are about to be added to or copied into this edit node, so it
     * can load what it needs in advance. Nothing is added here.
     * 
     * @param sources
     *            The entities to preload for.
     * @throws Exception
     */
    public void preload(List<CalendarSource> sources) throws Exception;


    /**
     * Returns whether this editor has all of the given capability bits.
     * 
     * @param capability
     *            The capability bits.
     * @return {@code true} if this editor has them, {@code false} otherwise.
     */
    public boolean hasCapability(int capability);


    /**
     * Adds a child made from the given node.
     * 
     * @param source
     *            The node.
     * @return The new child, a {@link CalendarSource}.
     * @throws Exception
     */
    public CalendarSource addChild(CalendarSource source) throws Exception;


    /**
     * Returns the child that matches the given node.
     * 
     * @param source
     *            The node.
     * @throws Exception
     */
    public CalendarSource findChild(CalendarSource source) throws Exception;


    /**
     * @return A human readable source identifier.
     */
    public String getText();


    /**
     * Writes the pending changes of this editor and its children.
     * 
     * @return {@code true} if any change was written, {@code false} otherwise.
     * @throws Exception
     */
    public boolean commit() throws Exception;


    /**
     * @return The {@link CalendarSource}s available in this node.
     * @throws Exception
     */
    public CalendarSource[] getChildren() throws Exception;


    /**
     * Removes the given child.
     * 
     * @param item
     *            The child to remove.
     * @throws Exception
     */
    public void remove(CalendarSource item) throws Exception;
}
