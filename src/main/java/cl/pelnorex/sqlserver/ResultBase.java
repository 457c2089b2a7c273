package cl.pelnorex.sqlserver;

import java.io.Serializable;

/**
 * Result object for a remote procedure call.
 */
@SuppressWarnings("serial")
public abstract class ResultBase implements Serializable {
}
