package unnamed;

/**
 * Declares no members of its own, only a separately named exception type.
 */
public final class DefaultLine extends ErrorCodeException 
{
}
