/*
 * Stand-in for Play services' ConnectionResult: the error code of a failed connection.
 */
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services' ConnectionResult, which offers getErrorCode() and
 * hasResolution().
 */
public class ConnectionResult
{
}
