// Stand-in for GCM TaskParams (device side): what onRunTask is given.
package com.google.android.gms.gcm;

public class TaskParams {
}
