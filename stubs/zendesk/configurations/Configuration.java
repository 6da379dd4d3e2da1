package zendesk.configurations;

import java.io.Serializable;

/**
 * Stand-in for the Zendesk SDK's screen configuration: what a builder hands to the screen it
 * starts.
 */
public interface Configuration extends Serializable {
}
