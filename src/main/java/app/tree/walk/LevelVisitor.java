package app.tree.walk;

import app.source.CalendarSource;

/**
 * A {@link NodeVisitor} that passes the same fixed choice for every conflict to the given {@link IndexedVisitor}.
 */
public class LevelVisitor implements NodeVisitor
{
    private final int level;


    /**
     * @param level
     *            The choice to pass to {@link IndexedVisitor#visit(int, int)}.
     */
    public LevelVisitor(int level)
    {
        this.level = level;
    }


    /* (non-Javadoc)
     * @see app.tree.walk.NodeVisitor#visit(int, app.source.CalendarSource, app.source.CalendarSource,
     * app.tree.walk.IndexedVisitor) */
    @Override
    public void visit(int row, CalendarSource node, CalendarSource parent, IndexedVisitor visitor) throws Exception
    {
        // node and parent are ignored. Every call passes the row unchanged with the level fixed at
        // construction.
        visitor.visit(row, level);
    }
}
