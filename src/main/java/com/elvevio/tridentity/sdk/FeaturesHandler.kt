/*
 * On a SUCCESS features reply, fills the shared response with a 200 result and the feature list,
 * and applies that same list to the view model.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.Features

internal class FeaturesHandler(
    private val response: CallbackResponse, private val sdk: BaseTridentSDK,
) : (Features) -> Unit {

    override fun invoke(features: Features) {
        if (features.status.equals("SUCCESS", true)) {

            response.run {
                code = "200"
                message = "Success"
                // When data is null, the list is not stored in the response, but the view model
                // still gets it.
                data?.features = features.subParam.featuresList

            }
            sdk.mViewModel.applyFeatures(features.subParam.featuresList)
        }
    }
}
