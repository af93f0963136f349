/*
 * Single-method callback that receives one boolean result after an action.
 */
package com.obnobex.wific;

public interface PostActionListener
{
	void onPostAction( boolean result );
}
