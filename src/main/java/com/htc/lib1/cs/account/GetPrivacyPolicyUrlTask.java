/*
 * Finds the privacy policy URL for the user's suggested country and runs the lookup as a future
 * task. The callable first calls blockingGetRegions, then reads the suggested country code and
 * passes it to ConfigurationResource to get the URL. The task wraps the callable; its second
 * constructor also passes a callback and handler through to CallbackFutureTask.
 */
package com.htc.lib1.cs.account;

import android.content.Context;
import android.os.Handler;

import com.htc.lib1.cs.CallbackFutureTask;

import java.util.concurrent.Callable;

public class GetPrivacyPolicyUrlTask extends CallbackFutureTask<String> {

    public static class GetPrivacyPolicyUrlCallable implements Callable<String> {
        private Context mmContext;

        public GetPrivacyPolicyUrlCallable(Context context) {
            // A null context is rejected here, when the task is built, rather than later when call
            // runs.
            if (context == null) {
                throw new IllegalArgumentException("'context' is null.");
            }
            this.mmContext = context;
        }

        @Override // java.util.concurrent.Callable
        public String call() throws GetRegionsFailedException {
            RegionsHelper regionsHelper = RegionsHelper.get(this.mmContext);
            // This runs before getSuggestedCountryCode, which reads the country code from
            // RegionsHelper.
            regionsHelper.blockingGetRegions();
            String suggestedCountryCode = regionsHelper.getSuggestedCountryCode();
            ConfigurationResource configurationResource = new ConfigurationResource(this.mmContext);
            String privacyPolicyUrl = configurationResource.getPrivacyPolicyUrl(suggestedCountryCode);
            return privacyPolicyUrl;
        }
    }

    public GetPrivacyPolicyUrlTask(Context context) {
        super(new GetPrivacyPolicyUrlCallable(context));
    }

    public GetPrivacyPolicyUrlTask(Context context, CallbackFutureTask.Callback<String> callback, Handler handler) {
        super(new GetPrivacyPolicyUrlCallable(context), callback, handler);
    }
}
