// Stand-in for the mobile ads SDK (the host that loads this adapter): its error and version types,
// with only the members that the adapter and its example use.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)

class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int)
