/*
 * Gson type token for reading a ConsentDetails object from JSON.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.model.ConsentDetails

class ConsentDetailsResponseType : TypeToken<ConsentDetails>()
