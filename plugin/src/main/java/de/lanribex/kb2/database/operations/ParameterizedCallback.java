package de.lanribex.kb2.database.operations;

/**
 * A callback that an operation hands its results to, by name, before it is run.
 */
public interface ParameterizedCallback {
    void setParameter(String key, Object value);
}
