/*
 * Sends phone-number registration and verification-code checks to a real-name REST service. Each
 * call is a JSON POST through one shared HttpClient, and the caller waits up to 30 seconds for a
 * typed response. The constructor checks its arguments, resolves the base URI once and builds the
 * client with request properties from the auth key and source service. Both request methods append
 * a fixed API path to that URI and attach their own error reader. Each error reader tries to map
 * the JSON error body to a specific exception type; otherwise it hands the stream to the general
 * account error reader.
 */
package com.htc.lib1.cs.account.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.SystemPropertiesProxy;
import com.htc.lib1.cs.account.HtcAccountSGErrorStreamReader;
import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonOutputStreamWriter;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameRegisterResource {

    /**
     * A non-empty value of this system property replaces DEFAULT_BASE_URI as the server root.
     */
    private static final String KEY_BASE_URI = "debug.myhtc.cnuri.fallback";
    private static final String DEFAULT_BASE_URI = "https://www.realname.example/RCN/SS/";

	/**
	 * Built once in the constructor and shared by both request methods, so every request carries
	 * the same auth-key request properties.
	 */
	private HttpClient mHttpClient;
	/**
	 * Always ends with a slash, so the relative API paths can be appended directly without a
	 * separator.
	 */
	private String mServerUri;
	private HtcLogger mLogger = new CommLoggerFactory(this).create();

	/**
	 * An unset or empty property falls back to the default. Either way a trailing slash is
	 * ensured, so the appended paths such as "api/real-name-service/v1/registration" start a new
	 * path segment.
	 */
	private static String getBaseUri(Context context) {
        String uri = SystemPropertiesProxy.get(context, KEY_BASE_URI);
        if (!TextUtils.isEmpty(uri)) {
            uri = StringUtils.ensureTrailingSlash(uri);
        } else {
            uri = StringUtils.ensureTrailingSlash(DEFAULT_BASE_URI);
        }
        return uri;
    }
	
	public RealNameRegisterResource(Context context, String authKey, String sourceService) {
		// All three checks run before any client is built, so a bad argument fails fast with
		// IllegalArgumentException and leaves no half-made object.
		if(context == null) throw new IllegalArgumentException("'context' is null.");
		if(TextUtils.isEmpty(authKey)) throw new IllegalArgumentException("'authKey' is null or empty.");
		if(TextUtils.isEmpty(sourceService)) throw new IllegalArgumentException("'sourceService' is null or empty.");
		
        mServerUri = getBaseUri(context);

		mHttpClient = new HttpClient
        (
            context,
            new HtcAccountSGErrorStreamReader(),
            new IdentityRequestPropertiesBuilder(context, sourceService)
				.setAuthKey(authKey)
                .build()
        );
	}

    /**
     * Posts the phone number with a fixed dial-in code of 86 and the device locale, and blocks for
     * up to 30 seconds for the parsed response. A 451 reply carrying body code 1000 surfaces as
     * RegisterPhoneNumberHttpException.
     */
    public RealNameRegister.RegisterResponse registerSMS(String phoneNumber)
            throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {

        mLogger.verbose();

        StringBuilder strBuilder = new StringBuilder(mServerUri).append("api/real-name-service/v1/registration");

        URL url = new URL(strBuilder.toString());

        RealNameRegister.RegisterData body = new RealNameRegister.RegisterData();
        body.countryDialInCode = "86";
        body.phoneNumber = phoneNumber;
        Locale local = Locale.getDefault();
        // Built as language + "_" + country, so a default locale of Chinese in China gives
        // "zh_CN". A locale with no country gives a value ending in "_", such as "en_".
        body.locale = local.getLanguage() + "_" + local.getCountry();

        // The request-specific error reader is set on this request's builder. The result is
        // awaited for at most 30 seconds.
        return (RealNameRegister.RegisterResponse) this.mHttpClient.post(
                this.mHttpClient.getRequestBuilder(url, new JsonInputStreamReader<RealNameRegister.RegisterResponse>(){})
                        .setErrorReader(new RegisterPhoneNumberErrorStreamReader())
                        .setDataWriter(new JsonOutputStreamWriter(body))
                        .build(),
                null, null
        ).getResult(30, TimeUnit.SECONDS);
    }

    /**
     * Posts the token and code as given, with no local checks, and waits up to 30 seconds. Known
     * token and code failures surface as VerifyPhoneNumberHttpException with an ErrorCode.
     */
    public RealNameRegister.VerifyResponse verifyVerificationCode(String verificationToken, String verificationCode)
            throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {

        mLogger.verbose();

        StringBuilder strBuilder = new StringBuilder(mServerUri).append("api/real-name-service/v1/verify");

        URL url = new URL(strBuilder.toString());

        RealNameRegister.VerifyData body = new RealNameRegister.VerifyData();
        body.token = verificationToken;
        body.code = verificationCode;

        // Uses VerifyPhoneNumberErrorStreamReader, so this endpoint's status and code pairs map to
        // typed errors, unlike the registration request.
        return (RealNameRegister.VerifyResponse) this.mHttpClient.post(
                this.mHttpClient.getRequestBuilder(url, new JsonInputStreamReader<RealNameRegister.VerifyResponse>(){})
                        .setErrorReader(new VerifyPhoneNumberErrorStreamReader())
                        .setDataWriter(new JsonOutputStreamWriter(body))
                        .build(),
                null, null
        ).getResult(30, TimeUnit.SECONDS);
    }

    public static class VerifyPhoneNumberErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

        /**
         * Reads the error body as JSON and takes its "code" and "msg" fields. If the HTTP status
         * and body code form a known pair, it returns a typed exception; otherwise it falls back
         * to the general account error reader on the same stream.
         */
        @Override public HttpException readFrom(int httpStatus,
                                                Map<String, List<String>> httpResponseHeader,
                                                BufferedInputStream errorStream) {
            HttpException result = null;
            final JSONObjectInputStreamReader objReader = new JSONObjectInputStreamReader();

            try {
                JSONObject jsonObj = objReader.readFrom(httpStatus, httpResponseHeader, errorStream);

                // This local is the service code from the body, not the HTTP status. It is passed
                // as the third argument to parseError, while httpStatus goes first.
                int httpErrorCode = jsonObj.getInt("code");
                String httpErrorMsg = jsonObj.getString("msg");

                result = VerifyPhoneNumberHttpException.parseError
                        (httpStatus, httpErrorMsg, httpErrorCode);

                if(result != null) {
                    return result;
                }
            }
            catch (JSONException | IOException e) {
                // Nothing to do.
            }

            result = new HtcAccountSGErrorStreamReader().readFrom
                    (httpStatus, httpResponseHeader, errorStream);
            return result;
        }
    }

    public static class VerifyPhoneNumberHttpException extends HttpException {

        /**
         * Service codes found in the error body. Each counts only together with the HTTP status
         * that parseError pairs it with.
         */
        public static enum ErrorCode {

            MissMatchedVerificationCode(4006),
            DecodeTokenFailed(9985),
            TokenWasExpired(9986),
            DependentServiceError(2001);

            int mValue;

            ErrorCode(int value) {
                mValue = value;
            }
        }

        private ErrorCode mErrorCode;

        public ErrorCode getError() {
            return mErrorCode;
        }

        /**
         * The first parameter is the HTTP status. Accepted pairs are 400 with 4006, 401 with 9985
         * or 9986, and 424 with 2001. Any other pair returns null, so status 400 with code 9986
         * gives null and the caller falls back to the general reader.
         */
        static VerifyPhoneNumberHttpException parseError
                (int httpErrorCode, String httpErrorMsg, int code) {

            VerifyPhoneNumberHttpException result = null;

            switch(httpErrorCode) {
                case 400:
                    if(ErrorCode.MissMatchedVerificationCode.mValue == code) {
                        result = new VerifyPhoneNumberHttpException
                                (httpErrorCode, httpErrorMsg, ErrorCode.MissMatchedVerificationCode);
                    }
                    break;
                case 401:
                    if(ErrorCode.DecodeTokenFailed.mValue == code) {
                        result = new VerifyPhoneNumberHttpException
                                (httpErrorCode, httpErrorMsg, ErrorCode.DecodeTokenFailed);
                    }
                    else if(ErrorCode.TokenWasExpired.mValue == code) {
                        result = new VerifyPhoneNumberHttpException
                                (httpErrorCode, httpErrorMsg, ErrorCode.TokenWasExpired);
                    }
                    break;
                case 424:
                    if(ErrorCode.DependentServiceError.mValue == code) {
                        result = new VerifyPhoneNumberHttpException
                                (httpErrorCode, httpErrorMsg, ErrorCode.DependentServiceError);
                    }
                    break;
            }

            return result;
        }

        /**
         * Private, so instances come only from parseError and always carry a non-null ErrorCode.
         */
        private VerifyPhoneNumberHttpException(int httpErrorCode, String httpErrorMsg, ErrorCode code) {
            super(httpErrorCode, httpErrorMsg);
            this.mErrorCode = code;
        }
    }

    public static class RegisterPhoneNumberErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

        /**
         * Same flow as the verification reader, but it recognises only the registration endpoint's
         * pair of status 451 with code 1000.
         */
        @Override public HttpException readFrom(int httpStatus,
                                                Map<String, List<String>> httpResponseHeader,
                                                BufferedInputStream errorStream) {
            HttpException result = null;
            final JSONObjectInputStreamReader objReader = new JSONObjectInputStreamReader();

            try {
                JSONObject jsonObj = objReader.readFrom(httpStatus, httpResponseHeader, errorStream);

                int httpErrorCode = jsonObj.getInt("code");
                String httpErrorMsg = jsonObj.getString("msg");

                result = RegisterPhoneNumberHttpException.parseError
                        (httpStatus, httpErrorMsg, httpErrorCode);

                if(result != null) {
                    return result;
                }
            }
            catch (JSONException | IOException e) {
                // Nothing to do.
            }

            result = new HtcAccountSGErrorStreamReader().readFrom
                    (httpStatus, httpResponseHeader, errorStream);
            return result;
        }
    }

    /**
     * Typed failure for the registration request. getError tells callers which known service code
     * caused it.
     */
    public static class RegisterPhoneNumberHttpException extends HttpException {

        public static enum ErrorCode {

            PhoneNumberIsNotChinaFormat(1000);

            int mValue;

            ErrorCode(int value) {
                mValue = value;
            }
        }

        private ErrorCode mErrorCode;

        public ErrorCode getError() {
            return mErrorCode;
        }

        /**
         * Only status 451 with body code 1000 yields an exception. Status 451 with code 1001, or
         * any other status, returns null.
         */
        static RegisterPhoneNumberHttpException parseError
                (int httpErrorCode, String httpErrorMsg, int code) {

            RegisterPhoneNumberHttpException result = null;

            switch(httpErrorCode) {
                case 451:
                    if(ErrorCode.PhoneNumberIsNotChinaFormat.mValue == code) {
                        result = new RegisterPhoneNumberHttpException
                                (httpErrorCode, httpErrorMsg, ErrorCode.PhoneNumberIsNotChinaFormat);
                    }
                    break;
            }

            return result;
        }

        /**
         * Private, so the only way to get an instance is a matching pair in parseError.
         */
        private RegisterPhoneNumberHttpException(int httpErrorCode, String httpErrorMsg, ErrorCode code) {
            super(httpErrorCode, httpErrorMsg);
            this.mErrorCode = code;
        }
    }
}
