package app.model.row;

/**
 * Common base of the list-row snapshots. It holds no state and declares no members.
 */
public abstract class Row {
}
