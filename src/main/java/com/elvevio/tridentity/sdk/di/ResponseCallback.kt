package com.elvevio.tridentity.sdk.di

/**
 * The host that started a registration (CustomLoaderActivity) as BaseTridentSDK keeps it.
 */
typealias ResponseCallback = ResponseCallbackHolder
