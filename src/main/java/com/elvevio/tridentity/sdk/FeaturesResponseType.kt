/*
 * Gson type token for reading a Features object from JSON.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.model.Features

class FeaturesResponseType : TypeToken<Features>()
