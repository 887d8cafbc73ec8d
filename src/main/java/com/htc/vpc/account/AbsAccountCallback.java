/*
 * Abstract AccountManagerCallback base type that the facade's token requests take as their
 * callback.
 */
package com.htc.vpc.account;

import android.accounts.AccountManagerCallback;

public abstract class AbsAccountCallback<T> implements AccountManagerCallback<T>
{
}
