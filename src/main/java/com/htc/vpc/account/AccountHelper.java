/*
 * Holds the most recently stored UserProfile in a static field and derives the current account's
 * id, display name and avatar from it; every getter returns null until a profile is stored.
 */
package com.htc.vpc.account;

import android.content.Context;
import android.util.Log;

import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;

public class AccountHelper {
    private final static String TAG = AccountHelper.class.getSimpleName();

	private static UserProfile userProfile;

	public static void updateAccountProfile(UserProfile up) {
		userProfile = up;
	}

	public static String getCurrentAccountID(){
		return userProfile != null ? userProfile.getId() : null;
	}

	public static String getCurrentAccountName(){
		// Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee"; a null
		// part appears as "null".
		return userProfile != null ? userProfile.getFirstName()+" "+userProfile.getLastName() : null;
	}

	public static String getCurrentAccountAvatar(){
		return userProfile != null ? userProfile.getProfilePicture().getImageHref() : null;
	}

	/**
	 * True only when no profile is stored yet but the account facade reports a signed-in account.
	 */
	public static boolean needRenewAccountID(Context con) {
		// Signed in, but no profile has been fetched yet
		if (userProfile == null) {
		    AccountFacade acc = (AccountFacade) FacadeManager.get(con, 0);
			if (acc.hasSignedIn(con) && userProfile == null) {
                Log.d(TAG, "needRenewAccountID = true");
				return true;
			}
		}
		return false;
	}

}
