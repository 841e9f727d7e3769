package galvania;

import java.io.Serializable;

/**
 * Base interface of objects that can be sent as Galvania messages.
 */
public interface Message extends Serializable {}
