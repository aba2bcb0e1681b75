// Stand-in for the sharing SDK's listener: told of a failed send or of the send's status.
package com.umeng.api.c;

public interface d_2 {

	void a(com.umeng.api.b.a_2 error);

	void a(f_2 status);
}
