/*
 * Holds the one shared instance, created through the companion's SingletonHolder, and the private
 * constructor blocks any other instance.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.SingletonHolder

class RegisterSimBindingUtil private constructor() {

    companion object : SingletonHolder<RegisterSimBindingUtil>({ RegisterSimBindingUtil() })
}
