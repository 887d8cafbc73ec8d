/*
 * Contract for account facades: sign-in flows, token retrieval reported through a Handler, sign-in
 * state and listener registration.
 */
package com.htc.vpc.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public interface IAccountFacade {
	void signIn(Activity con);
	void signOut(Context con);
	void signUp(Activity con);
	void getAccountToken(Context con, Handler handler);

	boolean hasSignedIn(Context con);
	void setAccountStatusListener(IAccountStatusListener listener);
	void removeAccountStatusListener(IAccountStatusListener listener);
}
