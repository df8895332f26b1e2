package app.model;

/**
 * Common base of the stored models. It holds no state and declares no members; each model writes
 * its own toJson.
 */
public abstract class JsonModel {
}
