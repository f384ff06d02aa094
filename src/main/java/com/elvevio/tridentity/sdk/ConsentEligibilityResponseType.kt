/*
 * Gson type token for reading a ConsentEligibility object from JSON.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.model.ConsentEligibility

class ConsentEligibilityResponseType : TypeToken<ConsentEligibility>()
