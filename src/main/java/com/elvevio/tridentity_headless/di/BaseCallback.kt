/*
 * All four methods are empty by default, so override each overload the caller may invoke.
 */
package com.elvevio.tridentity_headless.di

import org.json.JSONObject

interface BaseCallback{

    fun onSuccess(event: String) {}

    fun onSuccess(event: JSONObject) {}

    fun onError(error: String) {}

    fun onError(code: Int, error: String) {}

}
