package com.htc.vpc.packagemanager;

import android.os.RemoteException;

/**
 * Told when a package install that PackageHelper asked for ends; returnCode 1 is success. Handed
 * to PackageManager.installPackage through reflection.
 */
public abstract class PackageInstallObserver {
    public abstract void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
