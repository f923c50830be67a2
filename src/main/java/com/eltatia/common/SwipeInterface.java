/*
 * Callbacks for horizontal swipes, each given the swiped view.
 */
package com.eltatia.common;

import android.view.View;

public interface SwipeInterface 
{
	public void onRightToLeft (View v);
	public void onLeftToRight (View v);
}
