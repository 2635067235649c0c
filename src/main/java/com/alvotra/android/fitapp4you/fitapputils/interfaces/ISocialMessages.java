/*
 * Implementations turn a network name, post type and value into share text.
 */
package com.alvotra.android.fitapp4you.fitapputils.interfaces;

/**
 * Gives the share text for a social network and a post type.
 */
public interface ISocialMessages {
	public String getMessage(String social, int type, String value);
}
