package app.tree.walk;

import app.source.CalendarSource;

/**
 * Resolves a conflict between the two entities of a pair by passing a choice to an {@link IndexedVisitor}.
 */
public interface NodeVisitor
{
    /**
     * first and second are the entities of the conflict; the visitor receives the conflict id with the chosen resolution.
     */
    public void visit(int conflictId, CalendarSource first, CalendarSource second, IndexedVisitor visitor) throws Exception;
}
