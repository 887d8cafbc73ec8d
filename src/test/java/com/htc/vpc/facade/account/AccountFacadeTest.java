package com.htc.vpc.facade.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.testing.StoreStub;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountFacadeTest {

    @Test
    public void signInGivesATokenTheStoreAcceptsAndTheProfile() {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        AccountFacade account = AccountFacade.getInstance(app);
        assertFalse(account.hasSignedIn(app));

        final AtomicReference<AddAccountResult> signedIn = new AtomicReference<>();
        AbsAccountStatusListener listener = new AbsAccountStatusListener() {
            @Override
            public void signInSuccessfully(AddAccountResult result) {
                signedIn.set(result);
            }
        };
        account.setAccountStatusListener(listener);
        account.signIn(Robolectric.buildActivity(Activity.class).setup().get());
        StoreStub.await(() -> signedIn.get() != null);
        assertEquals("player@store.example", signedIn.get().getAccountName());
        assertTrue(account.hasSignedIn(app));

        final AtomicReference<UserProfile> profile = new AtomicReference<>();
        account.getUserProfile(null, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                profile.set(userProfile);
            }

            @Override
            public void onFailure(Throwable cause) {
                throw new AssertionError(cause);
            }
        });
        StoreStub.await(() -> profile.get() != null);
        assertEquals("u-1001", profile.get().getId());
        assertNotNull(signedIn.get().getAuthToken());
    }
}
