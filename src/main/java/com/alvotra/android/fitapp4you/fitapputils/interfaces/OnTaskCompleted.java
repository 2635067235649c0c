/*
 * GetEvent and GetMessages call this from onPostExecute, and e stays null when nothing failed.
 */
package com.alvotra.android.fitapp4you.fitapputils.interfaces;

/**
 * Receives the result of a background task: the content, or the exception that stopped it.
 */
public interface OnTaskCompleted<T> {
	public void onTaskCompleted(T content, Exception e);
}
