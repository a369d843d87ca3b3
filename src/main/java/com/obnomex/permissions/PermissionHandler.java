/*
 * Runs a caller's callbacks once a set of Android runtime permissions is held, and asks the user
 * for any that are missing. execWithPermissions creates a PermissionExec and stores it as the
 * single static pending request. The caller attaches granted, denied and cancelled callbacks and
 * then calls execute with an Activity. If everything is already held, or the device is below API
 * 23, the granted callback runs at once. Otherwise the system dialog is requested, and the
 * Activity must forward its result arguments to processOnRequestPermissionsResult, which runs one
 * callback and clears the pending request.
 */
package com.obnomex.permissions;

import android.app.Activity;
import android.os.Build;

import java.util.HashSet;

public class PermissionHandler {
    /**
     * API level 23, from which permissions are requested at run time; below it
     * hasAllRequestedPermissions reports every permission as held.
     */
    public static final int ANDROID6_API_SDK_INT = 23;
    /**
     * Request code passed to requestPermissions; results carrying any other code are reported as
     * unhandled by processOnRequestPermissionsResult.
     */
    public static int ASK_FOR_PERMISSION_REQUEST_CODE = 10001;
    public static final String[] STORAGE_PERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * The one request awaiting a result, shared by all callers, so a new execWithPermissions call
     * replaces an earlier request and its callbacks.
     */
    private static PermissionExec pendingExec = null;
    private static PermissionHandler instance = null;

    public static class PermissionExec {
        Runnable cancelledCallback;
        Runnable deniedCallback;
        Runnable grantedCallback;
        /**
         * Permissions not yet reported as granted. Entries are removed as grant results arrive,
         * and an empty set afterwards means full success; duplicates in the requested array
         * collapse to one entry.
         */
        HashSet<String> pendingPermissions = new HashSet();
        String[] permissions;

        protected PermissionExec(String[] permissions) {
            this.permissions = permissions;
            int i = 0;
            while (i < this.permissions.length) {
                this.pendingPermissions.add(this.permissions[i]);
                i++;
            }
        }

        /**
         * Returns true only when the granted callback ran immediately; false means a dialog was
         * requested, and the outcome arrives later through processOnRequestPermissionsResult.
         */
        public boolean execute(Activity activity) {
            if (hasAllRequestedPermissions(activity)) {
                this.grantedCallback.run();
                // Clears the shared pending request, because no result will arrive for it.
                PermissionHandler.pendingExec = null;
                return true;
            }
            if (Build.VERSION.SDK_INT >= PermissionHandler.ANDROID6_API_SDK_INT) {
                activity.requestPermissions(this.permissions, PermissionHandler.ASK_FOR_PERMISSION_REQUEST_CODE);
            }
            return false;
        }

        public boolean hasAllRequestedPermissions(Activity activity) {
            if (this.permissions == null || Build.VERSION.SDK_INT < PermissionHandler.ANDROID6_API_SDK_INT) {
                return true;
            }
            for (int i = 0; i < this.permissions.length; i++) {
                // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) for a held
                // permission, so the first other value ends the check with false.
                if (activity.checkSelfPermission(this.permissions[i]) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The setters return this so that the callbacks can be chained before execute.
         */
        public PermissionExec onDenied(Runnable callback) {
            this.deniedCallback = callback;
            return this;
        }

        public PermissionExec onGranted(Runnable callback) {
            this.grantedCallback = callback;
            return this;
        }

        public PermissionExec onRequestCancelled(Runnable callback) {
            this.cancelledCallback = callback;
            return this;
        }
    }

    public static PermissionHandler get() {
        if (instance == null) {
            instance = new PermissionHandler();
        }
        return instance;
    }

    public synchronized PermissionExec execWithPermissions(String[] permissions) {
        pendingExec = new PermissionExec(permissions);
        return pendingExec;
    }

    /**
     * Returns false when the request code differs or no request is pending, leaving the result to
     * the caller. Otherwise exactly one callback runs, any exception it throws is swallowed, and
     * the pending request is cleared. For example, with a request for {WRITE, READ} and results
     * {0, -1}, WRITE is removed and READ remains, so the denied callback runs.
     */
    public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = true;
        synchronized (this) {
            if (requestCode != ASK_FOR_PERMISSION_REQUEST_CODE || pendingExec == null) {
                handled = false;
            } else {
                // empty results mean the permission dialog was cancelled
                if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
                    try {
                        pendingExec.cancelledCallback.run();
                    } catch (Throwable ignored) {
                    }
                    pendingExec = null;
                    return true;
                }
                // Only results equal to 0 (granted) remove an entry; removing a permission that
                // was never requested changes nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == 0) {
                        pendingExec.pendingPermissions.remove(permissions[i]);
                    }
                }
                if (pendingExec.pendingPermissions.isEmpty()) {
                    try {
                        pendingExec.grantedCallback.run();
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        pendingExec.deniedCallback.run();
                    } catch (Throwable ignored) {
                    }
                }
                pendingExec = null;
            }
        }
        return handled;
    }
}
