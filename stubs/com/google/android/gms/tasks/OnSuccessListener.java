/*
 * Stand-in for Google's push service (Play services' tasks API): Firebase Cloud Messaging works
 * only through Google Play services and Google's servers, which no build machine here has.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
