// Stand-in for the Play billing client (billing service, not served): a response code and message.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
