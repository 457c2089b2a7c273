package cl.pelnorex.sqlserver;

/**
 * Base class for database queries.
 */
public abstract class QueryBase {
}
