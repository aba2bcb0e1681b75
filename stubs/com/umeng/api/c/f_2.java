// Stand-in for the sharing SDK's send status; UPDATED means the post was published.
package com.umeng.api.c;

public enum f_2 {
	UPDATED
}
