/*
 * Stands apart from BaseCallback; all three methods are abstract, so implementers define each.
 */
package com.elvevio.tridentity_headless.di

interface SMSCallBack {
    fun sendSMSError(event: String)
    fun fetchSMSSent(event: String)
    fun fetchSMSDelivered(event: String)
}
