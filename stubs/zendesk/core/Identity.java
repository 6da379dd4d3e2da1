package zendesk.core;

/**
 * Stand-in for the Zendesk SDK's user identity.
 */
public interface Identity {
}
