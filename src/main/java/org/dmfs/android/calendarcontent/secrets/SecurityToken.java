package org.dmfs.android.calendarcontent.secrets;

/**
 * A token a {@link Secret} is bound to.
 */
public interface SecurityToken
{
}
