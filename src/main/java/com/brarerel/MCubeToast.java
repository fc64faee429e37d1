/*
 * Toast subclass whose only member passes the context to the Toast constructor.
 */
package com.brarerel;

import android.content.Context;
import android.widget.Toast;

public class MCubeToast extends Toast {

	public MCubeToast(Context context) {
		super(context);
		
	}

	
}
