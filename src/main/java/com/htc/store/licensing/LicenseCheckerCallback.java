package com.htc.store.licensing;

/**
 * The answer of a licence check: allowed, denied (a negative reason), or an error of the
 * application's own (a positive code).
 */
public interface LicenseCheckerCallback {
    void allow();

    void deny(int reason);

    void applicationError(int errorCode);
}
